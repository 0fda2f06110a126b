// Stands in for the Twitter kit (not served): tweets read from the back office replacement
// (GET <backoffice.url>twitter/tweets?<parameter>), fetched on a background thread and answered on the main thread.
package com.twitter.sdk.android.tweetui

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

interface Timeline<T> {

    fun next(callback: Callback<TimelineResult<T>>)
}

internal class BackOfficeTimeline(private val parameter: String, private val value: String?, private val maxItems: Int?) : Timeline<Tweet> {

    override fun next(callback: Callback<TimelineResult<Tweet>>) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                val base = System.getProperty("backoffice.url", "http://localhost:8089/")
                val url = URL(base + "twitter/tweets?" + parameter + "=" + URLEncoder.encode(value.orEmpty(), "UTF-8"))
                val connection = url.openConnection() as HttpURLConnection
                val tweets = try {
                    if (connection.responseCode != HttpURLConnection.HTTP_OK)
                        throw TwitterException("HTTP " + connection.responseCode)
                    connection.inputStream.reader().use { Gson().fromJson(it, Array<Tweet>::class.java) }.toList()
                } finally {
                    connection.disconnect()
                }
                val items = if (maxItems != null && maxItems >= 0) tweets.take(maxItems) else tweets
                main.post { callback.success(Result(TimelineResult(items))) }
            } catch (e: Exception) {
                val failure = e as? TwitterException ?: TwitterException(e.message, e)
                main.post { callback.failure(failure) }
            }
        }.start()
    }
}
