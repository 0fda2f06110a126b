/*
 * Shows a scrolling list of products, or of 360 images, inside a swipe-to-refresh layout, in one
 * of four modes picked from the fragment arguments: 360 images, theme products filtered by tag
 * key, products of a category, or a tag search. onCreateView reads the arguments, builds the
 * adapter and wires the matching refresh listener, plus a scroll paginator for category and tag
 * search. onViewCreated then fires that same listener once for the first load. Refresh listeners
 * reset page to 0 and replace items, paginators raise page and append, and all of them share page,
 * loadingPage and items. Every backend callback treats a String response as an error and drops the
 * reply once the fragment is no longer added.
 */
package pt.aldalor.apic.lists.small_rows_list

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic._libraries.SwipeRefreshCustom
import pt.aldalor.apic.lists.Adapter360
import pt.aldalor.apic.lists.EssencialAdapter
import pt.aldalor.backend.database.tables.Image360Item
import pt.aldalor.backend.database.tables.Product
import pt.aldalor.backend.services.Listener

//This is the displays the items of the categories
//as small rows with clickable image's to open the detailed view Essencial
class CardListFragment : Fragment() {

    /**
     * Title for the toolbar and mode passed to EssencialAdapter; the value "image360" selects the
     * 360-image mode. A saved value replaces the argument when the view is recreated.
     */
    private var theme: String = ""

    /**
     * Tag searched in tag mode; when non-empty it also keeps category mode from being picked, even
     * if categoryID is set.
     */
    internal var productTag: String = ""

    /**
     * -1 means no category; any other value, with empty productTag and tagKey, selects category
     * mode.
     */
    internal var categoryID: Int = -1

    /**
     * Sent as the category id to getProductsByCategory in theme mode, whose results are then
     * filtered by tagKey.
     */
    internal var themeID: Int = -1

    /**
     * Non-empty selects theme mode, which takes precedence over category and tag search.
     */
    internal var tagKey: String = ""

    private lateinit var recyclerView: RecyclerView
    /**
     * An Adapter360 when theme is "image360", otherwise an EssencialAdapter over items;
     * image360RefreshListener casts it back and relies on this.
     */
    private lateinit var viewAdapterEssencial: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager

    /**
     * Product rows, made empty on each onCreateView, cleared by the refresh listeners and appended
     * to by the paginators.
     */
    private lateinit var items: ArrayList<Product>
    private lateinit var itemsImage360: List<Image360Item>
    /**
     * Zero-based page index sent with each request; refresh sets it to 0 and each paginator raises
     * it by one before asking.
     */
    private var page: Int = 0
    // True while a page asked for by a scroll is on its way, so further scrolls ask for no other.
    private var loadingPage = false
    /**
     * Page size sent as the record count with every product request.
     */
    private val records = 200

    /**
     * Assigned in onCreateView; every callback uses it to stop the spinner, so no listener may run
     * before the view exists.
     */
    private lateinit var see_all_refresh: SwipeRefreshCustom

    private var subcategory : String? = null


    //Refreshes the data when we are on the product category page
    val categoryRefreshListener : SwipeRefreshLayout.OnRefreshListener =
        SwipeRefreshLayout.OnRefreshListener {
            Log.d("Refresh", "Going to refresh")
            // Needs the fragment attached because of activity!!. When offline it only shows a
            // toast and stops the spinner, sending no request; otherwise it asks for the first
            // page of categoryID.
            if(Utils.isOnline(activity!!)) {
                page = 0
                App.instance.backOffice.getProductsByCategory(object : Listener<Any?> {
                    override fun onResponse(response: Any?) {
                        // A String response is the error signal. Both branches also need isAdded,
                        // so a reply that arrives after the fragment is detached touches no view.
                        if(response is String && isAdded){
                            see_all_refresh.setRefreshing(false)
                            Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }else if(isAdded) {
                            see_all_refresh.setRefreshing(false)
                            // Cleared only when the reply arrives, so the old rows stay on screen
                            // while the request is out.
                            items.clear()

                            items.addAll(response as ArrayList<Product>)

                            viewAdapterEssencial.notifyDataSetChanged()
                        }
                    }
                }, page, records, categoryID)
            }else{
                Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                see_all_refresh.setRefreshing(false)
            }
        }

