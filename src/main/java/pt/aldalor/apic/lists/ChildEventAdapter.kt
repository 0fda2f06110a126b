/*
 * Shows child events as cards in a RecyclerView, each with a title and an image loaded by Glide.
 * onCreateViewHolder inflates the card and, when vertical is true, sizes it from the main
 * activity's display metrics. onBindViewHolder fills the card and makes the image open
 * ChildEventLoadingScreen with KID, ISS and NAME extras. The item count comes from myDataset,
 * while titles and extras are read from LoadingScreen.childEvents at the same position.
 */
package pt.aldalor.apic.lists

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.apic.App
import pt.aldalor.apic.ChildEventLoadingScreen
import pt.aldalor.apic.LoadingScreen
import pt.aldalor.apic.R
import pt.aldalor.backend.database.tables.ChildEvent

class ChildEventAdapter(private var myDataset: MutableList<ChildEvent>, private val vertical: Boolean = true) :
  RecyclerView.Adapter<ChildEventAdapter.MyViewHolder>() {

  class MyViewHolder(val view: CardView) : RecyclerView.ViewHolder(view) {
    val event_image: ImageView = view.findViewById(R.id.child_event_image)
    val titulo: TextView = view.findViewById(R.id.titulo)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChildEventAdapter.MyViewHolder {
    val cardView = LayoutInflater.from(parent.context)
      .inflate(R.layout.childevent_card, parent, false) as CardView
    // When vertical is false, the card keeps the size given by its layout file.
    if (vertical) {
      // Size the card relative to the screen of the main activity
      val displayMetrics = App.instance.mainActivity.resources.displayMetrics
      val layoutParams = cardView.layoutParams
      // For example, on a 1080x1920 screen the card becomes 1920 / 1.5 = 1280 px tall and 1080 -
      // 200 = 880 px wide.
      layoutParams.height = (displayMetrics.heightPixels / 1.5).toInt()
      layoutParams.width = displayMetrics.widthPixels - 200
      cardView.layoutParams = layoutParams
    }
    return MyViewHolder(cardView)
  }

  override fun onBindViewHolder(holder: ChildEventAdapter.MyViewHolder, position: Int) {
    holder.titulo.text = LoadingScreen.childEvents[position].name
    holder.event_image.visibility = View.VISIBLE
    // The placeholder image shows until the load finishes, and DiskCacheStrategy.ALL lets Glide
    // keep the image in its disk cache.
    Glide.with(holder.event_image.context)
      .load(myDataset[position].imageUrl)
      .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.image_not_found))
      .into(holder.event_image)
    // The listener keeps the position from bind time, so the extras come from whatever entry sat
    // at that index when the card was bound.
    holder.event_image.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View?) {
        val intent = Intent(App.instance.mainActivity, ChildEventLoadingScreen::class.java)
        intent.putExtra("KID", LoadingScreen.childEvents[position].auth.kid)
        intent.putExtra("ISS", LoadingScreen.childEvents[position].auth.iss)
        intent.putExtra("NAME", LoadingScreen.childEvents[position].name)
        ContextCompat.startActivity(App.instance.mainActivity, intent, Bundle())
      }
    })
  }

  override fun getItemCount() = myDataset.size
}
