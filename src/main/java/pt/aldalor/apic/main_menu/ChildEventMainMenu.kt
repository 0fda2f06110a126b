/*
 * Inflates the child-event main menu layout and, when the background URL held by
 * ChildEventLoadingScreen is anything other than the "noURL" marker, loads that image into the
 * background view with Glide. The image is cached on disk, and the image_not_found drawable stands
 * in while it loads.
 */
package pt.aldalor.apic.main_menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import pt.aldalor.apic.ChildEventLoadingScreen
import pt.aldalor.apic.R

class ChildEventMainMenu : Fragment() {
    /**
     * Holds the inflated layout; it is set in onCreateView, which returns it, and it must not be
     * read before then.
     */
    private lateinit var v: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.v = inflater.inflate(R.layout.child_event_main_menu, container, false)

        val background = v.findViewById<ImageView>(R.id.background)

        // With the "noURL" marker, no request is made and the ImageView keeps whatever the layout
        // gives it.
        if (ChildEventLoadingScreen.child_background_url != "noURL"){
            Glide.with(this).load(ChildEventLoadingScreen.child_background_url)
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.image_not_found)).into(background)
        }


        return v
    }

}
