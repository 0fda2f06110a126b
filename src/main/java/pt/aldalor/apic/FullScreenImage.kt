package pt.aldalor.apic

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * One image over the whole screen: extra "ImagePath" (a link or a file path) and the optional
 * extra "DESCRIPTION", shown under it only when it is not empty. The close button finishes.
 */
class FullScreenImage : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.full_screen_image)

        Glide.with(this)
            .load(intent.getStringExtra("ImagePath"))
            .apply(RequestOptions().fitCenter().placeholder(R.drawable.image_not_found))
            .into(findViewById<ImageView>(R.id.fullscreen_image))

        val description = intent.getStringExtra("DESCRIPTION")
        if (!description.isNullOrEmpty()) {
            val descriptionView = findViewById<TextView>(R.id.fullscreen_description)
            descriptionView.text = description
            descriptionView.visibility = View.VISIBLE
        }

        findViewById<View>(R.id.fullscreen_close).setOnClickListener { finish() }
    }
}
