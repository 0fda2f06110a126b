package pt.aldalor.apic.social_networks.youtube

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.youtube.player.YouTubeStandalonePlayer
import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils

/**
 * The videos of a channel: arguments "VIDEOS", the title "INFO_THEME", "IS_CHANNEL" and, when
 * there is another page, "NEXT_PAGE_TOKEN". A tap plays the video in the YouTube player; the
 * footer fetches the next page, which this fragment receives as an IYoutube.
 */
class Youtube : Fragment(), IYoutube {

    private val videos = ArrayList<VideoItem>()
    private var nextPageToken: String? = null
    private lateinit var adapter: VideoAdapter
    private lateinit var more: View

    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.youtube_list, container, false)
        val args = requireArguments()
        Utils.navigationBar(v, args.getString("INFO_THEME") ?: "YOUTUBE", requireActivity())

        videos.clear()
        videos.addAll(args.getSerializable("VIDEOS") as? ArrayList<VideoItem> ?: ArrayList())
        nextPageToken = args.getString("NEXT_PAGE_TOKEN")

        val list = v.findViewById<ListView>(R.id.youtube_list)
        more = inflater.inflate(R.layout.youtube_more, list, false)
        // Disabled while the page is on its way.
        more.setOnClickListener { more.isEnabled = !YoutubeTask(this, nextPageToken).execute() }
        list.addFooterView(more, null, false)
        more.visibility = if (nextPageToken == null) View.GONE else View.VISIBLE
        list.emptyView = v.findViewById(R.id.youtube_empty)
        adapter = VideoAdapter()
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            // Position 0 is the first video: the list has no header.
            val intent = YouTubeStandalonePlayer.createVideoIntent(requireActivity(), App.API_KEY, videos[position].id, 0, true, true)
            startActivity(intent)
        }
        return v
    }

    /**
     * The next page is added under the videos already shown.
     */
    override fun postExecuteMethod(videos: ArrayList<VideoItem>, nextPageToken: String?, isChannel: Boolean) {
        this.videos.addAll(videos)
        this.nextPageToken = nextPageToken
        more.isEnabled = true
        more.visibility = if (nextPageToken == null) View.GONE else View.VISIBLE
        adapter.notifyDataSetChanged()
    }

    inner class VideoAdapter : BaseAdapter() {
        override fun getCount(): Int = videos.size

        override fun getItem(position: Int): VideoItem = videos[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: layoutInflater.inflate(R.layout.youtube_item, parent, false)
            val video = getItem(position)
            v.findViewById<TextView>(R.id.video_title).text = video.title
            v.findViewById<TextView>(R.id.video_date).text = video.date ?: ""
            Glide.with(this@Youtube)
                .load(video.thumbnail)
                .apply(RequestOptions().centerCrop().placeholder(R.drawable.image_not_found))
                .into(v.findViewById<ImageView>(R.id.video_thumbnail))
            return v
        }
    }
}
