/*
 * Shows the main screen, a horizontal, page-snapping list of child events drawn from the shared
 * LoadingScreen.childEvents list, with pull-to-refresh that refetches events from the back office.
 * The view, layout manager, RecyclerView and adapter live in file-level variables, so each new
 * MainMenu overwrites the previous one's. onViewCreated builds the layout manager and the adapter
 * first, then setChildEvents attaches them, and then the refresh listener is installed. Refreshes
 * are throttled by lastRefreshTime and TIME_INTERVAL. Entry and exit are reported to App Center
 * Analytics, and the companion object holds the address, order and subtotal state.
 */
package pt.aldalor.apic.main_menu

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.microsoft.appcenter.analytics.Analytics
import pt.aldalor.apic.App
import pt.aldalor.apic.BuildConfig
import pt.aldalor.apic.LoadingScreen
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic._libraries.SwipeRefreshCustom
import pt.aldalor.apic.lists.ChildEventAdapter
import pt.aldalor.apic.lists.small_rows_list.CardViewUtils
import pt.aldalor.apic.lists.small_rows_list.RecyclerViewDotIndicatorDecoration
import pt.aldalor.backend.database.tables.Addresses
import pt.aldalor.backend.database.tables.ChildEvent
import pt.aldalor.backend.database.tables.Product
import pt.aldalor.backend.services.Listener

//Generic
internal lateinit var v: View

// Time of the last refresh, in milliseconds
internal var lastRefreshTime = 0L

//RecyclerView
internal lateinit var viewManager: RecyclerView.LayoutManager

/**
 * Assigned in setChildEvents; reading it before onViewCreated throws.
 */
internal lateinit var recyclerView: RecyclerView

/**
 * Minimum milliseconds between refreshes, compared strictly with lastRefreshTime: after a refresh
 * at 10000, a pull at 15000 is skipped (difference 5000) and one at 15001 proceeds.
 */
internal const val TIME_INTERVAL = 5000

/**
 * Kept at file level so the refresh listener can call notifyDataSetChanged on the same adapter the
 * list shows.
 */
internal lateinit var viewAdapterChildEvent: RecyclerView.Adapter<*>

const val MAX_ELEMENTS: Long = 5

const val SUBTITLE = "Subtitle"

const val NEWS_LINK = "Video Link"

/**
 * Themes are picked by index from the BuildConfig arrays, so THEMES_ARRAY_NOT_PARSED needs at
 * least one entry and CHILD_EVENT_THEMES_ARRAY_NOT_PARSED at least three, or initialising this
 * file fails.
 */
val EVENTO_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val ORADORES_THEME = BuildConfig.CHILD_EVENT_THEMES_ARRAY_NOT_PARSED[2]
val INFO_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val GALERIA_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val CONVITE_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val APRESENTACOES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val COMUNICACOES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val POSTERES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val PATROCINADORES_THEME = BuildConfig.CHILD_EVENT_THEMES_ARRAY_NOT_PARSED[0]
val NEWS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]

class MainMenu : Fragment() {

