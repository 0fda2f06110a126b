package pt.aldalor.apic.social_feed

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.ListFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.backend.services.APIInterface

class PostComments : ListFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.social_feed_post_comments, container, false)
        Utils.navigationBar(view, getString(R.string.comments), requireActivity())

        val bundle = arguments
        // The arguments must carry a "Comments" array, otherwise this throws. Only FeedComment
        // elements are expected; arguments rebuilt from a parcel hand back a Parcelable array, so
        // the elements are cast one by one.
        val comments = bundle?.getParcelableArray("Comments")!!
        val list = comments.map { it as APIInterface.FeedComment }

        listAdapter = ListAdapter(list, requireActivity())

        return view
    }

    /**
     * Adapter listing the comments of a post.
     */
    class ListAdapter(private val elements: List<APIInterface.FeedComment>, private val context: Context) : BaseAdapter() {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Recycled rows are reused. A row is inflated only when the list has none to hand
            // back.
            var root = convertView
            if (root == null)
                root = LayoutInflater.from(context).inflate(R.layout.social_feed_comment, parent, false)
            val item = getItem(position)
            root!!.findViewById<TextView>(R.id.comment_text).text = item.text
            root.findViewById<TextView>(R.id.comment_username).text = "${item.user_name}:"
            root.findViewById<TextView>(R.id.comment_date).text = item.created

            // An empty photo or the single excluded address skips Glide and clears what a reused
            // row holds or still loads, so the layout's own (empty) image shows.
            if (item.user_photo != "" && item.user_photo != "https://storage.example/filesevent/2036_photo.jpg")
                Glide.with(context).load(item.user_photo).apply(RequestOptions().centerCrop())
                    .into(root.findViewById<ImageView>(R.id.comment_userphoto))
            else
                Glide.with(context).clear(root.findViewById<ImageView>(R.id.comment_userphoto))

            return root
        }

        override fun getItem(position: Int): APIInterface.FeedComment {
            return elements[position]
        }

        override fun getItemId(position: Int): Long {
            // Comments have no id of their own, so the id is their position in the list.
            return position.toLong()
        }

        override fun getCount(): Int {
            return elements.count()
        }
    }
}
