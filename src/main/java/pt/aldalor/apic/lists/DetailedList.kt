/*
 * Shows the information items of one theme, optionally narrowed to one tag, as a pull-to-refresh
 * list whose rows hold an image slider, a web view body and an optional title. onCreateView reads
 * the fragment arguments, queries the local database and installs InfoItemsAdapter. A pull first
 * asks the back office for a token, may show an update dialog, and then reaches performUpdates.
 * performUpdates fetches fresh infos, runs the same query again and pushes the result into the
 * adapter through setData. onCreateView must run before onActivityCreated or any refresh, because
 * both read the swipe field it assigns.
 */
package pt.aldalor.apic.lists

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.BaseAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.ListFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.sql.SQLException

import pt.aldalor.apic.App
import pt.aldalor.apic.BuildConfig
import pt.aldalor.apic.FullScreenImage
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic.MAX_DOTS_SLIDER
import pt.aldalor.apic._libraries.SwipeRefreshCustom
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.services.Listener
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx

class DetailedList : ListFragment() {

    /**
     * Rows from the most recent database query; replaced in performUpdates and then handed to the
     * adapter.
     */
    private var items: List<InfoItem>? = null
    private var theme: String? = null
    /**
     * When null, the query filters by category only; otherwise it also filters by this tag.
     */
    private var tagToFilter: String? = null
    /**
     * Assigned in onCreateView and read later by the refresh callbacks and by onActivityCreated.
     */
    private lateinit var swipe: SwipeRefreshCustom

