/*
 * Builds an item's detail page: setLayout fills the navigation bar and web view, sets up the image
 * slider if the layout has one, calls the setContent hook, and wires the bottom share and
 * open-in-browser buttons. setUpperMenu fills the likes, comments and rating counters, first from
 * local data and then from a back-office report. That report also writes the new like count back
 * to the database. Both item and theme are lateinit, so they must be assigned before setLayout or
 * setUpperMenu runs. Sharing goes through a storage-permission check, and
 * onRequestPermissionsResult can finish the share later.
 */
package pt.aldalor.apic.lists.small_rows_list

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.microsoft.appcenter.utils.HandlerUtils

import java.sql.SQLException

import pt.aldalor.apic.App
import pt.aldalor.apic.FullScreenImage
import pt.aldalor.apic.MAX_DOTS_SLIDER
import pt.aldalor.apic.R
import pt.aldalor.apic.STORAGE_PERMISSIONS
import pt.aldalor.apic.Utils
import pt.aldalor.apic.items_ratings.ItemComments
import pt.aldalor.apic.items_ratings.ItemRatings
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.SliderTypes.DefaultSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx

//This Detail Page is a Default depending on your project needs. Just customize it.
open class DetailFragment : Fragment() {

    /**
     * -----------------------------------------------------------------------------------------------------------------
     * ------------------------------------------------ Auxiliary Methods ----------------------------------------------
     * -----------------------------------------------------------------------------------------------------------------
     */

    open lateinit var item: Item
        /**
         * Only this class and its subclasses can assign item; reading it before the first
         * assignment throws UninitializedPropertyAccessException.
         */
        protected set

    /**
     * Passed to Utils.navigationBar in setLayout, so it must be set before that call.
     */
    protected lateinit var theme: String

