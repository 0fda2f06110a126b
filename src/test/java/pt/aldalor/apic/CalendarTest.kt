/*
 * Robolectric tests that drive an event's programme screens and its device-calendar button from
 * the main screen's carousel onward. Each test enters the first event through enter, opens a
 * screen, and waits for the back-office answers with afterSync before it reads any views. Before a
 * pull, a test edits the server's JSON with session so the refresh has new data to show. rows lays
 * the list out at a fixed size so the views can be read, and pull runs the refresh listener
 * directly. DeviceCalendar answers the calendar authority from an in-memory SQLite database, so
 * the tests can read the events the app writes.
 */
package pt.aldalor.apic

import android.Manifest.permission.READ_CALENDAR
import android.Manifest.permission.WRITE_CALENDAR
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.database.sqlite.SQLiteDatabase
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.provider.CalendarContract
import android.provider.Settings
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.apic.calendar.Calendar
import pt.aldalor.apic.calendar.CalendarDayList
import pt.aldalor.apic.calendar.CalendarDetailFragment
import pt.aldalor.apic.calendar.CalendarLocalList
import pt.aldalor.apic.calendar.CalendarMain
import pt.aldalor.backend.services.awaitAnswer
import pt.aldalor.backend.services.idleUntil

class CalendarTest : AppTest() {
    /**
     * Holds every activity that enter opened, so stopBannerTimers can reach them after the test;
     * nothing is removed from it.
     */
    private val opened = ArrayList<FragmentActivity>()

    /** Banner timers outlive a test (its activities are never destroyed) and would write to the next test's database. */
    @After
    fun stopBannerTimers() = opened.forEach { (it as? MainActivity)?.stopBanners(); (it as? ChildEventMainActivity)?.stopBanners() }

