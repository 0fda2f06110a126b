/*
 * Shows up to five horizontal product rows, each filled with the products that carry one tag key,
 * and picks the five tag keys and row titles from the "themeID" argument. onCreateView reads the
 * arguments, inflates the layout, sets up the five RecyclerViews with their adapters, and hooks
 * the swipe-to-refresh listener. onViewCreated then starts one refresh at once. Each refresh
 * fetches products from the back office, sorts them into the five shared lists in place, trims
 * each list, and shows or hides each row. The adapters hold the same list objects that the refresh
 * edits, so the lists must be changed in place and never replaced.
 */
package pt.aldalor.apic.lists.small_rows_list

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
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
import pt.aldalor.apic.lists.EssencialAdapter
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Product
import pt.aldalor.backend.services.Listener

class CategoryListFragment : Fragment() {
    /**
     * Root view inflated in onCreateView; showView, hideView, the refresh listener and setUpLists
     * all look up children through it, so none of them may run before onCreateView has returned a
     * view.
     */
    private lateinit var v: View

    /**
     * Tag keys compared against each product tag's key during a refresh; row N collects the
     * products whose tags include tagKeyCategoryN, and the same key is passed to the filtered list
     * opened by that row's "see more" link.
     */
    private lateinit var tagKeyCategory1: String
    private lateinit var tagKeyCategory2: String
    private lateinit var tagKeyCategory3: String
    private lateinit var tagKeyCategory4: String
    private lateinit var tagKeyCategory5: String

    /**
     * Row titles shown above each list and passed as the title of the filtered list; like the tag
     * keys, they are assigned only when themeID is "MENU" or "PRATOSDODIA".
     */
    private lateinit var label1: String
    private lateinit var label2: String
    private lateinit var label3: String
    private lateinit var label4: String
    private lateinit var label5: String

    private lateinit var theme: String
    /**
     * Copied from the "themeID" argument and only used to choose which set of tag keys and labels
     * to assign.
     */
    private var themeID = ""

    private var subcategory: String? = null
    /**
     * Sent with the product request and with every "see more" navigation; it defaults to 0 when
     * the argument is missing.
     */
    private var categoryID: Int = 0

    private var firstTime = true
    private var items: ArrayList<InfoItem>? = null


    //Some adapters for listing items. One by specific category
    private var category1: MutableList<Product> = mutableListOf()
    /**
     * Each adapter is built at construction time around the list object in the field above it. A
     * refresh clears and refills that same object and then calls notifyDataSetChanged; assigning a
     * new list to categoryN would leave the adapter showing the old one.
     */
    private val category1ViewAdapter: RecyclerView.Adapter<*> = EssencialAdapter(category1)

    private var category2: MutableList<Product> = mutableListOf()
    private val category2ViewAdapter: RecyclerView.Adapter<*> = EssencialAdapter(category2)

    private var category3: MutableList<Product> = mutableListOf()
    private val category3ViewAdapter: RecyclerView.Adapter<*> = EssencialAdapter(category3)

    private var category4: MutableList<Product> = mutableListOf()
    private val category4ViewAdapter: RecyclerView.Adapter<*> = EssencialAdapter(category4)

    private var category5: MutableList<Product> = mutableListOf()
    private val category5ViewAdapter: RecyclerView.Adapter<*> = EssencialAdapter(category5)

    /**
     * Assigned in onCreateView and given to every list in setUpLists, but each list replaces it
     * with its own horizontal manager straight afterwards.
     */
    private lateinit var viewManager: RecyclerView.LayoutManager

