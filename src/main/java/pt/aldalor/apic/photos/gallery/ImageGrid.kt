/*
 * Shows a grid of images and opens a tapped one full screen through FullScreenImage, passing its
 * path and description. With no theme argument it lists every stored Image; otherwise it takes the
 * first image of each info item whose category matches the theme. The two lists hold one entry per
 * cell at the same index and are read by both the click listener and the adapter. Pull to refresh
 * checks the connection, requests a token, may show an update dialog, then downloads infos and
 * rebuilds both lists from the database.
 */
package pt.aldalor.apic.photos.gallery

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import pt.aldalor.apic.App
import pt.aldalor.apic.FullScreenImage
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic._libraries.SwipeRefreshCustom
import pt.aldalor.apic.main_menu.GALERIA_THEME
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.services.Listener

class ImageGrid : Fragment() {

    private lateinit var v: View
    private var activity: Activity? = null
    private lateinit var gridView: GridView
    private lateinit var adapter: ImageAdapter
    /**
     * Image links and, at the same index, their captions; fetchData always adds to both lists
     * together, so their sizes stay equal.
     */
    private val itemsAdaptor = ArrayList<String>()
    private val itemsDescription = ArrayList<String>()
    private lateinit var swipe: SwipeRefreshCustom
    private var theme: String? = null
    private var getFromDatabase = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.photos_gallery, container, false)

        activity = getActivity()

        // Without a theme argument, every image stored in the database is shown
        theme = arguments?.getString("INFO_THEME")
        getFromDatabase = theme == null
        if (theme == null)
            theme = GALERIA_THEME

        // theme cannot be null here because it was defaulted just above.
        Utils.navigationBar(v, theme!!, activity!!)

        gridView = this.v.findViewById<View>(R.id.gridview) as GridView
        gridView.emptyView = v.findViewById(R.id.no_content_available)
        gridView.onItemClickListener =
                AdapterView.OnItemClickListener { _, _, i, _ ->
                    val intent = Intent(getActivity(), FullScreenImage::class.java)
                    // The grid position i indexes both parallel lists, so it stays valid as long
                    // as they are filled together.
                    intent.putExtra("ImagePath", itemsAdaptor[i])
                    intent.putExtra("DESCRIPTION", itemsDescription[i])
                    startActivity(intent)
                }
        // The adapter reads the lists only when the grid asks for views, so filling them before it
        // is created is fine. A view rebuilt from the back stack keeps this instance's lists, and
        // fetchData only appends, so they are cleared first.
        itemsAdaptor.clear()
        itemsDescription.clear()
        fetchData()

        adapter = ImageAdapter()
        gridView.adapter = adapter

        swipe = v.findViewById<View>(R.id.swipe_container) as SwipeRefreshCustom
        swipe.setMyScrollableView(gridView)
        // When offline, update never runs, so the spinner has to be stopped here or it would keep
        // spinning.
        swipe.setOnRefreshListener {
            if (Utils.isOnline(activity!!)) {
                update()
            } else {
                Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                    .show()
                swipe.isRefreshing = false
            }
        }

        return v
    }

    /**
     * Appends and never clears, so every caller clears both lists first. In theme mode, info items
     * with no image are skipped, so cells need not line up with info items: with three items where
     * the second has no image, the grid shows two cells.
     */
    private fun fetchData() {
        if (getFromDatabase) {
            // Database mode has no titles, so each caption is an empty string.
            for (image: Image in App.instance.database.imageDao.queryForAll()) {
                itemsAdaptor.add(image.sourceLink)
                itemsDescription.add("")
            }
        } else {
            val infoItems =
                App.instance.database.getInfoItemsFiltered("category", theme, -1, "orderValue", true)
            for (infoItem: InfoItem in infoItems) {
                val image = App.instance.database.lookupFirstImageFor(infoItem)
                if (image != null) {
                    itemsAdaptor.add(image.sourceLink)
                    // The caption is the title only when the item allows it, otherwise an empty
                    // string so the indexes stay aligned.
                    if (infoItem.isShowTitle) {
                        itemsDescription.add(infoItem.title)
                    } else
                        itemsDescription.add("")
                }
            }
        }
    }

    /**
     * The token response goes to showUpdateDialog only when it is an Int. If it is null, not an
     * Int, or showUpdateDialog returns false, performUpdates runs at once; otherwise the spinner
     * stops and the dialog callback runs performUpdates.
     */
    private fun update() {
        App.instance.backOffice.getToken(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // Skips the work when the reply arrives after the fragment has been detached.
                if (isAdded) {
                    if (response == null || response !is Int || !Utils.showUpdateDialog(
                            response,
                            activity!!,
                            { _, _ -> performUpdates() },
                            v.findViewById<View>(R.id.update_available) as TextView
                        )
                    )
                        performUpdates()
                    else
                        swipe.isRefreshing = false
                }
            }
        })
    }

    /**
     * Always asks for GALERIA_THEME with 0 and 100, whatever theme this grid shows.
     */
    internal fun performUpdates() {
        App.instance.backOffice
            .getInfos(
                object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        if (isAdded) {
                            swipe.isRefreshing = false
                            // The grid is rebuilt from the database only on a null response; any
                            // other response leaves the current cells as they are.
                            if (response == null) {
                                itemsAdaptor.clear()
                                itemsDescription.clear()
                                fetchData()
                                adapter.notifyDataSetChanged()
                            }
                        }
                    }
                },
                GALERIA_THEME,
                0,
                100
            )
    }


    /**
     * Reads the fragment's lists directly, so notifyDataSetChanged is enough after they are
     * refilled.
     */
    inner class ImageAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return itemsAdaptor.size
        }

        override fun getItem(position: Int): String {
            return itemsAdaptor[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Reuses convertView when the grid passes one and inflates a cell only when it is null.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView
            if (v == null) {
                val vi = activity!!.layoutInflater
                v = vi.inflate(R.layout.photos_gallery_item, parent, false)
            }
            val jpgView = v!!.findViewById<View>(R.id.itemgallery) as ImageView
            val options =
                RequestOptions().priority(Priority.HIGH).placeholder(R.drawable.image_not_found).diskCacheStrategy(
                    DiskCacheStrategy.ALL
                ).centerCrop()
            // Binding the request to the fragment ties it to the fragment's lifecycle, and the
            // placeholder shows while loading or when the link fails.
            Glide.with(this@ImageGrid).load(getItem(position)).apply(options).into(jpgView)
            return v
        }
    }
}
