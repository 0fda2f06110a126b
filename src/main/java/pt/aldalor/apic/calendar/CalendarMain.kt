/*
 * Shows the calendar screen as a swipeable pager with one tab per event day, built from calendar
 * events in the local database. onCreateView builds pages from the stored events at once, then, if
 * online, asks the back office for a token and fresh calendar data. A successful fetch clears the
 * shared lists and calls getAgenda again, which rebuilds the pages and a new adapter.
 * currentPagerPosition is shared between the page listener and getAgenda, so a rebuild can return
 * to the page the user was on.
 */
package pt.aldalor.apic.calendar

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TreeMap
import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic._libraries.SwipeRefreshCustom
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.services.Listener

class CalendarMain : Fragment() {
    //calendar
    private var fragments: ArrayList<Calendar>? = null
    /**
     * Day key mapped to that day's events; a TreeMap, so its keys are ordered as strings.
     */
    private var agendas: MutableMap<String, ArrayList<CalendarItem>>? = null
    /**
     * Day keys in the order they were first met in the event list; pages and tab colors follow
     * this order, not the map's.
     */
    private var dates: ArrayList<String>? = null
    private var pageAdapter: MyPageFragmentAdapter? = null
    private val sdf = SimpleDateFormat("dd/MM", Locale.getDefault())

    //others
    private var theme: String? = null
    private var v: View? = null

    /**
     * Minus one means no page has been chosen yet, which lets getAgenda jump to today's page.
     */
    private var currentPagerPosition: Int = 0
    private var activity: Activity? = null

    private var swipeLayout: SwipeRefreshCustom? = null
    private var colorTab = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        v = inflater.inflate(R.layout.calendar_main, container, false)
        activity = getActivity()

        fragments = ArrayList()
        agendas = TreeMap()
        dates = ArrayList()

        // Pull-to-refresh only fetches when online; otherwise it shows a toast and stops the
        // spinner at once, so it does not spin forever.
        swipeLayout = v!!.findViewById<View>(R.id.swipe_container_calendar) as SwipeRefreshCustom
        swipeLayout!!.setOnRefreshListener {
            if (Utils.isOnline(activity!!)) {
                update()
            } else {
                Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                swipeLayout!!.isRefreshing = false
            }
        }

        // Title for the navigation bar: the calendar label, or the INFO_THEME argument whenever
        // arguments exist.
        theme = getString(R.string.calendar_label)
        if (arguments != null) {
            theme = arguments!!.getString("INFO_THEME")
        }

        currentPagerPosition = -1
        // Pages come from local data first, so the screen has content before any network reply.
        getAgenda()
        if (Utils.isOnline(activity!!)) {
            update()
        }

