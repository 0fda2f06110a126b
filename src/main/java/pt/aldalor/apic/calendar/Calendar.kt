/*
 * Shows a list of calendar items for one date in a list fragment, and lets each row be added to or
 * removed from the device calendar. A factory in the companion object hands over the items through
 * setArrayList, which blanks repeated start hours, and onCreateView wraps them in a
 * CalendarItemsAdapter. When a non-empty theme is set, pull-to-refresh runs update, then
 * performUpdates, which reloads the items from the local database and pushes them into both
 * listCalendar and the adapter. Each row's icon is driven by calendarEventId:
 * setCreateEventOnClick checks it against the calendar provider, and addToCalendarClick inserts or
 * deletes the event and stores the new id through calendarDao.
 */
package pt.aldalor.apic.calendar

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.CalendarContract
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.fragment.app.ListFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.sql.SQLException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.TimeZone

import pt.aldalor.apic.App
import pt.aldalor.apic.CALENDAR_PERMISSIONS
import pt.aldalor.apic.ChildEventMainActivity
import pt.aldalor.apic.hostTransaction
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic._libraries.SwipeRefreshCustom
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.services.Listener

/**
 * listCalendar must be non-null before onCreateView runs, because it is dereferenced with !!
 * there. It is set either by a newInstance factory or by the saved bundle, so the fragment is
 * meant to be created through the companion factories.
 */
class Calendar : ListFragment() {

    /**
     * Holds the same item objects that the adapter shows, in the same order, so a clicked position
     * can be mapped back to an item id. performUpdates replaces both together to keep them
     * aligned.
     */
    private var listCalendar: List<CalendarItem>? = null
    /**
     * An empty or null theme selects the plain mode, with the toolbar hidden and refresh disabled.
     * A non-empty theme enables pull-to-refresh and is used as the filter in performUpdates, which
     * is why theme!! is safe there.
     */
    private var theme: String? = null
    var date: String? = null
    private var activity: Activity? = null
    /**
     * Set only by the four-argument factory; otherwise it keeps this default. It is carried across
     * save and restore, so the !! on restore never fails for bundles written by
     * onSaveInstanceState.
     */
    private var cor = "#2E3092"

    /**
     * The saved items already have their repeated hours blanked, so the restore path in
     * onCreateView uses them as they are and does not call setArrayList again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // The cast only works while listCalendar is a java.util.ArrayList of Parcelable items. The
        // keys must match the ones read back in onCreateView.
        outState.putParcelableArrayList("ITEMS", listCalendar as java.util.ArrayList<out Parcelable>)
        outState.putString("THEME", theme)
        outState.putString("DATE", date)
        outState.putString("COR", cor)
        super.onSaveInstanceState(outState)
    }

    /**
     * Mutates the caller's item objects in place. lastHour only moves when a different hour
     * appears, so every item is compared against the first hour of its run. For example, hours
     * 09:00, 09:00, 10:00, 10:00 become 09:00, "", 10:00, "". Lists with zero or one item are left
     * untouched.
     */
    private fun setArrayList(myAgenda: List<CalendarItem>) {
        listCalendar = myAgenda
        // Only the first item of a run with the same start hour keeps its hour
        if (myAgenda.size > 1) {
            var lastHour = listCalendar!![0].startHour
            for (i in 1..listCalendar!!.size - 1) {
                if (listCalendar!![i].startHour == lastHour) {
                    listCalendar!![i].startHour = ""
                } else {
                    lastHour = listCalendar!![i].startHour
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Returns no view when there is no parent container to attach to.
        if (container == null) {
            return null
        }
        v = inflater.inflate(R.layout.listview_default, container, false)
        activity = getActivity()
        if (savedInstanceState != null){
            listCalendar = savedInstanceState.getParcelableArrayList<CalendarItem>("ITEMS")
            theme = savedInstanceState.getString("THEME")
            date = savedInstanceState.getString("DATE")
            cor = savedInstanceState.getString("COR")!!
        }

        // The adapter gets its own mutable copy of the list, holding the same item objects, so
        // that setItems can clear and refill it without touching listCalendar.
        listAdapter = CalendarItemsAdapter(requireActivity(), listCalendar!!.toMutableList())
        if (theme?.isNotEmpty() == true){
            v.findViewById<View>(R.id.date_parent).visibility = View.GONE
            val date = v.findViewById<TextView>(R.id.date)
            date!!.setTypeface(date!!.typeface, Typeface.BOLD)
            // Keeps only the text before the first slash. For example, a date of "25/03" shows
            // "25".
            date!!.setText(this.date!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0])
            val swipeLayout = v.findViewById<SwipeRefreshCustom>(R.id.swipe_container)
            swipeLayout.isEnabled = true
            // Refreshes only when Utils.isOnline reports a connection. Otherwise the spinner is
            // stopped at once, so it does not keep spinning with no request running.
            swipeLayout.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
                if (Utils.isOnline(requireActivity())) {
                    update(swipeLayout)
                } else {
                    Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    swipeLayout.isRefreshing = false
                }
            })
        } else {
            // Plain mode: no toolbar and no pull-to-refresh.
            v.findViewById<View>(R.id.toolbar).visibility = View.GONE
            v.findViewById<View>(R.id.swipe_container).setEnabled(false)
        }
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // swipe_container is enabled only in theme mode, as set in onCreateView, so only then is
        // the list view handed to the custom swipe layout.
        val swipeLayout = this.view?.findViewById<SwipeRefreshCustom>(R.id.swipe_container)
        if (swipeLayout!!.isEnabled) {
            swipeLayout!!.setMyScrollableView(listView)
        }
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        val b = Bundle()
        // The position indexes listCalendar directly. This relies on it matching the adapter's
        // contents, which performUpdates keeps true. The detail fragment receives the item id and
        // the current theme.
        b.putInt("id", listCalendar!![position].id)
        b.putString("theme", theme)
        val detail = CalendarDetailFragment()
        detail.arguments = b
        hostTransaction(this, detail)
    }