    /** Job 19: a tab per day of the event's sessions, rows with hour (once per run), title, room, colour; pull to refresh. */
    @Test
    fun programmeShowsATabPerDayWithItsSessions() {
        // Card 0 is the first card in the carousel.
        val event = enter(launch(), 0)
        // programme() also waits for the sync, so the tabs below already reflect the back office's
        // sessions.
        val programme = programme(event)
        val tabs = programme.requireView().findViewById<TabLayout>(R.id.tab_layout)
        // Each tab title is a day in dd/MM form, one tab per distinct session day, in order.
        assertEquals(listOf("15/04", "16/04"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        // The pager starts on the first day's tab here; programmeOpensOnTodaysTab covers the case
        // of a session dated today.
        assertEquals(0, programme.requireView().findViewById<ViewPager>(R.id.viewpager).currentItem)
        // page() finds the child Calendar fragment whose date matches the tab title.
        val list = page(programme, "15/04").listView
        // The third row's hour is empty because an hour is printed only once for a run of sessions
        // that start at the same time.
        assertEquals(listOf(
            listOf("09:00", "Sessão de abertura", "AUDITORIO", "#FFAA00"),
            listOf("09:30", "Síndromes coronárias agudas", "AUDITORIO", "#3366CC"),
            listOf("", "Curso de imagem", "SALAA", "#33AA66"),
            listOf("11:30", "Casos clínicos", "SALAB", "#AA3366")), rows(list))
        // A row view reused for a session whose hour repeats shows no hour.
        val reused = list.adapter.getView(2, list.getChildAt(1), list)
        assertEquals("", reused.findViewById<TextView>(R.id.day).text.toString())

        // session() returns the live JSON object in the server state, so this new title is what
        // the server sends on the next request.
        session(505).addProperty("title", "Intervenção estrutural percutânea")
        val swipe = programme.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_container_calendar)
        // pull sets isRefreshing and calls the listener, the same as a swipe gesture.
        pull(swipe)
        // Two rounds of answers: the refresh's own calls and the calls that their answers queue.
        afterSync()
        // Session 505 is the first row of the second day; the page is looked up again after the
        // refresh.
        assertEquals("Intervenção estrutural percutânea", rows(page(programme, "16/04").listView)[0][1])

        val connectivity = event.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the app treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        pull(swipe)
        assertEquals(event.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        // pull set isRefreshing to true, so false here shows that the offline branch stopped the
        // spinner itself.
        assertEquals(false, swipe.isRefreshing)
    }

    /** Job 19 rules: the programme opens on today's tab when the event has sessions today, but on a SelectedDay when given; a pull keeps the tab. */
    @Test
    fun programmeOpensOnTodaysTab() {
        // This uses the same dd/MM/yyyy form as the sessions' startDate, in the JVM's default
        // zone.
        val today = SimpleDateFormat("dd/MM/yyyy").format(Date())
        // Moving session 507 to today gives the event a session on the current day.
        session(507).addProperty("startDate", today)
        val event = enter(launch(), 0)
        val programme = programme(event)
        val pager = programme.requireView().findViewById<ViewPager>(R.id.viewpager)
        // The tab title is the first five characters of the date, so "dd/MM/yyyy" becomes "dd/MM".
        assertEquals(today.substring(0, 5), pager.adapter!!.getPageTitle(pager.currentItem))
        // Today's tab comes after the two other session days, so it sits at index 2.
        assertEquals(2, pager.currentItem)
        // Moving to the first tab without animation, then refreshing, checks that a refresh does
        // not jump back to today.
        pager.setCurrentItem(0, false)
        pull(programme.requireView().findViewById(R.id.swipe_container_calendar))
        afterSync()
        assertEquals(0, pager.currentItem)

        // Offline, so that only the first load places the pager.
        shadowOf(event.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // SelectedDay picks the tab to open on instead of today's; INFO_THEME is the programme
        // theme's argument.
        val chosen = CalendarMain().apply { arguments = Bundle().apply { putString("INFO_THEME", "Programa"); putString("SelectedDay", "16/04") } }
        event.performTransaction(chosen)
        idleUntil { chosen.isResumed }
        // Index 1 is the tab of the second day, "16/04".
        assertEquals(1, chosen.requireView().findViewById<ViewPager>(R.id.viewpager).currentItem)
    }

    /** Job 20: a session's detail: title, room, day and hours, slider, and the report bar from the back office. */
    @Test
    fun sessionDetailShowsTheSessionAndItsReport() {
        val zone = TimeZone.getDefault()
        // Fixing the default zone makes the hours shown by the detail predictable; the finally
        // block puts the old zone back so later tests are not affected.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Lisbon"))
        try {
            val event = enter(launch(), 0)
            val list = page(programme(event), "15/04").listView
            // rows() is called only for its layout pass, so that getChildAt(0) has a view to
            // click.
            rows(list)
            list.performItemClick(list.getChildAt(0), 0, 0)
            val detail = shown<CalendarDetailFragment>(event)
            // The detail asks the back office for its report figures, which arrive after this
            // wait.
            afterSync()
            val v = detail.requireView()
            fun text(id: Int) = v.findViewById<TextView>(id).text.toString()
            assertEquals("Sessão de abertura", text(R.id.title_main))
            assertEquals("AUDITORIO", text(R.id.location))
            // The format is day/month/year, then the start hour, then the end hour, joined by " -
            // ".
            assertEquals("15/04/2019 - 09:00 - 09:30", text(R.id.date))
            assertEquals(View.VISIBLE, v.findViewById<View>(R.id.image_slider_parent).visibility)
            // Likes, comments, then rating; the rating prints with one decimal place and a comma.
            assertEquals(listOf("1", "1", "4,0"), listOf(text(R.id.likes), text(R.id.comments), text(R.id.rating)))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /** Job 21: the row's calendar icon adds the session to the device calendar, and a second tap removes it. */
    @Test
    fun calendarIconAddsAndRemovesTheSession() {
        // Registers DeviceCalendar under CalendarContract.AUTHORITY and returns its instance, so
        // the test can query its database directly.
        val calendar = Robolectric.setupContentProvider(DeviceCalendar::class.java, CalendarContract.AUTHORITY)
        // With both permissions already granted, the tap writes at once instead of asking for
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CALENDAR, WRITE_CALENDAR)
        val event = enter(launch(), 0)
        val list = page(programme(event), "15/04").listView
        val added = icon(list, 0)
        added.performClick()
        assertEquals(event.getString(R.string.created_calendar_event), ShadowToast.getTextOfLatestToast())
        // createdFromResId shows which drawable resource the icon was set to; calendar_act marks a
        // session that is in the calendar.
        assertEquals(R.drawable.calendar_act, shadowOf(added.drawable).createdFromResId)
        // The five columns come out as strings, and the cursor's row count is added as a sixth
        // value.
        calendar.db.rawQuery("SELECT title, eventLocation, dtstart, dtend, calendar_id FROM Events", null).use {
            it.moveToFirst()
            // The end minus the start is 1,800,000 ms, which is 30 minutes, matching 09:00 to
            // 09:30; calendar_id 7 is the only calendar row, the primary one.
            assertEquals(listOf("Sessão de abertura", "AUDITORIO", "1555315200000", "1555317000000", "7", "1"),
                (0..4).map(it::getString) + it.count.toString())
        }
        // A row view reused for a session not in the calendar shows the plain icon.
        val reused = list.adapter.getView(1, list.getChildAt(0), list).findViewById<ImageView>(R.id.addToGoogleCalendar)
        assertEquals(R.drawable.calendar, shadowOf(reused.drawable).createdFromResId)

        // Back leaves the programme; opening it again shows that the added state is kept rather
        // than held only in the old views.
        event.onBackPressed()
        val icon = icon(page(programme(event), "15/04").listView, 0)
        assertEquals(R.drawable.calendar_act, shadowOf(icon.drawable).createdFromResId)
        // The second tap deletes the event; DeviceCalendar.delete removes the row whose _id is the
        // last path segment of the URI.
        icon.performClick()
        assertEquals(event.getString(R.string.deleted_calendar_event), ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.calendar, shadowOf(icon.drawable).createdFromResId)
        assertEquals(0L, android.database.DatabaseUtils.queryNumEntries(calendar.db, "Events"))
    }

    /** Job 21 rules: a refused permission says so and opens the app's settings; an event deleted elsewhere resets the id. */
    @Test
    fun calendarIconPermissionAndLostEvent() {
        // Calendar permissions are not granted here, so the tap makes the activity request them.
        Robolectric.setupContentProvider(DeviceCalendar::class.java, CalendarContract.AUTHORITY)
        val event = enter(launch(), 0)
        icon(page(programme(event), "15/04").listView, 0).performClick()
        val asked = shadowOf(event).lastRequestedPermission
        // Every permission in the request is answered with PERMISSION_DENIED.
        event.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PERMISSION_DENIED })
        assertEquals(event.getString(R.string.storage_permission), ShadowToast.getTextOfLatestToast())
        // After a refusal the app opens its own page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(event).nextStartedActivity.action)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CALENDAR, WRITE_CALENDAR)
        val dao = App.instance.database.calendarDao
        // 999 matches no row in the provider's empty Events table, so the session now points at an
        // event that no longer exists.
        dao.update(dao.queryForId(501).apply { calendarEventId = 999 })
        event.onBackPressed()
        // When the programme opens again it does not find that event, so the row shows the plain
        // icon.
        assertEquals(R.drawable.calendar, shadowOf(icon(page(programme(event), "15/04").listView, 0).drawable).createdFromResId)
        // The lost id is written back to the database as 0.
        assertEquals(0, dao.queryForId(501).calendarEventId)
    }

    /** Job 22: the event bar's programme by fixed day and room, down to a session's detail with the back office's figures. */
    @Test
    fun programmeByDayAndRoom() {
        // An event of another year than 2019: the day's query and its refresh take the year of its sessions.
        (501..507).forEach { session(it).run { addProperty("startDate", get("startDate").asString.replace("2019", "2020")) } }
        val event = enter(launch(), 0)
        // The event bar's calendar button leads to the list of days, then the rooms, then the
        // sessions.
        event.findViewById<View>(R.id.line1_bt_calendar).performClick()
        // button0 is the first day button, and on the next screen, the first room.
        shown<CalendarDayList>(event).requireView().findViewById<View>(R.id.button0).performClick()
        val rooms = shown<CalendarLocalList>(event).requireView()
        assertEquals("15 ABRIL", rooms.findViewById<TextView>(R.id.title).text.toString())
        rooms.findViewById<View>(R.id.button0).performClick()
        val list = shown<Calendar>(event).listView
        // Only the sessions of that day and room are listed.
        assertEquals(listOf("Sessão de abertura", "Síndromes coronárias agudas"), rows(list).map { it[1] })
        pull(shown<Calendar>(event).requireView().findViewById(R.id.swipe_container))
        afterSync()
        // After a refresh the list is the same, so the refresh keeps the year of the sessions
        // instead of returning nothing.
        assertEquals(listOf("Sessão de abertura", "Síndromes coronárias agudas"), rows(list).map { it[1] })
        list.performItemClick(list.getChildAt(0), 0, 0)
        val detail = shown<CalendarDetailFragment>(event)
        afterSync()
        val v = detail.requireView()
        assertEquals("Sessão de abertura", v.findViewById<TextView>(R.id.title_main).text.toString())
        assertEquals(listOf("1", "1", "4,0"), listOf(R.id.likes, R.id.comments, R.id.rating).map { v.findViewById<TextView>(it).text.toString() })
    }

    /**
     * Finds the issuer whose iss is "congress-2019" and, in its calendar array, the session with
     * this id; either first() throws if nothing matches.
     */
    private fun session(id: Int) = server.state.issuers.first { it["iss"].asString == "congress-2019" }
        .getAsJsonArray("calendar").map { it.asJsonObject }.first { it["id"].asInt == id }

    /** Waits for the back office calls queued so far and for the ones their answers queue. */
    private fun afterSync() = repeat(2) { awaitAnswer { App.instance.backOffice.getToken(it) } }

    /**
     * reified lets the `is T` checks work at run time; the last matching fragment is returned, so
     * a newer one wins over an older one of the same type on the back stack.
     */
    private inline fun <reified T : Fragment> shown(activity: FragmentActivity): T {
        idleUntil { activity.supportFragmentManager.fragments.any { it is T && it.isResumed } }
        return activity.supportFragmentManager.fragments.last { it is T } as T
    }

    /** ChildEventMainActivity's programme button, once the programme has updated itself. */
    private fun programme(event: ChildEventMainActivity): CalendarMain {
        event.findViewById<View>(R.id.line1_bt1).performClick()
        val programme = shown<CalendarMain>(event)
        afterSync()
        // Runs what is still queued on the main looper before the caller reads the pages.
        shadowOf(getMainLooper()).idle()
        return programme
    }

    /**
     * first() throws if no page of the programme has that date.
     */
    private fun page(programme: CalendarMain, day: String) =
        programme.childFragmentManager.fragments.filterIsInstance<Calendar>().first { it.date == day }

    /** Each row's hour, title, room and colour. */
    private fun rows(list: ListView): List<List<String>> {
        // An exact 1080x1920 layout makes the ListView create its row views; only the rows that
        // fit in that height become children, so rows further down are not returned.
        list.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(1920, EXACTLY)); list.layout(0, 0, 1080, 1920)
        // The background must be a ColorDrawable; masking with 0xFFFFFF drops the alpha, so
        // 0xFFFFAA00 prints as "#FFAA00".
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            listOf(R.id.day, R.id.title, R.id.subtitle).map { row.findViewById<TextView>(it).text.toString() } +
                String.format("#%06X", (row.background as ColorDrawable).color and 0xFFFFFF)
        }
    }

