/*
 * Shows notification records as rows in a RecyclerView. The adapter works on the mutable list it
 * is given: setItems replaces the whole list and removeAt drops one entry, and each sends the
 * matching change notice so the rows redraw. Each VH inflates one row layout. On bind it writes
 * the title, subtitle, body and formatted date, then sets an image that depends on the record
 * type. For content-linked types that image is loaded with Glide from the first image of the
 * linked database row.
 */
package pt.aldalor.apic.notifications

import android.graphics.Matrix
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic._libraries.notifications.NOTIFICATION_CALENDAR
import pt.aldalor.apic._libraries.notifications.NOTIFICATION_INFO
import pt.aldalor.apic._libraries.notifications.NOTIFICATION_INFORMATIVE
import pt.aldalor.apic._libraries.notifications.NOTIFICATION_URL
import pt.aldalor.backend.services.APIInterface

/**
 * The caller's list object is changed in place by removeAt and setItems, so any other holder of
 * that list sees the same changes.
 */
internal class HistoryAdapter(private val items: MutableList<APIInterface.NotificationObj>) : RecyclerView.Adapter<HistoryAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // viewType is ignored, so every row uses the same layout.
        return VH(parent)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // The Matrix that bind returns is not used here.
        holder.bind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun removeAt(position: Int) {
        // The entry is removed before the notice so getItemCount already shows the new size. For
        // example, removing position 2 of 5 leaves 4 items, and the rows below it move up by one.
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    fun setItems(notificationList: List<APIInterface.NotificationObj>) {
        // The contents are replaced in place because items is a val. notifyDataSetChanged rebinds
        // every row, since no per-item changes are worked out.
        this.items.clear()
        this.items.addAll(notificationList)
        this.notifyDataSetChanged()
    }

    /**
     * The layout is inflated with attachToRoot set to false because the RecyclerView attaches the
     * row itself.
     */
    class VH(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.notifications_history_item, parent, false)) {

        /**
         * Fills one row and picks its image by notification type, after cancelling the image load
         * of the row's earlier notification. Type values other than 0 to 3 show no image. Returns
         * the image view's matrix.
         */
        fun bind(item: APIInterface.NotificationObj): Matrix {

            itemView.findViewById<TextView>(R.id.title).text = item.title
            itemView.findViewById<TextView>(R.id.subtitle).text = item.subtitle
            itemView.findViewById<TextView>(R.id.description).text = item.body

            Glide.with(itemView).clear(itemView.findViewById<ImageView>(R.id.image))
            when (item.type) {
                // Types 2 (info item) and 1 (calendar item) show the first image of the linked content
                NOTIFICATION_INFO, NOTIFICATION_CALENDAR -> {
                    // The same contentId is looked up in one of two DAOs, chosen by type. The
                    // result is null when no row with that id exists.
                    var dbItem = if (item.type == NOTIFICATION_INFO) {
                        App.instance.getDatabase().infoDao.queryForId(item.contentId)
                    } else {
                        App.instance.getDatabase().calendarDao.queryForId(item.contentId)
                    }

                    if (dbItem != null) {
                        val img = itemView.findViewById<ImageView>(R.id.image)

                        // This is null when the linked content has no image, which leads to the
                        // not-found placeholder.
                        val imgItem = App.instance.getDatabase().lookupFirstImageFor(dbItem)
                        if (imgItem != null) {
                            Glide.with(itemView).load(imgItem.sourceLink).apply(RequestOptions().centerCrop()).into(img)
                        } else {
                            img.setImageResource(R.drawable.image_not_found)
                        }
                    } else {
                        itemView.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.image_not_found)
                    }
                }

                NOTIFICATION_INFORMATIVE -> itemView.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_info_black_24dp)
                NOTIFICATION_URL -> itemView.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_web_black_24dp)
                else -> itemView.findViewById<ImageView>(R.id.image).setImageDrawable(null)
            }
            // The date is turned into a string before it is formatted, so the output depends on
            // its toString form.
            itemView.findViewById<TextView>(R.id.date).text = Utils.formatMyDateNotification(item.date.toString())
            return itemView.findViewById<ImageView>(R.id.image).imageMatrix;
        }
    }

    /**
     * The swipe handler uses this to read an item's id before removing it.
     */
    fun getItem(position: Int): APIInterface.NotificationObj {
        return items[position]
    }
}
