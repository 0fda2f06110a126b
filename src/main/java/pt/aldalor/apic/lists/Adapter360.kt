/*
 * Binds Image360Item entries to cards in a RecyclerView. Each card is sized from the main
 * activity's screen metrics and shows the item's name and the image at its sourceLink, loaded
 * through Glide. Tapping a card starts the Image360 activity with the item's filePath.
 */
package pt.aldalor.apic.lists

import android.content.Intent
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
import pt.aldalor.apic.Image360
import pt.aldalor.apic.R
import pt.aldalor.backend.database.tables.Image360Item

class Adapter360(
    private var myDataset: MutableList<Image360Item>,
    private val theme: String? = App.instance.resources.getString(R.string.essencial)
) :
    RecyclerView.Adapter<Adapter360.MyViewHolder>() {

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    class MyViewHolder(val view: CardView) : RecyclerView.ViewHolder(view) {

        // Your holder should contain a member variable
        // for any view that will be set as you render a column
        val essencial_title = view.findViewById<TextView>(R.id.essencial_title)
        val icon360 : ImageView? = view.findViewById(R.id.icon360)
        val name = view.findViewById<TextView>(R.id.tag_name)
        val image: ImageView? = view.findViewById(R.id.tag_image)
        val likes = view.findViewById<TextView>(R.id.likes_main)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.essencial_card, parent, false) as CardView

        // Card size comes from the main activity's display metrics rather than from the parent. On
        // a 1080 by 1920 screen the height is (1920 - 100) / 3 = 606 pixels and the width is 1080
        // - 100 = 980 pixels, so about three cards fill the screen height.
        val res = App.instance.mainActivity.resources
        val dm = res.displayMetrics

        val params = view.layoutParams

        params.height = (dm.heightPixels - 100) / 3
        params.width = dm.widthPixels - 100
        view.layoutParams = params

        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // Holders are reused, so visibilities are set again on every bind. The essencial_card
        // layout must contain tag_image and icon360, because the !! operator throws if either one
        // is missing.
        holder.image!!.visibility = View.VISIBLE
        holder.icon360!!.visibility = View.VISIBLE
        val reportBar = holder.view.findViewById(R.id.report_bar) as LinearLayout
        reportBar.visibility = View.GONE

        val imgLink = myDataset[position].sourceLink

            // Images are cached on disk, and image_not_found is shown while the load is pending.
            val imgOptions = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.image_not_found)

            Glide.with(holder.image.context)
                .load(imgLink)
                .apply(imgOptions)
                .into(holder.image)

        holder.essencial_title.text = myDataset[position].name?.toString() ?: ""

        val likes_layout = holder.view.findViewById(R.id.likes_layout) as LinearLayout
        likes_layout.visibility = View.GONE

        holder.view.findViewById<TextView>(R.id.distance).visibility = View.GONE

        // The lambda reads myDataset at click time using the position captured at bind time, so it
        // follows whatever list updateList last installed.
        holder.itemView.setOnClickListener {
            val intent = Intent(App.instance.mainActivity, Image360::class.java).apply {
                putExtra("file", myDataset[position].filePath)
            }
            holder.view.context.startActivity(intent)
        }
    }

    override fun getItemCount() = myDataset.size

    /**
     * Copies newList into a fresh mutable list, so later changes to the caller's list do not alter
     * the adapter's data.
     */
    fun updateList(newList: List<Image360Item>) {
        myDataset = mutableListOf<Image360Item>()
        myDataset.addAll(newList)
    }
}