    private fun icon(list: ListView, row: Int): ImageView {
        // Lays the list out first so that the row's child view exists.
        rows(list)
        return list.getChildAt(row).findViewById(R.id.addToGoogleCalendar)
    }

    private fun pull(swipe: SwipeRefreshLayout) {
        // SwipeRefreshLayout keeps its listener in a private field named mListener; reflection
        // reads it so the refresh can be triggered without a touch gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        // The spinner is set first, as a real swipe would do, so the code under test is the one
        // that has to turn it off.
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** The carousel card opens the event; its interstitial closes itself or by its button. */
    private fun enter(main: MainActivity, card: Int): ChildEventMainActivity {
        val carousel = main.findViewById<RecyclerView>(R.id.recycler_view_child_events)
        // measure(0, 0) is an UNSPECIFIED spec, and layout() then creates the card views.
        carousel.measure(0, 0); carousel.layout(0, 0, 1080, 1920)
        carousel.getChildAt(card).findViewById<View>(R.id.child_event_image).performClick()
        // Counting the dialogs already shown lets the next steps look only at dialogs opened by
        // this tap.
        val shown = ShadowDialog.getShownDialogs().size
        val loading = next(main, ChildEventLoadingScreen::class.java)
        // The loading screen either starts the event at once or shows an interstitial dialog
        // first.
        idleUntil { shadowOf(loading).peekNextStartedActivity() != null || ShadowDialog.getShownDialogs().size > shown }
        // If the interstitial has a visible close button it is tapped; in either case the clock
        // then moves in one-second steps until the loading screen starts the event, which covers
        // an interstitial that closes on a timer.
        ShadowDialog.getShownDialogs().drop(shown).lastOrNull()?.findViewById<View>(R.id.closeFullScreenBanner)?.let {
            if (it.visibility == View.VISIBLE) it.performClick()
            while (shadowOf(loading).peekNextStartedActivity() == null) shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        // The main activity and the event are both recorded, so their banner timers can be stopped
        // after the test.
        return next(loading, ChildEventMainActivity::class.java).also { opened += listOf(main, it) }
    }
}

/** The device's calendar provider: one primary Google calendar (id 7), its events, and the instance search. */
class DeviceCalendar : ContentProvider() {
    /**
     * create(null) opens an in-memory database; the columns use CalendarContract's names and have
     * no declared types.
     */
    val db: SQLiteDatabase = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE Calendars(_id INTEGER PRIMARY KEY, account_name, calendar_displayName, ownerAccount, isPrimary, account_type)")
        execSQL("INSERT INTO Calendars VALUES(7, 'ana@gmail.com', 'Ana', 'ana@gmail.com', 1, 'com.google')")
        execSQL("CREATE TABLE Events(_id INTEGER PRIMARY KEY, calendar_id, title, description, eventLocation, dtstart, dtend, eventTimezone)")
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    /**
     * Updates change nothing and report 0 rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    /**
     * Every insert goes to Events, whatever the URI, and the new row id is added to the URI; if
     * the insert fails, SQLiteDatabase.insert returns -1 and that id is added instead.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("Events", null, values))
    /**
     * The selection and its arguments are ignored; only the id in the last path segment picks the
     * row to delete.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = db.delete("Events", "_id = ?", arrayOf(uri.lastPathSegment))

    /**
     * A URI whose first path segment is "calendars" reads the Calendars table with the caller's
     * projection and selection; every other URI is treated as an instance search.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        if (uri.pathSegments[0] == "calendars") db.query("Calendars", projection, selection, args, null, null, null)
        else uri.pathSegments.let { // instances/search/<begin>/<end>/<text>
            // Segments 2, 3 and 4 are begin, end and search text; an event matches if its title
            // contains the text and it overlaps the window; binding makes the arguments text, and
            // "0 + ?" turns them into numbers so the comparison is numeric.
            db.rawQuery("SELECT _id, dtstart AS begin, dtend AS end, _id AS event_id FROM Events WHERE title LIKE ? AND dtstart < 0 + ? AND dtend > 0 + ?",
                arrayOf("%" + it[4] + "%", it[3], it[2]))
        }
}