    //Get more products when we reach the end of the recyclerview in the product category (categoryRefreshListener)
    val categoryPaginator : RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Runs on every scroll event. loadingPage stops a second request while one is
                // pending, and timeToGetMoreData passes only when the last row is fully shown.
                // Example: after a first page of 200 rows, showing row 199 raises page to 1 and
                // asks for that page.
                if (!loadingPage && timeToGetMoreData()) {
                    loadingPage = true
                    page++
                    App.instance.backOffice.getProductsByCategory(object : Listener<Any?> {
                        override fun onResponse(response: Any?) {
                            // Cleared before the isAdded check, so an error or a late reply still
                            // lets the next scroll ask again.
                            loadingPage = false
                            if(response is String && isAdded){
                                see_all_refresh.setRefreshing(false)
                                Toast.makeText(App.instance.mainActivity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                            }else if(isAdded) {
                                see_all_refresh.setRefreshing(false)

                                // Appended rather than cleared, so the new page follows the rows
                                // already shown.
                                items.addAll(response as ArrayList<Product>)

                                viewAdapterEssencial.notifyDataSetChanged()
                            }
                        }
                    }, page, records, categoryID)
                }
            }
        }

    //Refreshes the data when we are on the tag page
    val tagRefreshListener : SwipeRefreshLayout.OnRefreshListener =
        SwipeRefreshLayout.OnRefreshListener {
            Log.d("Refresh", "Going to refresh")
            // Same flow as categoryRefreshListener, but the products come from a search by
            // productTag.
            if(Utils.isOnline(activity!!)) {
                page = 0
                App.instance.backOffice.searchProductsByTag(object : Listener<Any?> {
                    override fun onResponse(response: Any?) {
                        if(response is String && isAdded){
                            see_all_refresh.setRefreshing(false)
                            Toast.makeText(App.instance.mainActivity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }else if(isAdded) {
                            see_all_refresh.setRefreshing(false)
                            items.clear()

                            items.addAll(response as ArrayList<Product>)

                            viewAdapterEssencial.notifyDataSetChanged()
                        }
                    }
                }, productTag, page, records)
            }else{
                Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                see_all_refresh.setRefreshing(false)
            }
        }

    //Get more products when we reach the end fo the recyclerview in the tag category (tagRefreshListener)
    val tagPaginator : RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (!loadingPage && timeToGetMoreData()) {
                    loadingPage = true
                    page++
                    App.instance.backOffice.searchProductsByTag(object : Listener<Any?> {
                        override fun onResponse(response: Any?) {
                            loadingPage = false
                            if(response is String && isAdded){
                                see_all_refresh.setRefreshing(false)
                                Toast.makeText(App.instance.mainActivity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                            }else if(isAdded) {
                                see_all_refresh.setRefreshing(false)

                                items.addAll(response as ArrayList<Product>)

                                viewAdapterEssencial.notifyDataSetChanged()
                            }
                        }
                    }, productTag, page, records)
                }
            }
        }

    //Refresh the data when we are in the theme page
    val tagKeyRefreshListener : SwipeRefreshLayout.OnRefreshListener =
        SwipeRefreshLayout.OnRefreshListener {
            Log.d("Refresh", "Going to refresh")
            if(Utils.isOnline(activity!!)) {
                page = 0
                // Asks by themeID rather than categoryID, then keeps only the products that carry
                // tagKey.
                App.instance.backOffice.getProductsByCategory(object : Listener<Any?> {
                    override fun onResponse(response: Any?) {
                        if(response is String && isAdded){
                            see_all_refresh.setRefreshing(false)
                            Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }else if(isAdded) {
                            see_all_refresh.setRefreshing(false)
                            items.clear()

                            // Example: with tagKey "x", a product whose tags have keys "x" and "y"
                            // is kept, and one with only "y" is dropped. A full page of 200 can
                            // therefore yield fewer rows, or none.
                            for(product in response as ArrayList<Product>)
                                // Added once, however many of its tags are keyed tagKey.
                                if(product.productTags.any { it.key == tagKey })
                                    items.add(product)

                            viewAdapterEssencial.notifyDataSetChanged()
                        }
                    }
                }, page, records, themeID)
            }else{
                Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                see_all_refresh.setRefreshing(false)
            }
        }


    //Refreshes the 360 images
    val image360RefreshListener : SwipeRefreshLayout.OnRefreshListener =
        SwipeRefreshLayout.OnRefreshListener {
            // No online check and no page: the whole list is fetched in one request, and the
            // spinner stops before the result is checked.
            App.instance.backOffice.getImages360(object : Listener<Any?> {
                override fun onResponse(response: Any?) {
                    if(!isAdded) return
                    see_all_refresh.setRefreshing(false)
                    if(response is String){
                        Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                    }else{
                        // The cast holds only because onCreateView picks Adapter360 exactly when
                        // theme is "image360", the only case that wires this listener.
                        itemsImage360 = response as List<Image360Item>
                        (viewAdapterEssencial as Adapter360).updateList(itemsImage360)
                        viewAdapterEssencial.notifyDataSetChanged()
                    }
                }
            })
        }

    //Get more products when we reach the end fo the recyclerview in the thems page (tagKeyRefreshListener)
    val tagKeyPaginator : RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Same guard as categoryPaginator; asks for the next theme page and filters it by
                // tagKey the way tagKeyRefreshListener does.
                if (!loadingPage && timeToGetMoreData()) {
                    loadingPage = true
                    page++
                    App.instance.backOffice.getProductsByCategory(object : Listener<Any?> {
                        override fun onResponse(response: Any?) {
                            loadingPage = false
                            if(response is String && isAdded){
                                see_all_refresh.setRefreshing(false)
                                Toast.makeText(App.instance.mainActivity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                            }else if(isAdded) {
                                see_all_refresh.setRefreshing(false)

                                for(product in response as ArrayList<Product>)
                                    if(product.productTags.any { it.key == tagKey })
                                        items.add(product)

                                viewAdapterEssencial.notifyDataSetChanged()
                            }
                        }
                    }, page, records, themeID)
                }
            }
        }


    //Saves the data where we are in the App lifecycle
    override fun onSaveInstanceState(outState: Bundle) {
        // 360 items are not saved. For other themes the product rows go under "ITEMS", which needs
        // Product to be Parcelable.
        when(theme){
            "image360" -> { }
            else ->       { outState.putParcelableArrayList("ITEMS", items) }
        }

        // onCreateView reads THEME back with !!, which holds because this method always writes it.
        outState.putString("THEME", theme)
        outState.putString("SUBCATEGORY", subcategory)
        super.onSaveInstanceState(outState)
    }

    //Here the card list creates this fragment
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no parent no view is made, so none of the setup below runs.
        if (container == null) {
            return null
        }

        //We get some of the arguments
        val args = arguments!!

        // The fragment needs arguments. A missing key falls back to "" or -1, which switches the
        // matching mode off.
        theme = args.getString("theme", "")

        categoryID = args.getInt("productcategoryID", -1)
        productTag = args.getString("productTag", "")
        tagKey = args.getString("tagKey", "")
        themeID = args.getInt("themeID", -1)

        // A fresh list each time the view is made, so no rows from an earlier view are kept; the
        // first load fills it.
        items = arrayListOf()

        //We take in consideration the user is on the last screen before.
        val view = inflater.inflate(R.layout.cardlist, container, false)
        // A saved theme takes precedence over the argument, so the adapter and mode chosen below
        // follow the restored value.
        if(savedInstanceState != null){
            theme = savedInstanceState.getString("THEME")!!
            subcategory = savedInstanceState.getString("SUBCATEGORY")
        }

        val toolbar = view.findViewById<View>(R.id.toolbar)
        toolbar.isClickable = true

        // use a linear layout manager
        viewManager = LinearLayoutManager(context)
        // Built before the mode branches and chosen by theme alone.
        viewAdapterEssencial = if (theme == "image360") Adapter360(mutableListOf()) else EssencialAdapter(items, theme, true)

        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        recyclerView = view.findViewById<RecyclerView>(R.id.card_list).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            layoutManager = viewManager

            adapter = viewAdapterEssencial
        }
        recyclerView.isNestedScrollingEnabled = false
        // Replaces viewManager, which was set in the apply block. timeToGetMoreData casts the
        // layout manager to LinearLayoutManager, so it has to stay one.
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.addItemDecoration(CardViewUtils.Companion.TopDownCardList())

        see_all_refresh = view.findViewById(R.id.card_list_refresh)
        see_all_refresh.setMyScrollableView(recyclerView)

        // Mode precedence: theme "image360" shows the 360 images, then a non-empty tagKey, then a
        // categoryID with no productTag, otherwise tag search. onViewCreated repeats this order and
        // must stay in step with it.
        if (theme == "image360") {
            Utils.navigationBar(view, getString(R.string.images360_label), App.instance.mainActivity)
            see_all_refresh.setOnRefreshListener(image360RefreshListener)
        } else if(tagKey != ""){
            Utils.navigationBar(view, theme, App.instance.mainActivity)
            see_all_refresh.setOnRefreshListener(tagKeyRefreshListener)
        }else if(categoryID != -1 && productTag == "") {
            Utils.navigationBar(view, theme, App.instance.mainActivity)
            see_all_refresh.setOnRefreshListener(categoryRefreshListener)
            recyclerView.addOnScrollListener(categoryPaginator)
        }else{
            (view.findViewById<LinearLayout>(R.id.toolbar).findViewById<View>(R.id.back_bt_img) as ImageView).visibility = View.GONE
            (view.findViewById<LinearLayout>(R.id.toolbar).findViewById<View>(R.id.title) as TextView).text = theme

            // Tag search is the fallback. Instead of calling Utils.navigationBar it hides the back
            // button and shows theme as the title, then wires its own listener and paginator.
            see_all_refresh.setOnRefreshListener(tagRefreshListener)
            recyclerView.addOnScrollListener(tagPaginator)
        }

        return view
    }

    // Starts the first load with the refresh indicator shown
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Simply call the onRefreshListener you setup
        view.findViewById<SwipeRefreshCustom>(R.id.card_list_refresh).post( object : Runnable {
            override fun run() {

                val swipeRefreshLayout: SwipeRefreshCustom = view.findViewById(R.id.card_list_refresh)

                // Posted so it runs once the view is attached. Setting isRefreshing by hand does
                // not call the listener, and calling onRefresh does not show the spinner, so both
                // are done; the chosen listener stops the spinner when its reply comes back or
                // when it finds the device offline.
                swipeRefreshLayout.isRefreshing = true

                // Same precedence as in onCreateView, so the listener fired here is the one wired
                // to the swipe.
                if (theme == "image360") {
                    image360RefreshListener.onRefresh()
                } else if(tagKey != ""){
                    tagKeyRefreshListener.onRefresh()
                }else if(categoryID != -1 && productTag == "") {
                    categoryRefreshListener.onRefresh()
                }else {
                    tagRefreshListener.onRefresh()
                }
            }
        })
    }

    /**
     * Decides for the paginators whether the list has been scrolled to its last row.
     */
    internal fun timeToGetMoreData() : Boolean{
        // Without this, an empty list would count as scrolled to the end.
        // findLastCompletelyVisibleItemPosition gives -1 (no position) and itemCount - 1 is also
        // -1, so a paginator would fire before the first load.
        if(recyclerView.adapter!!.itemCount == 0)
            return false
        else {
            // True only when the last row is fully on screen; e.g. with 200 rows, position 199
            // must be completely visible.
            return (((recyclerView.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()) == (recyclerView.adapter!!.itemCount - 1))
        }
    }
}
