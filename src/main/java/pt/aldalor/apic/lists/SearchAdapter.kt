package pt.aldalor.apic.lists

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.backend.database.tables.InfoItem

/**
 * Lists InfoItem search results. The alert is the dialog that hosts the list, and it is dismissed
 * when a row is tapped.
 */
class SearchAdapter(
    private var myDataset: List<InfoItem>,
    private val alert: AlertDialog?
)
    : RecyclerView.Adapter<SearchAdapter.MyViewHolder>() {

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class MyViewHolder(val view: View ) : RecyclerView.ViewHolder( view )
    {
        val search_item_title = view.findViewById<TextView>(R.id.search_item_title)
        val search_item_img = view.findViewById<ImageView>(R.id.search_item_img)
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): MyViewHolder {
        // create a new view
        val layoutInflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches the view itself. The cast requires
        // the search_item root to be a LinearLayout.
        val view = layoutInflater.inflate(R.layout.search_item, parent,false) as LinearLayout
        return MyViewHolder(view)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        val search_item_img = holder.search_item_img
        search_item_img.setVisibility(View.VISIBLE)
        // Only the first image of the item is loaded. When there is none, the placeholder takes
        // the place of a recycled row's picture.
        val image = App.instance.database.lookupFirstImageFor(myDataset[position])
        if( image != null ) {
            val imageUrl = image.url
            // DiskCacheStrategy.ALL caches both the source and the transformed image. The
            // placeholder shows while the URL loads.
            Glide.with(holder.search_item_img.context).load(imageUrl)
                .apply( RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.image_not_found)).into(holder.search_item_img)
        } else {
            Glide.with(search_item_img.context).clear(search_item_img)
            search_item_img.setImageResource(R.drawable.image_not_found)
        }
        holder.search_item_title.setText(myDataset[position].title)
        holder.itemView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                alert!!.dismiss()
                // Underscores in the category become spaces, so "a_b" becomes "a b".
                Utils.startDetailFragment(
                    App.instance.mainActivity,
                    myDataset[position], myDataset[position].category.replace("_"," ")
                )
            }
        })
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = myDataset.size

     fun updateList(
         newList: List<InfoItem>) {
        // The adapter gets its own copy, so later changes to newList do not reach it. Rows redraw
        // only after the caller notifies the adapter.
        myDataset = mutableListOf<InfoItem>().apply { addAll(newList) }
    }

}
