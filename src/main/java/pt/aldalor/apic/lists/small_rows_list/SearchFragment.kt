/*
 * Shows a product search screen that pages results from the backend into one shared list.
 * Submitting the search bar, or tapping the search button, stores the text in productQuery and
 * starts the refresh listener. That listener resets page to 0 and replaces the list with the first
 * batch. Scrolling until the last row is fully visible makes the paginator ask for the next page
 * with the same query, and appends the rows it gets back. The nested adapter draws each product as
 * a row and opens its detail screen on tap.
 */
package pt.aldalor.apic.lists.small_rows_list

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic._libraries.SwipeRefreshCustom
import pt.aldalor.backend.database.tables.Product

class SearchFragment : Fragment() {

    /**
     * The adapter reads this very list, so every clear or addAll here, followed by
     * notifyDataSetChanged, is what the screen shows.
     */
    internal val productList = ArrayList<Product>()
    private lateinit var recyclerView: RecyclerView
    internal lateinit var searchAdapter: SearchFragmentAdapter
    internal lateinit var see_all_refresh: SwipeRefreshCustom
    /**
     * Page size sent with every search request, as the count of rows per page.
     */
    internal val records = 200
    /**
     * Zero-based page index: a refresh sets it to 0, and each scroll load raises it before asking,
     * so the first scroll load requests page 1.
     */
    internal var page = 0
    /**
     * True while a page asked for by a scroll is on its way, so further scrolls ask for no other.
     */
    private var loadingPage = false
    /**
     * Both listeners read this when they fire, so scroll loads keep paging the last submitted
     * query rather than whatever is typed now.
     */
    internal var productQuery: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = layoutInflater.inflate(R.layout.search, null)
        val backButton = view.findViewById<LinearLayout>(R.id.toolbar)!!.findViewById<ImageView>(R.id.back_bt_img)
        backButton.visibility = View.GONE
        val back_bt_title = view.findViewById<LinearLayout>(R.id.toolbar)!!.findViewById<TextView>(R.id.title)
        back_bt_title.text = resources.getString(R.string.search)
        val layoutManager1 = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val layoutManager2 = LinearLayoutManager(context)

        // The adapter is handed productList itself, not a copy, which is why later changes to
        // productList reach the rows.
        searchAdapter = SearchFragmentAdapter(productList)

        recyclerView = view.findViewById<View>(R.id.search_list) as RecyclerView
        see_all_refresh = view.findViewById<View>(R.id.search_list_refresh) as SwipeRefreshCustom
        see_all_refresh.setOnRefreshListener(searchRefreshListener)

        recyclerView.addOnScrollListener(searchPaginatorListener)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = searchAdapter
        recyclerView.layoutManager = layoutManager2
        recyclerView.isNestedScrollingEnabled = false
        // This second assignment replaces layoutManager2, so the vertical manager is the one
        // timeToGetMoreData casts to LinearLayoutManager.
        recyclerView.layoutManager = layoutManager1
        recyclerView.addItemDecoration(CardViewUtils.Companion.TopDownCardList())
        see_all_refresh.setMyScrollableView(recyclerView)