    /**
     * Only theme and subcategory are kept across recreation; the product lists are not saved and
     * are rebuilt by the refresh that onViewCreated starts.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("THEME", theme)
        outState.putString("SUBCATEGORY", subcategory)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a parent there is no view to show, so no view is inflated, lists are not set up
        // and no refresh listener is attached.
        if (container == null) {
            return null
        }

        // arguments!! means this fragment must be created with an arguments bundle; the missing
        // keys fall back to "", "" and 0.
        theme = arguments!!.getString("theme", "")
        themeID = arguments!!.getString("themeID", "")
        categoryID = arguments!!.getInt("categoryID", 0)

        v = inflater.inflate(R.layout.categorycardlist, container, false)

        // Only these two values of themeID assign the lateinit tag keys and labels; with any other
        // value they stay unassigned.
        if(themeID == "MENU"){
            tagKeyCategory1 = "PARACOMECAR"
            tagKeyCategory2 = "CARNES"
            tagKeyCategory3 = "PANELA"
            tagKeyCategory4 = "PARAFINALIZAR"
            tagKeyCategory5 = "SANDES"
            label1 = "Para começar"
            label2 =  "Carnes"
            label3 = "Panela"
            label4 = "Para finalizar"
            label5 = "Sandes"
        }else{
            if(themeID == "PRATOSDODIA"){
                tagKeyCategory1 = "4F"
                tagKeyCategory2 = "5F"
                tagKeyCategory3 = "6F"
                tagKeyCategory4 = "SABADO"
                tagKeyCategory5 = "DOMINGO"
                label1 = "4ª Feira"
                label2 = "5ª Feira"
                label3 = "6ª Feira"
                label4 = "Sábado"
                label5 = "Domingo"
            }
        }

        // Runs after the arguments are read, so on recreation the saved theme replaces the one
        // from the arguments.
        if (savedInstanceState != null) {   //Handle screen rotations
            theme = savedInstanceState.getString("THEME")!!
            subcategory = savedInstanceState.getString("SUBCATEGORY")
        }

        // Underscores in the theme become spaces in the navigation bar title, for example "A_B" is
        // shown as "A B".
        Utils.navigationBar(v, theme.replace("_", " "), App.instance.mainActivity)

        val toolBar = v.findViewById<View>(R.id.toolbar)
        toolBar.isClickable = true

        // use a linear layout manager
        viewManager = LinearLayoutManager(context)

        // Needs v and viewManager set above, because each list is found in v and first given
        // viewManager.
        setUpLists()

        // Pull-to-refresh reuses the same listener that onViewCreated calls for the first load.
        val refreshLayout = v.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh)
        refreshLayout.setOnRefreshListener(categoryRefreshListener)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //Refresh the page
        val layout = view.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh)
        // post defers the first refresh until the view is attached and has run a layout pass, so
        // the spinner can be shown and the refresh listener finds the swipe layout in v.
        layout.post {
            layout.isRefreshing = true
            categoryRefreshListener.onRefresh()
        }
    }

    /**
     * Shows one row for ids 1 to 5 and any other id falls back to row 1. Each call sets the row
     * title again and replaces the "see more" listener, which opens the filtered list with that
     * row's label, tag key and the current categoryID.
     */
    private fun showView(id: Int){
        val layout: RelativeLayout
        val list: RecyclerView
        when(id){
            1 -> {
                layout = v.findViewById(R.id.category_container1)
                list = v.findViewById(R.id.list_category1)
                v.findViewById<TextView>(R.id.category1).text = label1
                v.findViewById<TextView>(R.id.seeMore_category1).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        Utils.startFilteredListFragment(App.instance.mainActivity, label1, 0, tagKeyCategory1, categoryID)
                    }
                })
            }
            2 -> {
                layout = v.findViewById(R.id.category_container2)
                list = v.findViewById(R.id.list_category2)
                v.findViewById<TextView>(R.id.category2).text = label2
                v.findViewById<TextView>(R.id.seeMore_category2).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        Utils.startFilteredListFragment(App.instance.mainActivity, label2, 0, tagKeyCategory2, categoryID)
                    }
                })
            }
            3 -> {
                layout = v.findViewById(R.id.category_container3)
                list = v.findViewById(R.id.list_category3)
                v.findViewById<TextView>(R.id.category3).text = label3
                v.findViewById<TextView>(R.id.seeMore_category3).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        Utils.startFilteredListFragment(App.instance.mainActivity, label3, 0, tagKeyCategory3, categoryID)
                    }
                })
            }
            4 -> {
                layout = v.findViewById(R.id.category_container4)
                list = v.findViewById(R.id.list_category4)
                v.findViewById<TextView>(R.id.category4).text = label4
                v.findViewById<TextView>(R.id.seeMore_category4).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        Utils.startFilteredListFragment(App.instance.mainActivity, label4, 0, tagKeyCategory4, categoryID)
                    }
                })
            }
            5 -> {
                layout = v.findViewById(R.id.category_container5)
                list = v.findViewById(R.id.list_category5)
                v.findViewById<TextView>(R.id.category5).text = label5
                v.findViewById<TextView>(R.id.seeMore_category5).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        Utils.startFilteredListFragment(App.instance.mainActivity, label5, 0, tagKeyCategory5, categoryID)
                    }
                })
            }
            else -> {
                layout = v.findViewById(R.id.category_container1)
                list = v.findViewById(R.id.list_category1)
                v.findViewById<TextView>(R.id.category1).text = label1
                v.findViewById<TextView>(R.id.seeMore_category1).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        Utils.startFilteredListFragment(App.instance.mainActivity, label1, 0, tagKeyCategory1, categoryID)
                    }
                })
            }
        }
        // The container and the list are both made visible, reversing what hideView sets.
        layout.visibility = View.VISIBLE
        list.visibility = View.VISIBLE
    }

    /**
     * Uses the same id mapping as showView, with unknown ids again mapping to row 1; it only
     * changes visibility and leaves the title and click listener as they were.
     */
    private fun hideView(id: Int){
        val layout: RelativeLayout
        val list: RecyclerView
        when(id){
            1 -> {
                layout = v.findViewById(R.id.category_container1)
                list = v.findViewById(R.id.list_category1)
            }
            2 -> {
                layout = v.findViewById(R.id.category_container2)
                list = v.findViewById(R.id.list_category2)
            }
            3 -> {
                layout = v.findViewById(R.id.category_container3)
                list = v.findViewById(R.id.list_category3)
            }
            4 -> {
                layout = v.findViewById(R.id.category_container4)
                list = v.findViewById(R.id.list_category4)
            }
            5 -> {
                layout = v.findViewById(R.id.category_container5)
                list = v.findViewById(R.id.list_category5)
            }
            else -> {
                layout = v.findViewById(R.id.category_container1)
                list = v.findViewById(R.id.list_category1)
            }
        }
        layout.visibility = View.GONE
        list.visibility = View.GONE
    }

    /**
     * Runs for the first load from onViewCreated and for every swipe. It requires an attached
     * activity because of activity!!, and it needs v because it looks up the swipe layout there.
     */
    val categoryRefreshListener: SwipeRefreshLayout.OnRefreshListener = object : SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            Log.d("Refresh", "Going to refresh")
            val layout = v.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh)
            layout.isRefreshing = true
            // When offline, no request is made; a toast is shown and the spinner is stopped in the
            // else branch below.
            if (Utils.isOnline(activity!!)) {
                App.instance.backOffice.getProductsByCategory(object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        // A String response is treated as a failure; isAdded keeps a late response
                        // from touching lists or views after the fragment has been detached.
                        if (response !is String && isAdded) {
                            category1.clear()
                            category2.clear()
                            category3.clear()
                            category4.clear()
                            category5.clear()

                            (response as ArrayList<Product>).forEach {
                                // A product goes into every row whose tag key it carries, and it
                                // is added once for each matching tag, so a product with two tags
                                // sharing a key appears twice in that row.
                                it.productTags.forEach { productTag ->
                                    if (productTag.key == tagKeyCategory1)
                                        category1.add(it)
                                    if (productTag.key == tagKeyCategory2)
                                        category2.add(it)
                                    if (productTag.key == tagKeyCategory3)
                                        category3.add(it)
                                    if (productTag.key == tagKeyCategory4)
                                        category4.add(it)
                                    if (productTag.key == tagKeyCategory5)
                                        category5.add(it)
                                }
                            }

                            //Sort by order value
                            val tempArrayList = ArrayList<Product>()

                            // Sorting descending and then reversing gives ascending orderValue,
                            // for example values 3, 1, 2 become 3, 2, 1 and then 1, 2, 3. Products
                            // with equal values end up in the reverse of their received order.
                            // take(5) then keeps the five lowest values.
                            category1.sortByDescending { it.orderValue }
                            category1.reverse()
                            // The kept items are copied out first because category1 is cleared on
                            // the next line; tempArrayList is emptied after each row so the next
                            // row starts clean.
                            tempArrayList.addAll(category1.take(5))
                            category1.clear()
                            category1.addAll(tempArrayList)
                            tempArrayList.clear()

                            category2.sortByDescending { it.orderValue }
                            category2.reverse()
                            tempArrayList.addAll(category2.take(5))
                            category2.clear()
                            category2.addAll(tempArrayList)
                            tempArrayList.clear()

                            category3.sortByDescending { it.orderValue }
                            category3.reverse()
                            tempArrayList.addAll(category3.take(5))
                            category3.clear()
                            category3.addAll(tempArrayList)
                            tempArrayList.clear()

                            category4.sortByDescending { it.orderValue }
                            category4.reverse()
                            tempArrayList.addAll(category4.take(5))
                            category4.clear()
                            category4.addAll(tempArrayList)
                            tempArrayList.clear()

                            category5.sortByDescending { it.orderValue }
                            category5.reverse()
                            tempArrayList.addAll(category5.take(5))
                            category5.clear()
                            category5.addAll(tempArrayList)

                            // A row is shown only when it has at least one product; showView also
                            // resets its title and "see more" target.
                            if(category1.isEmpty()){
                                hideView(1)
                            }else{
                                showView(1)
                            }
                            if(category2.isEmpty()){
                                hideView(2)
                            }else{
                                showView(2)
                            }
                            if(category3.isEmpty()){
                                hideView(3)
                            }else{
                                showView(3)
                            }
                            if(category4.isEmpty()){
                                hideView(4)
                            }else{
                                showView(4)
                            }
                            if(category5.isEmpty()){
                                hideView(5)
                            }else{
                                showView(5)
                            }

                            // The adapters hold these same list objects, so notifying them is
                            // enough to redraw the trimmed contents.
                            category1ViewAdapter.notifyDataSetChanged()
                            category2ViewAdapter.notifyDataSetChanged()
                            category3ViewAdapter.notifyDataSetChanged()
                            category4ViewAdapter.notifyDataSetChanged()
                            category5ViewAdapter.notifyDataSetChanged()

                            // The shared empty message appears only when all five rows came back
                            // empty.
                            if (category1.isEmpty() && category2.isEmpty() && category3.isEmpty() && category4.isEmpty() && category5.isEmpty()) {
                                v.findViewById<TextView>(R.id.empty).visibility = View.VISIBLE
                            } else {
                                v.findViewById<TextView>(R.id.empty).visibility = View.GONE
                            }
                        } else if (isAdded) {
                            Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }
                        // The spinner is stopped on success and on failure, and even when the
                        // fragment is no longer added, since v is still held.
                        v.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).isRefreshing = false
                    }
                }, 0, 200, categoryID)
            } else {
                Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                layout.isRefreshing = false
            }
        }
    }

    /**
     * Sets up the five rows the same way: each list gets its fixed adapter, a horizontal
     * LinearLayoutManager of its own, nested scrolling turned off, and a card spacing decoration.
     */
    private fun setUpLists(){
// LINEAR CATEGORY 1
        val category1Manager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        var category1List = v.findViewById<RecyclerView>(R.id.list_category1).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = category1ViewAdapter
            isNestedScrollingEnabled = false
            // This assignment replaces the shared viewManager set a few lines above, so every list
            // ends with its own horizontal manager; a single LayoutManager instance cannot stay
            // attached to more than one RecyclerView.
            layoutManager = category1Manager
            // A new decoration is added each time setUpLists runs, and it runs once for each view
            // created in onCreateView.
            addItemDecoration(CardViewUtils.Companion.LeftRightCardList())
        }

