package pt.aldalor.apic.social_networks.youtube

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import pt.aldalor.apic.App

/**
 * Fetches one page of the videos of the channel that the current event's YouTube link
 * (PARAMS_YOUTUBELINK_<issuer>) names, from the back office's "youtube/videos", and hands it to
 * the listener. A failed fetch hands over an empty page.
 */
class YoutubeTask(private val listener: IYoutube, private val pageToken: String?) {

    private class Page(val items: ArrayList<VideoItem>?, val nextPageToken: String?)

    /**
     * Returns false, and fetches nothing, when the event has no YouTube link.
     */
    fun execute(): Boolean {
        val link = App.instance.preferences.getString("PARAMS_YOUTUBELINK_" + App.instance.backOffice.currentIssuer, "")
        if (link.isNullOrEmpty()) return false
        // ".../channel/<id>" names a channel id; any other link ends with a user or handle name.
        val segments = Uri.parse(link).pathSegments
        val channel = segments.lastOrNull() ?: return false
        val isChannel = segments.size >= 2 && segments[segments.size - 2] == "channel"

        var url = System.getProperty("backoffice.url", "http://localhost:8089/") + "youtube/videos?channel=" + URLEncoder.encode(channel, "UTF-8")
        if (pageToken != null) {
            url += "&pageToken=" + URLEncoder.encode(pageToken, "UTF-8")
        }
        Thread {
            val page = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.inputStream.reader().use { Gson().fromJson(it, Page::class.java) }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            Handler(Looper.getMainLooper()).post {
                listener.postExecuteMethod(page?.items ?: ArrayList(), page?.nextPageToken, isChannel)
            }
        }.start()
        return true
    }
}