    /**
     * Read when the fragment is constructed, so App.instance must already exist.
     */
    val preferences = App.instance.preferences


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        v = inflater.inflate(R.layout.main_menu, container, false)
        // Paired with the "Exit" event sent from onDestroyView.
        Analytics.trackEvent(Utils.AnalyticsAppCenter.MainScreen.name, Utils.getAnalyticsMap("Enter"))

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setChildEvents first assigns this vertical manager and then replaces it with a
        // horizontal one, so the list ends up horizontal.
        viewManager = LinearLayoutManager(context)
        // The adapter wraps the shared list itself, so a refresh refills that list in place
        // instead of building a new adapter.
        viewAdapterChildEvent = ChildEventAdapter(LoadingScreen.childEvents)
        // Must run after the adapter exists, because it attaches viewAdapterChildEvent.
        setChildEvents(view)
        val pullToRefresh = view.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh)

        val onRefreshListener = object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {


                if (System.currentTimeMillis() - lastRefreshTime > TIME_INTERVAL) {

                    Log.d("Refresh", "Going to refresh")

                    // When offline, lastRefreshTime is left unchanged, so the user can retry at
                    // once.
                    if (Utils.isOnline(activity!!)) {

                        // The time is stamped before the request is sent, so even a failed
                        // response blocks further pulls for TIME_INTERVAL.
                        lastRefreshTime = System.currentTimeMillis()
                        val listener = object : Listener<Any> {
                            override fun onResponse(response: Any?) {

                                // The spinner stops whatever the response turns out to be.
                                view.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).isRefreshing = false

                                // A response that is not a list, or is an empty list, keeps the
                                // old events on screen and only shows an error toast.
                                if (response !is List<*> || response.isEmpty()) {
                                    Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                                    return
                                }

                                // The shared list, which the adapter holds, is refilled before the
                                // adapter is asked to redraw.
                                LoadingScreen.childEvents.clear()
                                LoadingScreen.childEvents.addAll(response as List<ChildEvent>)
                                viewAdapterChildEvent.notifyDataSetChanged()
                            }
                        }

                        // The call is asynchronous, and the result arrives later through the
                        // listener above.
                        App.instance.backOffice.getChildEvents(listener)

                    } else {
                        Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                        view.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).isRefreshing = false
                    }
                } else {
                    Log.d("Refresh", "NOT going to refresh")
                    // Pulls that come too soon only stop the spinner.
                    view.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).isRefreshing = false

                }
            }
        }

        pullToRefresh.setOnRefreshListener(onRefreshListener)

        refresh()
    }

    override fun onDestroyView() {

        Analytics.trackEvent(Utils.AnalyticsAppCenter.MainScreen.name, Utils.getAnalyticsMap("Exit"))
        super.onDestroyView()
    }

    fun refresh() {
    }

    private fun setChildEvents(view: View) {

        var horizontalLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        val recyclerViewChildEvents = view.findViewById<RecyclerView>(R.id.recycler_view_child_events)

        recyclerViewChildEvents.apply {

            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapterChildEvent
        }

        recyclerView = recyclerViewChildEvents
        // setChildTitle runs on every scroll state change, for example when a fling starts and
        // when it settles.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                setChildTitle(recyclerView, view)
            }
        })

        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = horizontalLayoutManager

        recyclerView.addItemDecoration(CardViewUtils.Companion.LeftRightCardList())
        val normalDotHeight = resources.getDimensionPixelSize(R.dimen.dot_radius)
        val selectedDotHeight = resources.getDimensionPixelSize(R.dimen.dot_height)

        val activeColor = resources.getColor(R.color.red_apic)
        val inactiveColor = resources.getColor(R.color.red_apic_dot)

        // The inactive colour is passed before the active one, and the second size is four times
        // the dot radius.
        recyclerView.addItemDecoration(RecyclerViewDotIndicatorDecoration(normalDotHeight, normalDotHeight * 4, selectedDotHeight, inactiveColor, activeColor))
        val snapHelperChildEvent = PagerSnapHelper()
        // The PagerSnapHelper makes each fling settle on a single card, so the list behaves like
        // pages.
        snapHelperChildEvent.attachToRecyclerView(recyclerView)
    }

    private fun setChildTitle(recyclerView: RecyclerView, view: View){

        // The cast holds because setChildEvents installs a LinearLayoutManager.
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager

        // This is -1 when no item is fully visible, for example while a card is still sliding
        // between two positions.
        val firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition()

    }

    /**
     * These values are shared by every MainMenu instance and outlive any single view: the selected
     * addresses, the ordered products paired with an Int, and a running subtotal that starts at
     * 0F.
     */
    companion object {

        var addressList: Addresses? = null

        val orderList: MutableList<Pair<Int, Product>> = ArrayList()

        var subtotalPrice = 0F
    }
}