        view.findViewById<ImageView>(R.id.search_btn).setOnClickListener {
            val inputMethodManager= activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            // An empty query skips the load, so the current results stay on screen.
            productQuery = view.findViewById<SearchView>(R.id.search_bar).query.toString()
            if (!productQuery.isNullOrEmpty()) {
                // Setting isRefreshing only shows the spinner, so onRefresh is also called
                // directly to start the actual search.
                see_all_refresh.post {
                    see_all_refresh.isRefreshing = true
                    searchRefreshListener.onRefresh()
                }
            }
        }
        view.findViewById<SearchView>(R.id.search_bar).setIconifiedByDefault(false)
        view.findViewById<SearchView>(R.id.search_bar).requestFocus()
        view.findViewById<SearchView>(R.id.search_bar).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                val inputMethodManager= activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
                // A null query becomes an empty string, which the check below treats as nothing to
                // search.
                productQuery = query ?: ""
                if (productQuery.isNotEmpty()) {
                    see_all_refresh.post {
                        see_all_refresh.isRefreshing = true
                        searchRefreshListener.onRefresh()
                    }
                }
                // Returning true marks the submit as handled by this listener.
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Typing alone starts no search; only a submit or the button does.
                return true
            }
        })
        return view
    }

    val searchRefreshListener: SwipeRefreshLayout.OnRefreshListener = object : SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            Log.d("Refresh", "Going to refresh")
            // When offline, no request is made; a toast is shown and the spinner is stopped.
            if (Utils.isOnline(activity!!)) {
                // Resetting the page makes a new search start from the first batch.
                page = 0
                App.instance.backOffice.searchProducts(object : pt.aldalor.backend.services.Listener<Any> {
                    override fun onResponse(response: Any?) {
                        // A String response is taken as a failure and shown as an error toast. The
                        // isAdded checks skip every view and resource access once the fragment is
                        // detached.
                        if (!(response is String) && isAdded) {
                            see_all_refresh.isRefreshing = false
                            productList.clear()
                            // Unlike a scroll load, a refresh replaces the rows instead of
                            // appending them.
                            productList.addAll(response as ArrayList<Product>)
                            searchAdapter.notifyDataSetChanged()
                        } else if (isAdded) {
                            see_all_refresh.isRefreshing = false
                            Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }, productQuery, page, records)
            } else {
                Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                see_all_refresh.isRefreshing = false
            }
        }
    }

    val searchPaginatorListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // This runs on every scroll event, so the check below is what limits loading to the
            // moment the end of the list is reached, one page at a time.
            if (!loadingPage && timeToGetMoreData()) {
                // Set before the request, so scroll events that arrive while it is pending start
                // no second load.
                loadingPage = true
                page++
                App.instance.backOffice.searchProducts(object : pt.aldalor.backend.services.Listener<Any> {
                    override fun onResponse(response: Any?) {
                        // Cleared on every response, failed or not and attached or not, so later
                        // scrolls can load again.
                        loadingPage = false
                        if (!(response is String) && isAdded) {
                            see_all_refresh.isRefreshing = false
                            // New rows go after the existing ones, extending the list the refresh
                            // began.
                            productList.addAll(response as ArrayList<Product>)
                            searchAdapter.notifyDataSetChanged()
                        } else if (isAdded) {
                            // This toast uses the app's main activity as its context, not the
                            // fragment's own activity.
                            Toast.makeText(App.instance.mainActivity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }, productQuery, page, records)
            }
        }
    }

    /**
     * True only when the list is not empty and the last completely visible position is the last
     * index. For example, with 200 rows, position 199 gives true and 198 gives false. An empty
     * result therefore never triggers paging.
     */
    internal fun timeToGetMoreData(): Boolean {
        var return_val = false
        if (recyclerView.adapter!!.itemCount != 0) {
            val lastVisibleItemPosition = (recyclerView.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
            if (lastVisibleItemPosition == recyclerView.adapter!!.itemCount - 1) {
                return_val = true
            }
        }
        return return_val
    }

    /**
     * Binds products to rows built from the search_item layout; myDataset starts out as the
     * fragment's productList.
     */
    class SearchFragmentAdapter(private var myDataset: List<Product>) : RecyclerView.Adapter<SearchFragmentAdapter.MyViewHolder>() {

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder.
        class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            val search_item_title = view.findViewById<View>(R.id.search_item_title) as TextView
            val search_item_img = view.findViewById<View>(R.id.search_item_img) as ImageView
            val search_item_price = view.findViewById<View>(R.id.search_item_price) as TextView
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): SearchFragmentAdapter.MyViewHolder {
            // create a new view
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.search_item, parent, false) as LinearLayout
            return MyViewHolder(itemView)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            holder.search_item_img.visibility = View.VISIBLE
            val productItem = myDataset[position]
            var url = ""
            // The url stays an empty string when the product has no images, and otherwise is the
            // first image's url.
            if (myDataset[position].images != null && myDataset[position].images.size > 0) {
                url = myDataset[position].images[0].url
            }
            // The placeholder is shown while the image loads, and ALL stores fetched images in
            // Glide's disk cache.
            Glide.with(holder.search_item_img.context)
                .load(url)
                .apply(RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.image_not_found))
                .into(holder.search_item_img)

            // set data
            holder.search_item_title.text = myDataset[position].name
            // Builds the label by plain concatenation, so a price of 2.5 shows as "2.5€/un".
            holder.search_item_price.text = "" + myDataset[position].price + "\u20ac/un"
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // position is captured when the row is bound, and the click reads the product
                    // at that index in myDataset when tapped.
                    Utils.startDetailFragment(App.instance.mainActivity, myDataset[position], myDataset[position].productCategory.title)
                }
            })
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount(): Int {
            return myDataset.size
        }

        /**
         * Swaps in a copy of newList, which cuts the adapter off from the fragment's productList.
         * It does not notify, so the caller must refresh the view.
         */
        fun updateList(newList: List<Product>) {
            val newUpdate = ArrayList<Product>()
            newUpdate.addAll(newList)
            myDataset = newUpdate
        }
    }
}
