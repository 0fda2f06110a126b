/*
 * Shows one product's detail screen: it reads a Product from the fragment arguments under the key
 * "product", then fills the title, an HTML description in a WebView, coloured tag chips, an image
 * slider and, for products tagged Take-Away, a quantity picker. onCreateView must inflate the view
 * first, because setLayout and configImageSlider both look up children of the inflated view held
 * in v. The quantity lives in nOrders, seeded from MainMenu.orderList and changed only by the plus
 * and minus buttons; finalizing hands it to the main activity's basket.
 */
package pt.aldalor.apic.lists.small_rows_list

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.flexbox.FlexboxLayout
import java.sql.SQLException
import pt.aldalor.apic.App
import pt.aldalor.apic.FONT_PATH
import pt.aldalor.apic.FullScreenImage
import pt.aldalor.apic.MAX_DOTS_SLIDER
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic.main_menu.MainMenu
import pt.aldalor.backend.database.tables.Product
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.SliderTypes.DefaultSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx

class ProductDetailFragment : Fragment() {

    private lateinit var v: View
    private lateinit var product: Product
    private var nOrders = 1

    private lateinit var order_remove_btn: Button
    private lateinit var order_add_btn: Button
    private lateinit var number_of_orders: TextView
    private lateinit var finalize_order_btn: Button