    /**
     * Opens ItemComments only when online, passing the item id, an info-type flag and the item
     * title under "INFO_THEME"; when offline it just shows a toast. activity!! throws if the
     * fragment is detached when the click arrives.
     */
    private val commentListener = View.OnClickListener {
        if (Utils.isOnline(activity!!)) {
            val comment = ItemComments()

            val params = Bundle()
            params.putInt("InfoId", item.id)
            params.putBoolean("IsInfoType", true)
            params.putString("INFO_THEME", item.title)

            comment.arguments = params
            Utils.createFragment(this@DetailFragment, comment)
        } else {
            Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Mirrors commentListener but opens ItemRatings, and its flag key is "Is_Info" rather than
     * "IsInfoType".
     */
    private val ratingListener = View.OnClickListener {
        if (Utils.isOnline(activity!!)) {
            val parameters = Bundle()
            val rate = ItemRatings()

            parameters.putBoolean("Is_Info", true)
            parameters.putInt("InfoId", item.id)
            parameters.putString("INFO_THEME", item.title)

            rate.arguments = parameters
            Utils.createFragment(this@DetailFragment, rate)
        } else {
            Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * -----------------------------------------------------------------------------------------------------------------
     * ------------------------------------------------ Layout Methods -------------------------------------------------
     * -----------------------------------------------------------------------------------------------------------------
     */

    @SuppressLint("SetJavaScriptEnabled")
    protected fun setLayout(v: View, activity: Activity) {

        //set Navigation buttons
        Utils.navigationBar(v, theme, activity)

        // The web view is always looked up and filled from item, so every layout used with
        // setLayout needs an R.id.web view.
        val wv = v.findViewById<WebView>(R.id.web)
        Utils.setWebview(wv, item)

        // The slider is configured only when the layout contains one, so layouts without a slider
        // still work.
        if (v.findViewById<View>(R.id.slider) != null)
            configImageSlider(v)

        // setContent runs after the slider and before the bottom buttons, so subclasses fill their
        // own views with item already available.
        setContent(v)
        setBottomButtons(v)
    }

    override fun onResume() {
        super.onResume()
        //Scroll the page back to the top shortly after resuming
        Handler().postDelayed(object : Runnable {
            override fun run() {
                // view may be null if the fragment's view was destroyed before the runnable fires,
                // so the safe calls just skip the scroll.
                val scrollView = view?.findViewById<ScrollView>(R.id.scroll_view_list)
                scrollView?.scrollTo(0, 0)
            }
        }, 100)

        Log.d("Detail", "OnResume")
    }

    /**
     * An empty hook for subclasses to fill item-specific views.
     */
    protected open fun setContent(rootView: View) {}

    /**
     * Methods for the Default Slider Layout
     *
     */

    private fun configImageSlider(rootView: View) {

        val slider = rootView.findViewById<SliderLayout>(R.id.slider)
        Utils.resizeSliderPageIndicators(slider)

        // Auto cycling is stopped so the user controls which image is shown.
        slider.stopAutoCycle()
        try {
            // Any SQLException from the lookup is caught at the end of the method, which leaves
            // the slider with no pages.
            val sliderImages = App.instance.database.lookupImagesFor(item)

            if (sliderImages.size > 0) {

                for (image in sliderImages) {

                    // One slider page is created for each stored image.
                    val sliderView = Utils.newSlider(activity!!, image, true)

                    val fullscreenButton = rootView.findViewById<View>(R.id.slider_fullscreen_bt)

                    // With several images, each page opens FullScreenImage itself and the separate
                    // fullscreen button is disabled. With exactly one image, only the button opens
                    // it. Pages whose sourceLink is null open nothing.
                    if (sliderImages.size > 1) {

                        fullscreenButton.isClickable = false

                        sliderView.setOnSliderClickListener { // Slider images
                            if (image.sourceLink != null) {
                                val intent = Intent(activity, FullScreenImage::class.java)
                                intent.putExtra("ImagePath", image.sourceLink)
                                startActivity(intent)
                            }
                        }
                    } else {
                        fullscreenButton.isClickable = true
                        fullscreenButton.setOnClickListener { // Slider images

                            if (image.sourceLink != null) {
                                val intent = Intent(activity, FullScreenImage::class.java)
                                intent.putExtra("ImagePath", image.sourceLink)
                                startActivity(intent)                                                    }

                        }
                    }
                    slider.addSlider(sliderView)
                }

                // One image hides the indicator and blocks swiping. More than MAX_DOTS_SLIDER
                // images replace the dots with a text counter. Counts in between keep the default
                // dots.
                if (sliderImages.size == 1) {

                    slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    slider.disableInteractions()

                } else if (sliderImages.size > MAX_DOTS_SLIDER) {

                    slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    val pageNumbers = rootView.findViewById<TextView>(R.id.customPageIndicator)
                    pageNumbers.visibility = View.VISIBLE
                    pageNumbers.text = "1/" + slider.sliderCount

                    slider.addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        }

                        override fun onPageSelected(position: Int) {
                            // Positions are zero-based, so with 12 slides, selecting position 4
                            // shows "5/12".
                            pageNumbers.text = (position + 1).toString() + "/" + slider.sliderCount
                        }

                        override fun onPageScrollStateChanged(state: Int) {
                        }
                    })
                }

            } else {
                // With no images, a CalendarItem hides the whole slider container, while any other
                // item shows a single, non-swipeable placeholder.
                if (item is CalendarItem) {
                    val layout = rootView.findViewById<View>(R.id.image_slider_parent)
                    layout.visibility = View.GONE
                } else {
                    val textSliderView = DefaultSliderView(activity!!)
                    slider.addSlider(textSliderView.image(R.drawable.image_not_found).setScaleType(BaseSliderView.ScaleType.CenterCrop))

                    slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    slider.disableInteractions()
                }
            }

        } catch (e: SQLException) {
            e.printStackTrace()
        }

    }

    /**
     * -----------------------------------------------------------------------------------------------------------------
     * ------------------------------------------------ Button Behaviors -----------------------------------------------
     * -----------------------------------------------------------------------------------------------------------------
     */

    /**
     * Methods for the Share button
     *
     */

    private fun shareImage() {

        try {

            // Only the last type assignment counts, so the intent is sent as "text/plain".
            val share = Intent()
            share.action = Intent.ACTION_SEND
            share.type = "text/plain"
            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + item.title)
            share.type = "message/rfc822"
            share.type = "text/plain"

            var body = ""

            // The HTML body is reduced to plain text, and an empty or null html leaves the body
            // empty.
            if (item.html != null && item.html!!.isNotEmpty()) {
                val bodyHTML = Html.fromHtml(item.html).toString()

                body = bodyHTML
            }

            // A link is appended only when it is non-blank. For example, title "A", no html and
            // link "x.pt" give the text "A\n\n\n\nLink: x.pt".
            if(item.link!=null)
                if(item.link!!.trim().isNotEmpty())
                    body += "\n\nLink: " +item.link
            share.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + body)

            try {

                // When no app can handle the chooser, the user sees the compatible-apps toast; any
                // other failure shows the generic error toast.
                startActivity(Intent.createChooser(share, getString(R.string.share_method)))

            } catch (e: ActivityNotFoundException) {
                Toast.makeText(activity, getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show()
            }catch (ex: Exception) {
                ex.printStackTrace()
                Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
            Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
        }

    }

    //Share once the storage permission was granted, otherwise point the user to the app settings.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The share is resumed only for the STORAGE_PERMISSIONS request with all grants confirmed.
        // Any other result, including other request codes, shows the permission toast and opens
        // the app's settings page.
        if (requestCode == STORAGE_PERMISSIONS && Utils.checkGrantedPermissions(grantResults)) {
            shareImage()
        } else {
            Toast.makeText(activity, getString(R.string.storage_permission), Toast.LENGTH_LONG).show()
            Utils.startInstalledAppDetailsActivity(activity)
        }
    }