    /**
     * Asks the back office for a token first. An Int response is passed to Utils.showUpdateDialog.
     * If that returns false, the reload runs at once. If it returns true, the spinner stops and
     * only the dialog callback given here can start performUpdates. A null or non-Int response
     * goes straight to the reload. isAdded skips all of this once the fragment is detached.
     */
    private fun update(swipeLayout: SwipeRefreshCustom) {
        App.instance.backOffice.getToken(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (isAdded) {
                    if (response != null && response is Int) {
                        if (!Utils.showUpdateDialog(response, activity!!,
                                { _, _ -> performUpdates(swipeLayout) }, v.findViewById(R.id.update_available))) {
                            performUpdates(swipeLayout)
                        } else {
                            swipeLayout.isRefreshing = false
                        }
                    } else {
                        performUpdates(swipeLayout)
                    }
                }
            }
        })
    }

    /**
     * Stops the spinner before checking the outcome, so it stops on success and on error alike. A
     * null response is treated as success and triggers a reload from the local database; anything
     * else shows an error toast.
     */
    fun performUpdates(swipeLayout: SwipeRefreshCustom) {
        App.instance.backOffice.getCalendar(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (isAdded) {
                    swipeLayout.isRefreshing = false
                    if (response == null) {
                        var time: String? = null
                        try {
                            val sdf = SimpleDateFormat("dd/MM/yyyy")
                            // The date holds only day and month, so the year of the event's
                            // sessions is appended before parsing. For example, "25/03" of a 2019
                            // event is parsed as 25/03/2019 and reformatted with dayFormat. If
                            // parsing fails, time stays null and the list comes back empty.
                            val year = App.instance.database.getCurrentCalendarEvents(App.instance.backOffice.currentIssuer, 1, true).firstOrNull()?.startDate?.takeLast(5)
                            val mDate = sdf.parse(date!! + year)
                            time = App.instance.backOffice.dayFormat.format(mDate)
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }

                        // setArrayList runs first so that the blanked hours and the new
                        // listCalendar are in place before the adapter is refilled and redrawn.
                        setArrayList(App.instance.database.getCurrentCalendarEvents(App.instance.backOffice.currentIssuer, theme!!, time))
                        (listAdapter as CalendarItemsAdapter).setItems(listCalendar!!)
                    } else {
                        Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }, 0, 100)
    }

    /**
     * Adapter over its own mutable list. Ids are simply positions, and setItems replaces the
     * contents in place and then notifies the list view.
     */
    inner class CalendarItemsAdapter(private val context: Context, private var listCalendar: MutableList<CalendarItem>) : BaseAdapter() {

        override fun getItem(position: Int): CalendarItem {
            return listCalendar[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }


        override fun getCount(): Int {
            return listCalendar.size
        }

        fun setItems(list: List<CalendarItem>) {
            listCalendar.clear()
            listCalendar.addAll(list)
            notifyDataSetChanged()
        }

        /**
         * Reuses convertView when the list recycles a row, so every field of the row is set again
         * on each call. Otherwise a recycled row would keep another item's hour, colour or icon.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val layoutInflater: LayoutInflater
            if (convertView == null) {
                layoutInflater = context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = layoutInflater.inflate(R.layout.calendar_listview_item, parent, false)
            }

            val startDay = convertView!!.findViewById<View>(R.id.day) as TextView
            val title = convertView!!.findViewById<View>(R.id.title) as TextView
            val location = convertView!!.findViewById<View>(R.id.subtitle) as TextView
            val calendar = convertView!!.findViewById<View>(R.id.addToGoogleCalendar) as ImageView

            val item = listCalendar[position]

            title.text = item.title
            // Items whose hour was blanked by setArrayList show an empty hour. This groups
            // consecutive items that share a start time.
            if (item.startHour != null && item.startHour!!.isNotEmpty()) {
                startDay.text = item.startHour
            } else {
                startDay.text = ""
            }
            location.text = item.location
            location.visibility = View.VISIBLE

            try {
                // item.tag is parsed as a colour string. An unparsable tag
                // (IllegalArgumentException) or a null tag (NullPointerException) falls back to
                // white, and any other exception is rethrown.
                convertView!!.setBackgroundColor(Color.parseColor(item.tag))
            } catch (e: Exception) {
                when(e){
                    is IllegalArgumentException -> {
                        convertView!!.setBackgroundColor(Color.WHITE)
                    }
                    is NullPointerException -> {
                        convertView!!.setBackgroundColor(Color.WHITE)
                    }
                    else -> throw e
                }
            }
            // Resets the icon to the inactive state before setCreateEventOnClick may switch it to
            // the active one. Without this, a recycled row could keep the active icon of a
            // previous item.
            calendar.setImageResource(R.drawable.calendar)
            setCreateEventOnClick(calendar, item)

            return convertView
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // On refusal, a toast is shown and the app's system details screen is opened, where
            // the permission can be granted by hand.
            CALENDAR_PERMISSIONS -> if (!Utils.checkGrantedPermissions(grantResults)) {
                Toast.makeText(getActivity(), getString(R.string.storage_permission), Toast.LENGTH_LONG).show()
                Utils.startInstalledAppDetailsActivity(getActivity())
            }
        }
    }

    /**
     * Converts HTML to plain text. API 24 and later use the legacy mode flag, and older versions
     * use the single-argument overload.
     */
    @Suppress("DEPRECATION")
    fun stripHtml(html: String): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            Html.fromHtml(html).toString()
        }
    }

    /**
     * When the item has a stored event id and calendar permission is granted, it looks for a
     * matching instance in the device calendar. If none is found, the id is reset to 0 and saved,
     * so the next tap creates a new event. Without permission, the stored id is taken at face
     * value and the icon shown as active. The click handler acts only when the permission check
     * passes.
     */
    private fun setCreateEventOnClick(calendar: ImageView, item: CalendarItem) {
        val beginTime = item.beginTimeInMillis
        val endTime = item.endTimeInMillis

        if (item.calendarEventId != 0) {
            if (Utils.checkCalendarPermissions(this)) {
                if (checkIfEventExistsInCalendar(beginTime, endTime, item.title)) {
                    calendar.setImageResource(R.drawable.calendar_act)
                } else {
                    calendar.setImageResource(R.drawable.calendar)
                    item.calendarEventId = 0
                    try {
                        App.instance.database.calendarDao.createOrUpdate(item)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }
                }
            } else {
                calendar.setImageResource(R.drawable.calendar_act)
            }
        }
        calendar.setOnClickListener {
            if (Utils.checkCalendarPermissions(this)) {
                addToCalendarClick(item, calendar)
            }
        }
    }

    /**
     * Toggles the device event. With a stored id, it deletes that event and clears the id only if
     * the provider reports at least one deleted row. Otherwise it inserts a new event and saves
     * the id it gets back. After each change, the item is persisted through calendarDao so the
     * icon state survives a reload.
     */
    private fun addToCalendarClick(item: CalendarItem, calendar: ImageView) {
        val cr = requireActivity().contentResolver
        if (item.calendarEventId != 0) {
            val deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, item.calendarEventId.toLong())
            if (cr.delete(deleteUri, null, null) > 0) {
                item.calendarEventId = 0
                Toast.makeText(getActivity(), getString(R.string.deleted_calendar_event), Toast.LENGTH_SHORT).show()
                calendar.setImageResource(R.drawable.calendar)
                try {
                    App.instance.database.calendarDao.createOrUpdate(item)
                } catch (e: SQLException) {
                    e.printStackTrace()
                }
            }
        } else {
            val values = ContentValues()
            values.put(CalendarContract.Events.DTSTART, item.beginTimeInMillis)
            values.put(CalendarContract.Events.DTEND, item.endTimeInMillis)
            values.put(CalendarContract.Events.TITLE, item.title)
            values.put(CalendarContract.Events.DESCRIPTION, item.description)
            if (item.location != null) {
                values.put(CalendarContract.Events.EVENT_LOCATION, item.location)
            }
            // When no primary Google calendar is found, getPrimaryCalendarId returns 0 and that
            // value is used as the calendar id.
            values.put(CalendarContract.Events.CALENDAR_ID, getPrimaryCalendarId(queryingCalendar()))
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                // The insert happens only when WRITE_CALENDAR is granted. The new event id is the
                // last path segment of the returned URI.
                val uri = cr.insert(CalendarContract.Events.CONTENT_URI, values)
                val eventID = uri!!.lastPathSegment!!.toLong()
                if (eventID != 0L) {
                    item.calendarEventId = eventID.toInt()
                    Toast.makeText(getActivity(), getString(R.string.created_calendar_event), Toast.LENGTH_SHORT).show()
                    calendar.setImageResource(R.drawable.calendar_act)
                    try {
                        App.instance.database.calendarDao.createOrUpdate(item)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Returns the id of the first calendar flagged IS_PRIMARY = "1". Failing that, it returns the
     * id of the first calendar with no primary flag whose account name equals its owner account.
     * If there is no match, or if any exception occurs, including a null cursor hitting !!, the
     * result is 0.
     */
    private fun getPrimaryCalendarId(cur: Cursor?): Long {
        try {
            while (cur!!.moveToNext()) {
                if (cur.getString(IS_PRIMARY_INDEX) != null && cur.getString(IS_PRIMARY_INDEX) == "1") {
                    return cur.getLong(PROJECTION_ID_INDEX)
                } else if (cur.getString(IS_PRIMARY_INDEX) == null &&
                        cur.getString(PROJECTION_ACCOUNT_NAME_INDEX) == cur.getString(PROJECTION_OWNER_ACCOUNT_INDEX)) {
                    return cur.getLong(PROJECTION_ID_INDEX)
                }
            }
            cur.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return 0
    }

    /**
     * Queries calendars whose account type is com.google. The account names are only logged. The
     * projection order must match the index constants in the companion object, which
     * getPrimaryCalendarId reads by position.
     */
    private fun queryingCalendar(): Cursor? {
        val cr = requireActivity().contentResolver
        val uri = CalendarContract.Calendars.CONTENT_URI
        val manager = AccountManager.get(getActivity())
        val accounts = manager.getAccountsByType("com.google")

        val names = arrayOfNulls<String>(accounts.size)
        for (i in names.indices) {
            Log.w("Calendar", "AccountManager : " + accounts[i].name)
            names[i] = accounts[i].name
        }

        val selection = "((account_type = ?))"
        val selectionArgs = arrayOf("com.google")
        val EVENT_PROJECTION = arrayOf(CalendarContract.Calendars._ID, // 0
                CalendarContract.Calendars.ACCOUNT_NAME, // 1
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, // 2
                CalendarContract.Calendars.OWNER_ACCOUNT, // 3
                CalendarContract.Calendars.IS_PRIMARY) // 4

        return cr.query(uri, EVENT_PROJECTION, selection, selectionArgs, null)
    }

    /**
     * Queries event instances that overlap the range from beginTime to endTime, narrowed by the
     * provider's text search for the title. Any row counts as a match.
     */
    private fun checkIfEventExistsInCalendar(beginTime: Long, endTime: Long, title: String): Boolean {
        val INSTANCE_PROJECTION = arrayOf(
                CalendarContract.Instances._ID,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.EVENT_ID)


        val cur = CalendarContract.Instances.query(requireActivity().contentResolver, INSTANCE_PROJECTION, beginTime, endTime, title)

        return cur.count > 0
    }

    /**
     * Each factory routes the list through setArrayList, which blanks repeated hours on the
     * caller's item objects. The two-argument form sets an empty theme, which selects plain mode.
     * Only the four-argument form sets the colour.
     */
    companion object {

        fun newInstance(myAgenda: ArrayList<CalendarItem>, date: String?): Calendar {
            val calendar = Calendar()
            calendar.setArrayList(myAgenda)
            calendar.theme = ""
            calendar.date = date
            return calendar
        }

        fun newInstance(myAgenda: ArrayList<CalendarItem>, date: String?, theme: String?, color: String): Calendar {
            val calendar = Calendar()
            calendar.setArrayList(myAgenda)
            calendar.date = date
            calendar.theme = theme
            calendar.cor = color
            return calendar
        }

        fun newInstance(myAgenda: ArrayList<CalendarItem>, date: String?, theme: String?): Calendar {
            val calendar = Calendar()
            calendar.setArrayList(myAgenda)
            calendar.date = date
            calendar.theme = theme
            return calendar
        }

        // The indices for the projection array in queryingCalendar().
        private const val PROJECTION_ID_INDEX = 0
        private const val PROJECTION_ACCOUNT_NAME_INDEX = 1
        private const val PROJECTION_OWNER_ACCOUNT_INDEX = 3
        private const val IS_PRIMARY_INDEX = 4
    }


    /**
     * The root view inflated in onCreateView. update reads update_available from it, so it must
     * not be used before the view exists.
     */
    private lateinit var v: View
}