    /**
     * Returns null without inflating when there is no container; otherwise the arguments must hold
     * a Product under "product", or the forced unwraps throw.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (container == null) {
            return null
        }
        v = inflater.inflate(R.layout.product_detail_view, container, false)

        product = arguments!!.getParcelable<Parcelable>("product")!! as Product

        setLayout()
        configImageSlider(v)

        // The quantity starts at the basket's (1 when the product is not in it); 0 takes the
        // product out. Finalizing puts it in the basket and shows the basket.
        order_remove_btn = v.findViewById(R.id.order_remove_btn)
        order_add_btn = v.findViewById(R.id.order_add_btn)
        number_of_orders = v.findViewById(R.id.number_of_orders)
        finalize_order_btn = v.findViewById(R.id.finalize_order_btn)
        nOrders = MainMenu.orderList.find { it.second.id == product.id }?.first ?: 1
        number_of_orders.text = nOrders.toString()
        // The minus button stops at zero, so the count never goes negative; the plus button has no
        // upper limit.
        order_remove_btn.setOnClickListener { if (nOrders > 0) number_of_orders.text = (--nOrders).toString() }
        order_add_btn.setOnClickListener { number_of_orders.text = (++nOrders).toString() }
        finalize_order_btn.setOnClickListener {
            App.instance.mainActivity.setInBasket(product, nOrders)
            App.instance.mainActivity.showBasket()
        }

        Utils.navigationBar(v, product.name, App.getInstance().mainActivity)

        return v
    }

    /**
     * Fills the title, description and tag chips, and makes the order controls visible only when
     * some tag is named exactly "Take-Away"; otherwise the order layout keeps the visibility it
     * was inflated with.
     */
    private fun setLayout() {
        v.findViewById<TextView>(R.id.title_main).text = product.name
        setWebview(v.findViewById(R.id.web), product)

        val productTags = product.productTags

        // With no tags only the label is hidden; the chip container is left empty rather than
        // hidden.
        if (productTags.isEmpty()) {
            v.findViewById<TextView>(R.id.tags_label).visibility = View.GONE
        } else {
            for (tag in productTags) {
                val tagLayout: View = layoutInflater.inflate(R.layout.tag_layout, null)
                tagLayout.findViewById<TextView>(R.id.tag_text).text = tag.name
                val layout_tag = tagLayout.findViewById<LinearLayout>(R.id.tag_layout)
                // Color.parseColor throws IllegalArgumentException when the tag's colour string is
                // not in a format it accepts, and nothing here catches it.
                layout_tag.backgroundTintList = ColorStateList.valueOf(Color.parseColor(tag.color))
                val marginLayoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Each chip gets 15 pixels of space to its right and below, which separates chips
                // as the flexbox wraps them into rows.
                marginLayoutParams.setMargins(0, 0, 15, 15)
                tagLayout.layoutParams = marginLayoutParams

                v.findViewById<FlexboxLayout>(R.id.tag_container).addView(tagLayout)
            }
        }

        for (tag in product.productTags) {
            if (tag.name == "Take-Away") {
                v.findViewById<View>(R.id.order_layout).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Hides the WebView when the description is empty; otherwise wraps the description in an HTML
     * page that sets the asset font for the body and caps images at the view's width, and loads it
     * as a string with no base URL.
     */
    private fun setWebview(web: WebView, product: Product) {
        if (Build.VERSION.SDK_INT >= 26) {
            web.settings.setSafeBrowsingEnabled(false)
        }
        if (product.description.isNotEmpty()) {
            val encodedHtml = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/" + FONT_PATH +
                    "\")}body {font-family: MyFont;font-size: medium;} img{display: inline;height: auto;max-width: 100%;}</style></head><body>"+product.description+"</body></html>"

            web.visibility = WebView.VISIBLE
            // SINGLE_COLUMN layout and a transparent background let the HTML read as plain text
            // over the fragment's own background.
            web.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            web.setBackgroundColor(Color.TRANSPARENT)
            web.loadDataWithBaseURL(null, encodedHtml, "text/html", "utf-8", null)
            web.setScrollContainer(false)
        } else {
            web.visibility = WebView.GONE
        }
    }


    /**
     * Fills the slider with one page per product image, with auto-cycling turned off. It then
     * chooses how pages are counted: no indicator for one image, the library's dots up to
     * MAX_DOTS_SLIDER images, and a text counter above that.
     */
    private fun configImageSlider(rootView: View) {
        val slider = rootView.findViewById<SliderLayout>(R.id.slider)
        Utils.resizeSliderPageIndicators(slider)

        slider.stopAutoCycle()

        try {

            val images = product.images

            if (images.isNotEmpty()) {

                for (image in images) {
                    val context: Context = activity!!

                    val sliderView: BaseSliderView = Utils.newSlider(context, image, true)

                    val fullscreenButton = rootView.findViewById<View>(R.id.slider_fullscreen_bt)

                    // With several images each page handles its own click and the separate
                    // fullscreen button is made unclickable; with one image the button handles the
                    // click instead.
                    if (images.size > 1) { //the carrousel intercepts the click actions
                        fullscreenButton.isClickable = false
                        sliderView.setOnSliderClickListener(object : BaseSliderView.OnSliderClickListener {
                            override fun onSliderClick(slider: BaseSliderView) {
                                if (image.sourceLink != null) {
                                    val intent = Intent(activity, FullScreenImage::class.java)
                                    intent.putExtra("ImagePath", image.url)
                                    startActivity(intent)
                                }
                            }
                        })
                    } else {
                        fullscreenButton.isClickable = true
                        fullscreenButton.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                if (image.url != null) {
                                    val intent = Intent(activity, FullScreenImage::class.java)
                                    intent.putExtra("ImagePath", image.url)
                                    startActivity(intent)
                                }
                            }
                        })
                    }
                    slider.addSlider(sliderView)
                }

                //Show or hide position indicators on slider
                if (images.size == 1) {
                    slider.indicatorVisibility = PagerIndicator.IndicatorVisibility.Invisible
                    slider.disableInteractions()
                } else if (images.size > MAX_DOTS_SLIDER) {
                    slider.indicatorVisibility = PagerIndicator.IndicatorVisibility.Invisible

                    val numberIndicators = rootView.findViewById<TextView>(R.id.customPageIndicator)

                    numberIndicators.visibility = TextView.VISIBLE
                    numberIndicators.text = "1/" + slider.sliderCount

                    slider.addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                        override fun onPageSelected(position: Int) {
                            numberIndicators.text = (position + 1).toString() + "/" + slider.sliderCount
                        }
                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                        override fun onPageScrollStateChanged(state: Int) {}
                    })
                }

            } else {
                // With no images a single placeholder page is shown, with no indicator and no
                // swiping.
                val context: Context = activity!!

                val sliderImage = DefaultSliderView(context)

                sliderImage.image(R.drawable.image_not_found)
                    .setScaleType(BaseSliderView.ScaleType.CenterCrop)

                slider.addSlider(sliderImage)

                slider.indicatorVisibility = PagerIndicator.IndicatorVisibility.Invisible
                slider.disableInteractions()
            }
        } catch (e: SQLException) {
            // A SQLException from reading the images is only printed; the slider keeps whatever
            // pages were added before it.
            e.printStackTrace()
        }
    }
}
