/*
 * Shows one theme's items as pages of a ViewPager and refreshes them from the back office when the
 * user swipes down. Creating the view sets the navigation bar title from the "INFO_THEME" argument
 * and starts update() if the device is online. It then always builds the pages from the local
 * database through getInfo(). update() gets a token and may show an update dialog before
 * performUpdates() asks the back office for highlights or for the theme's infos. A null response
 * is treated as success: fragments and infos are emptied and getInfo() builds them again, and the
 * adapter and the page listener read that same fragments list.
 */
package pt.aldalor.apic.lists.small_rows_list

import android.app.Activity
import android.app.ProgressDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.PagerTabStrip
import androidx.viewpager.widget.ViewPager
import java.sql.SQLException
import java.util.TreeMap
import pt.aldalor.apic.App
import pt.aldalor.apic.BuildConfig
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic._libraries.SwipeRefreshCustom
import pt.aldalor.backend.services.Listener

class ViewPagerWithList : Fragment() {
    private lateinit var v: View
    private lateinit var viewPager: ViewPager
    private var hostActivity: Activity? = null
    private lateinit var preferences: SharedPreferences
    private var theme: String? = null
    /**
     * Keys are page titles, and because this is a TreeMap, pages follow the keys' sorted order.
     */
    private lateinit var infos: MutableMap<String, ArrayList<*>>
    /**
     * Holds one ListFragment per page, and its index equals the pager position used by the adapter
     * and the page listener.
     */
    private lateinit var fragments: ArrayList<ListFragment>
    private lateinit var swipeLayout: SwipeRefreshCustom
    private lateinit var pageAdapter: MyPageFragmentAdapter
    private var progressLoad: ProgressDialog? = null
    /**
     * -1 means no page has been scrolled yet; getInfo() uses any other value to put the pager back
     * on that page after a rebuild.
     */
    private var currentPagerPosition: Int = 0

    // Inflate the Main Layout, Instantiate the View Objects and set their listeners
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Throws if the fragment has no arguments; a null theme also fails at the theme!! in the
        // else branch below.
        theme = arguments!!.getString("INFO_THEME")
        v = inflater.inflate(R.layout.lists_viewpager, container, false)

        viewPager = v.findViewById(R.id.viewpager)
        hostActivity = activity
        preferences = App.instance.preferences
        fragments = ArrayList<ListFragment>()
        infos = TreeMap()
        swipeLayout = v.findViewById<SwipeRefreshCustom>(R.id.swipe_container)
        progressLoad = ProgressDialog(hostActivity)
        progressLoad!!.isIndeterminate = true
        progressLoad!!.setCancelable(false)
        // Starts at -1 so the first getInfo() does not call setCurrentItem.
        currentPagerPosition = -1

        when(theme) {
            "Oradores" ->
                Utils.navigationBar(v, resources.getString(R.string.apic_oradores), hostActivity!!)
            "CasosClinicos" ->
                Utils.navigationBar(v, resources.getString(R.string.casosclinicos), hostActivity!!)
            "ScoresRisco" ->
                Utils.navigationBar(v, resources.getString(R.string.scoresderisco), hostActivity!!)
            else ->
                Utils.navigationBar(v, theme!!, hostActivity!!)
        }

        // When offline, only what is already in the database is shown.
        if (Utils.isOnline(hostActivity!!))
            update()

        swipeLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (Utils.isOnline(hostActivity!!))
                    update()
                else {
                    Toast.makeText(hostActivity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    // No request was made, so the spinner is stopped here; otherwise the response
                    // callbacks stop it.
                    swipeLayout.setRefreshing(false)
                }
            }
        })

        // Runs even while update() is pending, so cached items appear at once and the async
        // response rebuilds the pages later.
        try {
            getInfo()
        } catch (e: SQLException) {
            progressLoad?.dismiss()
            e.printStackTrace()
        }

        return v
    }

    private fun update() {
        // Request a token; an Int response may trigger the app update dialog before refreshing
        App.instance.backOffice
                .getToken(App.instance.backOffice.currentKID,
                        App.instance.backOffice.currentIssuer,
                        object : Listener<Any> {
                            override fun onResponse(response: Any?) {
                                // The response can arrive after the fragment is detached, when
                                // getString, hostActivity and the views are no longer usable, so
                                // it is ignored then.
                                if (isAdded) {
                                    if (response != null && response is Int) {
                                        // A false result means no dialog was shown and the refresh
                                        // goes on; a true result stops the spinner and leaves
                                        // performUpdates() to the dialog's callback.
                                        if (!Utils.showUpdateDialog(response, hostActivity!!, { _, _ ->
                                                    performUpdates()
                                                }, v.findViewById(R.id.update_available))) {
                                            performUpdates()
                                        } else {
                                            swipeLayout.setRefreshing(false)
                                        }
                                    } else {
                                        performUpdates()
                                    }
                                }
                            }
                        })
    }

    fun performUpdates() {
        // Highlights are matched against the localised label and use their own endpoint; any other
        // theme is sent by name to getInfos.
        if (theme == getString(R.string.highlights_label)) {
            App.instance.backOffice
                    .getHighlights(object : Listener<Any> {
                        override fun onResponse(response: Any?) {
                            if (isAdded) {
                                swipeLayout.setRefreshing(false)
                                if (response == null) {
                                    // getInfo() appends to fragments and puts into infos, so
                                    // without this clearing each refresh would add duplicate
                                    // pages.
                                    fragments.clear()
                                    infos.clear()
                                    // Tells the current adapter its list is empty before getInfo()
                                    // replaces it with a new one.
                                    if (::pageAdapter.isInitialized) pageAdapter.notifyDataSetChanged()
                                    try {
                                        getInfo()
                                    } catch (e: Exception) {
                                        progressLoad?.dismiss()
                                        e.printStackTrace()
                                    }
                                } else {
                                    Toast.makeText(hostActivity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }, null, 0, 100)
        } else {
            App.instance.backOffice
                    .getInfos(object : Listener<Any> {
                        override fun onResponse(response: Any?) {
                            if (isAdded) {
                                swipeLayout.setRefreshing(false)
                                if (response == null) {
                                    fragments.clear()
                                    infos.clear()
                                    if (::pageAdapter.isInitialized) pageAdapter.notifyDataSetChanged()
                                    try {
                                        getInfo()
                                    } catch (e: Exception) {
                                        progressLoad?.dismiss()
                                        e.printStackTrace()
                                    }
                                } else {
                                    Toast.makeText(hostActivity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }, theme!!, 0, 100)
        }
    }

    // Load the theme's items from the database and build the pager pages from them
    @Throws(SQLException::class)
    private fun getInfo() {
        progressLoad?.show()
        progressLoad?.setContentView(R.layout.wait)

        val list: List<*>
        // The theme at index 0 of THEMES_ARRAY_NOT_PARSED is sorted by "createdOn" with the false
        // flag; other categories are sorted by "orderValue" with true.
        if (theme == BuildConfig.THEMES_ARRAY_NOT_PARSED[0]) {
            list = App.instance.database
                    .getInfoItemsFiltered(App.instance.backOffice.currentIssuer,
                            "category", theme, -1, "createdOn", false)
        } else if (theme == getString(R.string.highlights_label)) {
            list = App.instance.database.getHighlights(-1)
        } else {
            list = App.instance.database
                    .getInfoItemsFiltered(App.instance.backOffice.currentIssuer,
                            "category", theme, -1, "orderValue", true)
        }

        val key = getString(R.string.info_sem_subcategoria)
        // Every item goes under this single key, so infos holds one entry and getInfo() builds one
        // page.
        infos.put(key, list as ArrayList<*>)
        for (keyItem in infos.keys) {
            // Creates one page per key in TreeMap order, with the key passed on as the page's
            // subcategory title.
            fragments.add(ListFragment.newInstance(infos[keyItem], theme!!, keyItem))
        }
        // no subcategories: show a single empty page
        if (infos.keys.size == 0) {
            fragments.add(ListFragment.newInstance(ArrayList<Any>(), theme!!))
        }

        // A new adapter is made on every rebuild, on the child fragment manager because the pages
        // live inside this fragment.
        pageAdapter = MyPageFragmentAdapter(childFragmentManager)
        viewPager.setAdapter(pageAdapter)

        // The pager is the same on every rebuild, so the listener of the last one goes first.
        viewPager.clearOnPageChangeListeners()
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // A page's listView exists only after its view is created, so the swipe layout
                // gets a page's list only when it is present.
                if (fragments != null && fragments.size > 0 && fragments[position] != null && fragments[position].view != null && fragments[position].listView != null) {
                    swipeLayout.setMyScrollableView(fragments[position].listView)
                }

                // Saves the position so the next rebuild returns to the same page; for example,
                // scrolling to page 2 and refreshing calls setCurrentItem(2).
                currentPagerPosition = position
            }

            override fun onPageSelected(position: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {
                // Swipe refresh is turned off while the pager is being dragged or is settling, so
                // a horizontal swipe does not start a refresh.
                swipeLayout.setEnabled(state == ViewPager.SCROLL_STATE_IDLE)
            }
        })

        // the strip
        val pagerTabStrip = v!!.findViewById<PagerTabStrip>(R.id.pagertabstrip)
        // With one page, for example the single subcategory key, the tab strip is hidden.
        if (fragments!!.size <= 1) {
            pagerTabStrip.visibility = View.GONE
        } else {
            pagerTabStrip.visibility = View.VISIBLE
        }

        // The dialog is dismissed only while showing, because getInfo() can run after the dialog
        // was dismissed in an error path.
        progressLoad?.let {
            if(it.isShowing)
                it.dismiss()
        }

        if (currentPagerPosition != -1) {
            viewPager.setCurrentItem(currentPagerPosition)
        }
    }

    // Adapter to control the several Fragments contained in the ViewPager
    inner class MyPageFragmentAdapter(fm: FragmentManager) :
            FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            // Returns the stored instance, so each page keeps the list given to it in getInfo().
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // The title is the subcategory key the page was created with.
            return if (fragments.size > 0) {
                fragments[position].subcategory
            } else {
                ""
            }
        }
    }
}
