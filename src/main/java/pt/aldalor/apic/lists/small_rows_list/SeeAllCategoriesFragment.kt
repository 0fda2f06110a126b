/*
 * Shows every product category in a grid, loaded from the back office in pages of `records`
 * entries, with swipe-to-refresh and scroll-driven loading of further pages. It also shows a
 * horizontal strip of highlighted categories. `onCreateView` builds the adapter over `items` and
 * wires the refresh and scroll listeners. `onViewCreated` then starts the first refresh and the
 * highlights request. The two listeners share `items`, `page` and the refresh spinner: a refresh
 * resets `page` and replaces the list, and pagination advances `page` and appends to it.
 */
package pt.aldalor.apic.lists.small_rows_list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import android.util.Log

import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic._libraries.SwipeRefreshCustom
import pt.aldalor.apic.lists.CategoryListAdapter
import pt.aldalor.apic.lists.MoodAdapter
import pt.aldalor.backend.database.tables.Product
import pt.aldalor.backend.database.tables.ProductCategory
import pt.aldalor.backend.services.Listener

class SeeAllCategoriesFragment : Fragment() {

    /**
     * This is the same list object that `CategoryListAdapter` reads from. It is changed in place
     * and followed by `notifyDataSetChanged`, so the grid keeps seeing it.
     */
    private lateinit var items: ArrayList<ProductCategory>
    private lateinit var see_all_refresh: SwipeRefreshCustom

    private var theme:String? = null
    private var subcategory:String? = null
    private var categoryID: Int = 0
    private var productTag:String? = null
    private var viewManager: RecyclerView.LayoutManager? = null
    private lateinit var viewAdapterEssencial: BaseAdapter

    private lateinit var gridView: GridView
    /**
     * This is the page size sent with every `getProductCategories` call. `page` is the page index:
     * a refresh sets it to 0, and each paging request first moves it to 1, then 2, and so on.
     */
    val records = 200
    var page =  0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without a container no view is built, so the lateinit fields stay unset, and any
        // listener run afterwards would throw.
        if(container == null){
            return null
        }

        // A fresh empty list is made on each view creation, before the adapter is built over it.
        items = arrayListOf()

        val view = inflater.inflate(R.layout.categorylist, container, false)

        if(savedInstanceState != null){
            // Nothing here saves THEME or SUBCATEGORY, so both may be missing and stay null.
            theme = savedInstanceState.getString("THEME")
            subcategory = savedInstanceState.getString("SUBCATEGORY")
        }

        Utils.navigationBar(view, "Categorias", App.instance.mainActivity)
        view.findViewById<View>(R.id.toolbar).isClickable = true


        viewManager = LinearLayoutManager(context)
        viewAdapterEssencial = CategoryListAdapter(dataSource = items, context = App.instance.mainActivity)

        val categoryGrid = view.findViewById<GridView>(R.id.categoryList).also {
            it.adapter = viewAdapterEssencial
        }
        gridView = categoryGrid
        categoryGrid.isNestedScrollingEnabled = false

        see_all_refresh = view.findViewById<SwipeRefreshCustom>(R.id.card_list_refresh)
        see_all_refresh.setMyScrollableView(gridView)
        see_all_refresh.setOnRefreshListener(categoryRefreshListener)

        // `onScroll` is called on every scroll and layout pass, so each call re-checks
        // connectivity and the paging condition.
        categoryGrid.setOnScrollListener(categoryPaginator)

        return view

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Posting waits until the view is laid out. Setting `isRefreshing` from code does not call
        // the refresh listener, so `onRefresh` is invoked by hand.
        view.findViewById<SwipeRefreshCustom>(R.id.card_list_refresh).post(object : Runnable{
            override fun run() {
                view.findViewById<SwipeRefreshCustom>(R.id.card_list_refresh).isRefreshing = true
                categoryRefreshListener.onRefresh()
            }
        })

        // Today's highlights: the categories of today's highlighted products, as mood cards.
        Utils.performHighlightsRequests(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // A String response marks a failed request, and it is ignored here. The fragment
                // must still be attached, because its view is used.
                if (response !is String && isAdded) {
                    // Products that share a category yield one card: products in categories 4, 4
                    // and 7 give two cards.
                    val categories = (response as ArrayList<Product>).map { it.productCategory }.distinctBy { it.id }
                    view.findViewById<RecyclerView>(R.id.highlights_list).apply {
                        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                        adapter = MoodAdapter(categories)
                    }
                    // The highlights section is hidden when no categories came back.
                    view.findViewById<View>(R.id.highlights).visibility = if (categories.isEmpty()) View.GONE else View.VISIBLE
                }
            }
        })
    }

    val categoryRefreshListener = object : SwipeRefreshLayout.OnRefreshListener {
        override  fun onRefresh() {
            Log.d("Refresh", "Going to refresh")
            // `activity!!` throws if this runs while the fragment is detached.
            if (Utils.isOnline(activity!!)) {
                // Refreshing always restarts at the first page, and its result replaces whatever
                // pages were loaded.
                page = 0
                App.instance.backOffice.getProductCategories(object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        // A String response means failure; a success carries an ArrayList of
                        // ProductCategory. A detached fragment has no views or strings to update.
                        if (!isAdded) return
                        if (response is String) {
                            see_all_refresh.isRefreshing = false
                            Toast.makeText(App.instance.mainActivity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        } else {
                            see_all_refresh.isRefreshing = false
                            // The list is cleared first, so after a refresh it holds only the
                            // first page.
                            items.clear()
                            items.addAll(response as ArrayList<ProductCategory>)
                            viewAdapterEssencial.notifyDataSetChanged()
                        }
                    }
                }, page, records)
            } else {
                Toast.makeText(App.instance.mainActivity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                see_all_refresh.isRefreshing = false
            }
        }
    }

    val categoryPaginator = object : AbsListView.OnScrollListener {
        override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            if (Utils.isOnline(activity!!)) {
                // A new page is requested only when `visibleItemCount` exceeds `totalItemCount`.
                // `page` is bumped before the call, so after a refresh the first request asks for
                // page 1.
                if (visibleItemCount > totalItemCount) {
                    page += 1
                    App.instance.backOffice.getProductCategories(object : Listener<Any> {
                        override fun onResponse(response: Any?) {
                            if (!isAdded) return
                            if (response is String) {
                                Toast.makeText(App.instance.mainActivity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                            } else {
                                see_all_refresh.isRefreshing = false
                                // A loaded page is appended without clearing, so earlier pages
                                // stay in the grid.
                                items.addAll(response as ArrayList<ProductCategory>)
                                viewAdapterEssencial.notifyDataSetChanged()
                            }
                        }
                    }, page, records)
                }
            } else {
                Toast.makeText(App.instance.mainActivity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                see_all_refresh.isRefreshing = false
            }
        }

        // Scroll state changes are ignored; only `onScroll` decides when to load.
        override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}
    }

}
