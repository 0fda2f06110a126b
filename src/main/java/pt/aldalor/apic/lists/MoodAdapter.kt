/*
 * Shows ProductCategory records as mood cards, each with a title, a description and an image over
 * gradient backgrounds. onBindViewHolder fills a card and sets what a tap does: the MENU and
 * PRATOSDODIA keys open the category list fragment, and every other key opens the filtered list
 * fragment. The dataset is set once at construction and has no update method.
 */
package pt.aldalor.apic.lists

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.backend.database.tables.ProductCategory

class MoodAdapter(private val myDataset: List<ProductCategory>) : RecyclerView.Adapter<MoodAdapter.MyViewHolder>() {

    class MyViewHolder(val view: LinearLayout) : RecyclerView.ViewHolder(view) {
        val name = view.findViewById<TextView>(R.id.tag_name)
        val subtitle = view.findViewById<TextView>(R.id.tag_name_subtitle)
        /**
         * Both the image and its gradient overlay are looked up inside the mood_view card, not
         * directly in the row layout.
         */
        val image = view.findViewById<CardView>(R.id.mood_view).findViewById<ImageView>(R.id.tag_image)
        val gradient = view.findViewById<CardView>(R.id.mood_view).findViewById<View>(R.id.gradient)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.mood_card, parent, false) as LinearLayout

        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.name.text = myDataset[position].title
        holder.subtitle.text = myDataset[position].description
        // These backgrounds are reapplied on every bind, so the gradient drawable sits behind
        // whatever drawable Glide puts into the image view.
        holder.image.setBackgroundResource(R.drawable.gradient)
        holder.gradient.setBackgroundResource(R.drawable.detailview_gradient)

        val image = myDataset[position].image

        // Only a null image falls back to the image_not_found drawable; a non-null image's url is
        // passed to Glide as it stands.
        if (image != null) {
            val url = image.url

            Glide.with(holder.image.context)
                .load(url)
                .apply(RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.image_not_found))
                .into(holder.image)
        } else {
            Glide.with(holder.image.context)
                .load(R.drawable.image_not_found)
                .apply(RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.image_not_found)
                )
                .into(holder.image)
        }

        holder.itemView.setOnClickListener {

            // Only these two keys pass the key along with the title and id; any other key,
            // including null, goes to the filtered list with just the title and id.
            if(myDataset[position].key == "MENU" || myDataset[position].key == "PRATOSDODIA"){

                Utils.startCategoryListFragment(App.instance.mainActivity,
                    myDataset[position].title,
                    myDataset[position].key,
                    myDataset[position].id
                )

            }else{
                Utils.startFilteredListFragment(App.instance.mainActivity, myDataset[position].title, myDataset[position].id)
            }
        }
    }

    override fun getItemCount() = myDataset.size
}
