package pt.aldalor.apic

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestOptions

/**
 * A 360° panorama from the extra "file" (a path or a link). The image fills the screen height at
 * its own aspect ratio inside a horizontal scroll view, so a drag pans around it.
 */
class Image360 : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.image_360)

        // Decoded no larger than MAX_SIZE on either side and never stretched by Glide: the view
        // itself scales the panorama to the screen height.
        Glide.with(this)
            .load(intent.getStringExtra("file"))
            .apply(RequestOptions()
                .dontTransform()
                .downsample(DownsampleStrategy.CENTER_INSIDE)
                .override(MAX_SIZE)
                .placeholder(R.drawable.image_not_found))
            .into(findViewById<ImageView>(R.id.panorama))
    }

    companion object {
        private const val MAX_SIZE = 4096
    }
}
