/*
 * Shows Product records as cards in a RecyclerView, each with the product's first image, its
 * category title, name and unit price. onCreateViewHolder inflates a card and, when vertical is
 * set, sizes it from the main activity's screen. onBindViewHolder fills the card and makes a tap
 * open the product's detail fragment with theme. updateList swaps the list that binding and
 * getItemCount read.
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
import pt.aldalor.backend.database.tables.Product

class EssencialAdapter(private var myDataset: List<Product>, private val theme: String? = App.instance.resources.getString(R.string.essencial), private val vertical: Boolean = false) : RecyclerView.Adapter<EssencialAdapter.MyViewHolder>() {

    class MyViewHolder(val view: CardView, ) : RecyclerView.ViewHolder(view) {
        val card_title = view.findViewById<LinearLayout>(R.id.card_title)
        val essencial_title = view.findViewById<TextView>(R.id.essencial_title)
        val essencial_subtitle = view.findViewById<TextView>(R.id.essencial_subtitle)
        val essencial_price = view.findViewById<TextView>(R.id.essencial_price)
        val name = view.findViewById<TextView>(R.id.tag_name)
        val image = view.findViewById<ImageView>(R.id.tag_image)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.essencial_card, parent, false) as CardView

        if(vertical){

            val displayMetrics = App.instance.mainActivity.resources.displayMetrics
            val params = view.layoutParams
            // Integer math: a 1080×1920 screen gives cards 980 px wide and (1920 - 100) / 3 = 606
            // px tall.
            params.height = (displayMetrics.heightPixels - 100) / 3
            params.width = displayMetrics.widthPixels - 100
            view.layoutParams = params
        }

        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.image.visibility = View.VISIBLE

        val images = myDataset[position].images

        // A null or empty image list loads the local image_not_found drawable instead, so a reused
        // card never keeps the previous item's picture.
        if (images != null && images.size > 0) {
            // Only the first image of the product is shown.
            val url = images[0].url

            Glide.with(holder.image.context)
                .load(url)
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.image_not_found)
                )
                .into(holder.image)
        } else {
            Glide.with(holder.image.context)
                .load(R.drawable.image_not_found)
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.image_not_found)
                )
                .into(holder.image)
        }

        // A null or empty category title hides the card_title row; otherwise the row is shown
        // again, undoing a GONE left on a recycled holder.
        if(myDataset[position].productCategory.title != "" && myDataset[position].productCategory.title != null) {
            holder.essencial_title.text = myDataset[position].productCategory.title
            holder.card_title.visibility = View.VISIBLE
        } else
            holder.card_title.visibility = View.GONE

        holder.essencial_subtitle.text = myDataset[position].name

        // The price is shown in its default toString form plus the per-unit euro suffix, with no
        // rounding or locale formatting.
        holder.essencial_price.text = myDataset[position].price.toString() + "€/un"

        holder.itemView.setOnClickListener {
            Utils.startDetailFragment(App.instance.mainActivity, myDataset[position], theme)
        }
    }

    /**
     * Copies newList into a fresh ArrayList and makes no notify call, so the RecyclerView shows
     * the new items only after it is notified or rebinds.
     */
    fun updateList(newList: List<Product>){
        myDataset = ArrayList()
        (myDataset as ArrayList<Product>).addAll(newList)
    }

    override fun getItemCount() = myDataset.size
}