        //set up the navigation bar
        Utils.navigationBar(v!!, theme!!, activity!!)
        return v
    }

    private fun update() {
        // A response that is an Int goes to Utils.showUpdateDialog; when that returns true, the
        // spinner stops and performUpdates runs only from the dialog callback; when it returns
        // false, or the response is null or another type, updates run at once.
        App.instance.getBackOffice().getToken(App.instance.getBackOffice().getCurrentKID(), App.instance.getBackOffice().getCurrentIssuer(), object : Listener<Any> {
            override fun onResponse(response: Any?) {
                //check callback change view
                if (!isAdded) {
                    return
                }

                if (response != null && response is Int) {
                    if (!Utils.showUpdateDialog(response, activity!!, { _: DialogInterface, _: Int ->
                        performUpdates()
                    }, v!!.findViewById<TextView>(R.id.update_available))) {
                        performUpdates()
                    } else {
                        swipeLayout!!.isRefreshing = false
                    }
                } else {
                    performUpdates()
                }

            }
        })
    }

    fun performUpdates() {
        // A null response is treated as success and any non-null one as failure; the numbers 0 and
        // 100 are passed as given.
        App.instance.getBackOffice().getCalendar(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                //check callback change view
                if (isAdded) {
                    swipeLayout!!.isRefreshing = false

                    if (response == null) {
                        // All three lists are emptied before getAgenda, which only appends, so
                        // pages are not duplicated.
                        fragments!!.clear()
                        agendas!!.clear()
                        dates!!.clear()
                        pageAdapter!!.notifyDataSetChanged()
                        try {
                            getAgenda()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }, 0, 100)
    }

    private fun getAgenda() {
        //get calendar events
        val completeCalendarList = App.instance.getDatabase().getCurrentCalendarEvents(App.instance.getBackOffice().getCurrentIssuer(), -1, true)

        //check which days have what events
        for (item in completeCalendarList) {
            // Drops the last five characters of the start date to get the day key, so a
            // 10-character start date keeps its first 5.
            val date = item.getStartDate().substring(0, item.getStartDate().length - 5)
            //the agenda already has this key
            if (agendas!!.containsKey(date)) {
                val ciList = agendas!![date]
                ciList!!.add(item)
                agendas!![date] = ciList
            } else {//create a new key
                val ciList = ArrayList<CalendarItem>()
                ciList.add(item)
                agendas!![date] = ciList
                dates!!.add(date)
            }
        }


        // One page per distinct day, with tab colors alternating by index: pages 0 and 2 get the
        // first color and page 1 the second.
        for (i in agendas!!.keys.indices) {
            colorTab = if (i % 2 == 0) "#e80e8a" else "#2E3092"

            val newCal = Calendar.newInstance(agendas!![dates!![i]]!!, dates!![i], theme, colorTab)
            fragments!!.add(newCal)
        }

        // With no events, a single page with an empty list and no date is shown.
        if (agendas!!.keys.isEmpty()) {
            //no events: add a single empty calendar page
            fragments!!.add(Calendar.newInstance(ArrayList(), null))
        }

        val viewPager = v!!.findViewById<ViewPager>(R.id.viewpager)


        // A new adapter is made on every call; childFragmentManager is used because the pages are
        // nested inside this fragment.
        pageAdapter = MyPageFragmentAdapter(childFragmentManager)
        viewPager.adapter = pageAdapter

        if (arguments != null && arguments!!.containsKey("SelectedDay")) {
            var hasSelected = false
            val date = arguments!!.getString("SelectedDay")

            // The loop does not break, so if several pages share the day, the last one wins.
            for (i in fragments!!.indices) {
                if (fragments!![i].date == date) {
                    viewPager.currentItem = i
                    hasSelected = true
                }
            }

            // When the requested day has no page, the pager area is hidden and the no-content view
            // is shown instead.
            if (!hasSelected) {
                val noAvailable = v!!.findViewById<View>(R.id.no_content_available)
                noAvailable.visibility = View.VISIBLE
                swipeLayout!!.visibility = View.GONE
            }
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, positionOffset: Float, positionOffsetPixels: Int) {
                try {
                    // Points the refresh layout at the visible page's list so it can tell a list
                    // scroll from a pull-to-refresh; any exception here is ignored.
                    if (fragments != null && fragments!!.size > 0 && fragments!![i] != null && fragments!![i].getView() != null && fragments!![i].getListView() != null) {
                        swipeLayout!!.setMyScrollableView(fragments!![i].getListView())
                    }
                    currentPagerPosition = i
                } catch (e: Exception) {
                }

            }

            override fun onPageSelected(i: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Refresh is disabled while the pager is being dragged or settling, so a sideways
                // swipe cannot start a refresh.
                swipeLayout!!.isEnabled = state == ViewPager.SCROLL_STATE_IDLE
            }
        })

        val tabs = v!!.findViewById<TabLayout>(R.id.tab_layout)
        tabs.setupWithViewPager(viewPager)

        var position = 0
        while (position < tabs.tabCount) {
            val ll = tabs.getChildAt(0) as LinearLayout
            val vGrp = ll.getChildAt(position) as LinearLayout
            val vgTab = vGrp.getChildAt(0)
            val par = vgTab.parent as LinearLayout
            position++
        }

        // Runs after layout, when the tab bar's width is known; if it is narrower than the stored
        // SCREEN_WIDTH (1080 by default), the tabs are fixed and fill the width, otherwise they
        // scroll.
        tabs.post {
            if (tabs.width < App.instance.preferences.getInt("SCREEN_WIDTH", 1080)) {
                tabs.tabMode = TabLayout.MODE_FIXED
                tabs.tabGravity = TabLayout.GRAVITY_FILL
            } else {
                tabs.tabMode = TabLayout.MODE_SCROLLABLE
            }
        }


        // Today's page is only the first load's default: a selected day or a page to restore wins.
        if (dates!!.size >= 1 && currentPagerPosition == -1 && !(arguments != null && arguments!!.containsKey("SelectedDay"))) {
            // Today is formatted as day/month, so 5 March gives "05/03"; this only matches day
            // keys written in that same form.
            val todayDate = sdf.format(Date())
            if (dates!!.contains(todayDate)) {
                var i = 0
                val size = dates!!.size
                while (i < size) {
                    if (dates!![i] == todayDate) {
                        viewPager.currentItem = i
                        currentPagerPosition = i
                        break
                    }
                    i++
                }
            }
        }

        // Restores the page last seen in onPageScrolled, so a refresh returns to the page the user
        // was on.
        if (currentPagerPosition != -1) {
            viewPager.currentItem = currentPagerPosition
        }
    }

    inner class MyPageFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            // Reads the shared list live, so count and pages follow whatever getAgenda last built.
            return fragments!![position]
        }

        override fun getCount(): Int {
            return fragments!!.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return if (fragments!!.size > 0)
                // The tab title is the page's day key, and null for the empty page.
                fragments!![position].date
            else
                ""
        }
    }
}