    protected open fun setBottomButtons(v: View) {
        //Set Share button function
        v.findViewById<View>(R.id.share_button).setOnClickListener {
            // When the check returns false nothing happens here, and shareImage is then reached
            // only through onRequestPermissionsResult.
            if (Utils.checkStoragePermissions(this@DetailFragment))
                shareImage()
        }

        //Set open in browser button function
        val browserButton = v.findViewById<View>(R.id.openInBrowser)

        // A null link leaves the browser button grey with no click listener; a non-null link tints
        // it with the primary colour and makes it open the link.
        if (item.link != null) {
            val icon = v.findViewById<ImageView>(R.id.openInBrowser_icon)
            icon.drawable.setColorFilter(resources.getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP)

            browserButton.setOnClickListener {
                try {
                    var tempLink: String = item.link
                    if (!tempLink.startsWith("http://") && !tempLink.startsWith("https://")) {
                        tempLink = "http://$tempLink"
                    }

                    val browser = Intent(Intent.ACTION_VIEW, Uri.parse(tempLink))
                    startActivity(browser)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        } else {
            val icon = v.findViewById<ImageView>(R.id.openInBrowser_icon)
            icon.drawable.setColorFilter(resources.getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP)

        }
    }

    //Fills the blocks displayed at the top of each item: comments, rating and likes.
    fun setUpperMenu(rootView: View) {
        // Kept as a public entry point that delegates to getReport.
        getReport(rootView)
    }

    private fun getReport(rootView: View) {
        val likesIcon = rootView.findViewById<View>(R.id.likes_icon) as ImageView
        val likesNum = rootView.findViewById<View>(pt.aldalor.apic2020.R.id.likes) as TextView

        // The heart is only ever set to full here; it is never reset to empty.
        if(Utils.userLikesItem(item))
             likesIcon.setImageResource(R.drawable.heart_full)

        // Offline, comments and rating show "-", but the report request below is still sent.
        if(!Utils.isOnline(activity!!)){
            (rootView.findViewById<View>(R.id.comments) as TextView).text = "-"
            (rootView.findViewById<View>(R.id.rating) as TextView).text = "-"
        }

        // item must be an InfoItem, otherwise this cast throws. The locally stored like count is
        // shown until the report arrives.
        likesNum.text = (item as InfoItem).likes.toString()
        (likesIcon.parent as View).setOnClickListener { Utils.likeItem(this@DetailFragment,likesIcon , likesNum, item as InfoItem) }

        val listener = object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // Responses arriving after the fragment is removed are dropped, which avoids
                // touching a detached fragment's activity.
                if(!isAdded)
                    return
                // A non-null response updates all three counters on the UI thread and persists the
                // new like count. A null response shows an error toast instead.
                if (response != null) {
                    HandlerUtils.runOnUiThread {
                        (rootView.findViewById<View>(R.id.comments) as TextView).text = (response as APIInterface.Report).totalComments.toString()
                        (rootView.findViewById<View>(R.id.rating) as TextView).text = Utils.format(response.averageRating)
                        (rootView.findViewById<View>(pt.aldalor.apic2020.R.id.likes) as TextView).text = response.totalLikes.toString()

                        (item as InfoItem).likes = response.totalLikes
                        App.instance.database.infoDao.update(item as InfoItem)
                    }
                } else
                    Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
            }
        }

        // The report is requested by item id, and the result comes back through the listener
        // above.
        App.instance.backOffice.getInfoReport(listener, item.id)

        // The top comment and rating buttons reuse the same online-checked listeners defined in
        // the fields.
        rootView.findViewById<View>(R.id.comment_button_top).setOnClickListener(commentListener)
        rootView.findViewById<View>(R.id.rating_button_top).setOnClickListener(ratingListener)
    }
}
