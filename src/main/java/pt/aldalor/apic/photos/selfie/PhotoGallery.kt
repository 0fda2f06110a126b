package pt.aldalor.apic.photos.selfie

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.microsoft.appcenter.analytics.Analytics
import java.io.File
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic._libraries.SwipeRefreshCustom
import pt.aldalor.apic.hostTransaction
import pt.aldalor.apic.selfie.ImagePager

/**
 * The grid of the photos in Pictures/<app name>. A tap opens ImagePager on that photo; ImagePager
 * finds this screen by its tag "PhotoGallery" to drop a photo it deleted.
 */
class PhotoGallery : Fragment() {

    private val photos = ArrayList<String>()
    private lateinit var adapter: PhotoAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.photos_gallery, container, false)
        Utils.navigationBar(v, getString(R.string.selfies_label), requireActivity())
        Analytics.trackEvent(Utils.AnalyticsAppCenter.SelfiesGallery.name, Utils.getAnalyticsMap("Enter"))

        photos.clear()
        photos.addAll(photoPaths(requireContext()))
        adapter = PhotoAdapter()
        val grid = v.findViewById<GridView>(R.id.gridview)
        grid.emptyView = v.findViewById(R.id.no_content_available)
        grid.adapter = adapter
        // The position is an index into the same folder listing that ImagePager makes.
        grid.setOnItemClickListener { _, _, position, _ ->
            val args = Bundle()
            args.putInt("PagerPosition", position)
            val pager = ImagePager()
            pager.arguments = args
            hostTransaction(this, pager)
        }

        // Pulling reads the folder again; nothing is fetched.
        val swipe = v.findViewById<SwipeRefreshCustom>(R.id.swipe_container)
        swipe.setMyScrollableView(grid)
        swipe.setOnRefreshListener {
            photos.clear()
            photos.addAll(photoPaths(requireContext()))
            adapter.notifyDataSetChanged()
            swipe.isRefreshing = false
        }
        return v
    }

    /**
     * Drops a photo that was deleted elsewhere.
     */
    fun refreshView(imagePath: String) {
        photos.remove(imagePath)
        adapter.notifyDataSetChanged()
    }

    inner class PhotoAdapter : BaseAdapter() {
        override fun getCount(): Int = photos.size

        override fun getItem(position: Int): String = photos[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: layoutInflater.inflate(R.layout.photos_gallery_item, parent, false)
            val photo = File(getItem(position))
            // Keyed by the date too: PhotoAddSticker rewrites a photo under the same name.
            Glide.with(this@PhotoGallery)
                .load(photo)
                .apply(RequestOptions().centerCrop().placeholder(R.drawable.image_not_found)
                    .signature(ObjectKey(photo.lastModified())))
                .into(v.findViewById<ImageView>(R.id.itemgallery))
            return v
        }
    }

    companion object {
        /**
         * The files with an extension in Pictures/<app name>, in the folder's own order, which is
         * the order ImagePager pages through.
         */
        fun photoPaths(context: Context): List<String> {
            val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name))
            return folder.listFiles()?.filter { it.name.contains(".") }?.map { it.path } ?: emptyList()
        }
    }
}