    /**
     * Binds each InfoItem to a recycled detailed_list_item row, using the fragment's activity for
     * the slider and for starting intents.
     */
    inner class InfoItemsAdapter(private val context: Context, itemsAdaptor: List<InfoItem>) : BaseAdapter() {
        private var items: List<InfoItem>? = itemsAdaptor

        /**
         * A null list counts as zero rows, so the list draws empty rather than failing.
         */
        override fun getCount(): Int {
            var size = 0
            if (items != null) {
                size = items!!.size
            }
            return size
        }

        /**
         * No bounds check; position must be below getCount.
         */
        override fun getItem(position: Int): Any {
            return items!![position]
        }

        /**
         * The id is the row position, so ids follow the current order rather than the item itself.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Swaps in the new list reference, and notifyDataSetChanged makes the list rebind the
         * visible rows.
         */
        fun setData(itemsAdaptor: List<InfoItem>) {
            this.items = itemsAdaptor
            notifyDataSetChanged()
        }

        /**
         * Rows are recycled, so every call resets the slider, the web view and the title for this
         * item, and no earlier item's content stays in the row.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.detailed_list_item, parent, false)
            }

            val item = getItem(position) as InfoItem
            configImageSlider(convertView!!, item)

            val webView = convertView.findViewById<View>(R.id.web) as WebView

            Utils.setWebview(webView, item)
            val title = convertView.findViewById<TextView>(R.id.title)


            // GONE rather than INVISIBLE, so a hidden title takes no space.
            if (item.isShowTitle) {
                title.text = item.title
                title.visibility = View.VISIBLE
            } else {
                title.visibility = View.GONE
            }
            return convertView
        }


        /**
         * Rebuilds the row's slider from the images stored for the item and picks between dots, a
         * text counter or no indicator.
         */
        private fun configImageSlider(rootView: View, item: InfoItem) {
            val imgSlider = rootView.findViewById<SliderLayout>(R.id.image_slider)

            // Clears the pages a recycled row still holds from its previous item.
            imgSlider.removeAllSliders()

            val gradient = imgSlider.findViewById<View>(pt.aldalor.apic2020.R.id.gradient)
            gradient.visibility = View.GONE
            Utils.resizeSliderPageIndicators(imgSlider)


            imgSlider.stopAutoCycle()
            // A recycled row starts again with the dots shown, swiping on and no page counter.
            imgSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Visible)
            imgSlider.enableInteractions()
            rootView.findViewById<TextView>(R.id.customPageIndicator).visibility = View.GONE
            var images: List<Image>?
            try {
                // If this lookup throws SQLException, the exception is printed and getView still
                // returns the row.
                images = App.getInstance().database.lookupImagesFor(item)
                if (images!!.isNotEmpty()) {
                    val layout = rootView.findViewById<View>(R.id.image_slider_parent)
                    layout.visibility = View.VISIBLE

                    for (image in images) {
                        val textSliderView = Utils.newSlider(activity!!, image, true)

                        // This is the same button on every pass of the loop. Its setting depends
                        // only on the image count, so every pass leaves it the same way.
                        val fullscreen_bt = rootView.findViewById<View>(R.id.slider_fullscreen_bt)
                        // With several images, each page handles its own tap. With one image, the
                        // fullscreen button handles it instead, and the slider's swiping is turned
                        // off below.
                        if (images.size > 1) {
                            fullscreen_bt.isClickable = false

                            textSliderView.setOnSliderClickListener(BaseSliderView.OnSliderClickListener { slider ->
                                if (item.link != null && Utils.canOpenLink(item.link)) {
                                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(item.link))
                                    startActivity(i)
                                } else {
                                    if (image.sourceLink != null) {
                                        val toFullScreenImage = Intent(activity, FullScreenImage::class.java)
                                        // FullScreenImage receives the image location under the
                                        // "ImagePath" extra.
                                        toFullScreenImage.putExtra("ImagePath", image.sourceLink)
                                        startActivity(toFullScreenImage)
                                    }
                                }
                            })
                        } else {
                            fullscreen_bt.isClickable = true

                            // Replaces any click listener the recycled button kept, so the tap
                            // acts on this row's single image.
                            fullscreen_bt.setOnClickListener {
                                if (item.link != null && Utils.canOpenLink(item.link)) {
                                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(item.link))
                                    startActivity(i)
                                } else {
                                    if (image.sourceLink != null) {
                                        val toFullScreenImage = Intent(activity, FullScreenImage::class.java)
                                        toFullScreenImage.putExtra("ImagePath", image.sourceLink)
                                        startActivity(toFullScreenImage)
                                    }

                                }
                            }
                        }
                        imgSlider.addSlider(textSliderView)
                    }

                    // Suppose MAX_DOTS_SLIDER were 5. One image hides the dots and blocks swiping,
                    // and 2 to 5 images keep the dots from the reset above. 6 or more hide the
                    // dots and show the text counter, starting at "1/6".
                    if (images.size == 1) {
                        imgSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                        imgSlider.disableInteractions()
                    } else if (images.size > MAX_DOTS_SLIDER) {
                        imgSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                        val customIndicator = rootView.findViewById<TextView>(R.id.customPageIndicator)
                        customIndicator.visibility = View.VISIBLE
                        customIndicator.text = "1/" + imgSlider.sliderCount
                        // The listener reads only this row's views, so a recycled row keeps the one
                        // it was given first.
                        if (customIndicator.tag == null) {
                            customIndicator.tag = true
                            imgSlider.addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                                override fun onPageScrolled(current: Int, currentOffset: Float, offsetPixels: Int) {}

                                override fun onPageScrollStateChanged(i: Int) {

                                }

                                override fun onPageSelected(current: Int) {
                                    // Pages are numbered from 0, so selecting the third of 8 pages
                                    // shows "3/8".
                                    customIndicator.text = (current + 1).toString() + "/" + imgSlider.sliderCount
                                }
                            })
                        }
                    }

                } else {
                    val layout = rootView.findViewById<View>(R.id.image_slider_parent)
                    // With no images, the whole slider area collapses.
                    layout.visibility = View.GONE
                }
            } catch (e1: SQLException) {
                e1.printStackTrace()
            }

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        if (container == null) {
            // Without a container, no view is inflated and nothing else in this method runs.
            return null
        }
        val view = inflater.inflate(R.layout.listview_default, container, false)
        swipe = view.findViewById<SwipeRefreshCustom>(R.id.swipe_container)

        // The arguments bundle must be present; the navbar title falls back to the theme when
        // "NavbarTitle" is absent.
        theme = arguments!!.getString("INFO_THEME")
        tagToFilter = arguments!!.getString("Tag", null)
        val navbarTitle = arguments!!.getString("NavbarTitle", theme)

        // The toolbar appears only when the theme equals entry 0 or 3 of the BuildConfig array, or
        // the literal "APIC".
        if (theme == BuildConfig.CHILD_EVENT_THEMES_ARRAY_NOT_PARSED[0] || "APIC" == theme ||
                theme == BuildConfig.CHILD_EVENT_THEMES_ARRAY_NOT_PARSED[3]) {
            val toolbar = view.findViewById<View>(R.id.toolbar)
            toolbar.visibility = View.VISIBLE
        }
        // Underscores become spaces, so "Child_Events" is shown as "Child Events".
        val navbarTitleWithoutUnderscores = navbarTitle.replace("_", " ")
        Utils.navigationBar(view, navbarTitleWithoutUnderscores, activity!!)


        // Only the untagged query also filters by the back office's current issuer; both queries
        // use the same category, theme and "orderValue" arguments.
        items = if (tagToFilter == null)
            App.getInstance().database.getInfoItemsFiltered(App.getInstance().backOffice.currentIssuer,
                    "category", theme, -1, "orderValue", true)
        else
            App.getInstance().database.getInfoItemsFilteredAndTagged("category", theme, -1, "orderValue", true, tagToFilter)


        // Assumes the query returned a list.
        listAdapter = InfoItemsAdapter(activity!!, items!!)

        swipe.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // When offline, the user gets a toast and the spinner stops at once, so no network
                // call is made.
                if (Utils.isOnline(activity!!)) {
                    App.getInstance().backOffice.getToken(App.getInstance().backOffice.currentKID, App.getInstance().backOffice.currentIssuer, object : Listener<Any> {
                        override fun onResponse(response: Any?) {
                            // The token reply can arrive after the fragment is detached, and
                            // without this guard activity!! would throw.
                            if (isAdded) {
                                if (response != null && response is Int) {
                                    // When showUpdateDialog returns true, the spinner stops and
                                    // performUpdates runs only from the dialog's button callback.
                                    // When it returns false, the update runs at once.
                                    if (Utils.showUpdateDialog(response,
                                                    activity!!, { _, _ -> performUpdates() }, view.findViewById<View>(R.id.update_available) as TextView)) {
                                        swipe.isRefreshing = false
                                    } else {
                                        performUpdates()
                                    }
                                } else {
                                    // A null or non-Int reply skips the dialog and updates
                                    // directly.
                                    performUpdates()
                                }
                            }
                        }
                    })
                } else {
                    Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    swipe.isRefreshing = false
                }
            }
        })
        return view
    }

    /**
     * Asks the back office for this theme's infos, passing 0 and 100. When the reply arrives, it
     * stops the spinner and reloads the rows from the database, whatever the reply holds.
     */
    fun performUpdates() {
        App.getInstance().backOffice.getInfos(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (isAdded) {
                    swipe.isRefreshing = false
                    // Repeats the onCreateView query, so the refreshed list keeps the same theme,
                    // tag and issuer filter.
                    items = if (tagToFilter == null)
                        App.getInstance().database.getInfoItemsFiltered(App.getInstance().backOffice.currentIssuer,
                                "category", theme, -1, "orderValue", true)
                    else
                        App.getInstance().database.getInfoItemsFilteredAndTagged("category", theme, -1,
                                "orderValue", true, tagToFilter)

                    // The adapter normally exists from onCreateView; this branch creates one when
                    // the fragment has none.
                    if (listAdapter != null) {
                        (listAdapter as InfoItemsAdapter).setData(items!!)
                    } else {
                        listAdapter = InfoItemsAdapter(activity!!, items!!)
                    }
                }
            }
        }, theme!!, 0, 100)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // listView exists only after onCreateView has returned a view, so the swipe layout is
        // linked to the list here, and only while it is enabled.
        if (swipe.isEnabled) {
            swipe.setMyScrollableView(listView)
        }
    }
}