// LINEAR CATEGORY 2
        val category2Manager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        var category2List = v.findViewById<RecyclerView>(R.id.list_category2).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = category2ViewAdapter
            isNestedScrollingEnabled = false
            layoutManager = category2Manager
            addItemDecoration(CardViewUtils.Companion.LeftRightCardList())
        }

// LINEAR CATEGORY 3
        val category3Manager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        var category3List = v.findViewById<RecyclerView>(R.id.list_category3).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = category3ViewAdapter
            isNestedScrollingEnabled = false
            layoutManager = category3Manager
            addItemDecoration(CardViewUtils.Companion.LeftRightCardList())
        }

// LINEAR CATEGORY 4
        val category4Manager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        var category4List = v.findViewById<RecyclerView>(R.id.list_category4).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = category4ViewAdapter
            isNestedScrollingEnabled = false
            layoutManager = category4Manager
            addItemDecoration(CardViewUtils.Companion.LeftRightCardList())
        }

// LINEAR CATEGORY 5
        val category5Manager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        var category5List = v.findViewById<RecyclerView>(R.id.list_category5).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = category5ViewAdapter
            isNestedScrollingEnabled = false
            layoutManager = category5Manager
            addItemDecoration(CardViewUtils.Companion.LeftRightCardList())
        }
    }

}
