/*
 * Drives the launched app under Robolectric through its media screens: the tweet list, the video
 * buttons of item and session details, the channel's video list, and the points-of-interest list
 * with its augmented-reality view. Some tests edit the fake back office's state (server.state)
 * before launching, so what the app loads holds the change. The helpers top, views and rows wait
 * for a fragment in main_container, force a phone-sized layout on a ListView so its row views
 * exist, and read each row's TextViews, so the assertions compare plain strings. Permissions and
 * the last known location are set on shadows before the screen that reads them is opened.
 */
package pt.aldalor.apic

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.google.gson.JsonParser
import java.time.Duration
import java.util.Timer
import java.util.TimerTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import pt.aldalor.apic._libraries.augmented_reality.ARActivity
import pt.aldalor.apic.calendar.Calendar
import pt.aldalor.apic.calendar.CalendarDetailFragment
import pt.aldalor.apic.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.apic.main_menu.More
import pt.aldalor.apic.map.MapDetailFragment
import pt.aldalor.apic.map.Maps
import pt.aldalor.apic.social_networks.Twitter
import pt.aldalor.apic.social_networks.youtube.Youtube
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.services.idleUntil

/** Jobs 55-57: the Twitter feed, the YouTube videos, the points of interest and augmented reality. */
class MediaTest : AppTest() {

    /**
     * Waits with idleUntil until the fragment in main_container is a T, then returns it; reified T
     * lets the is check work at runtime, and the later cast only fails if the container changes
     * between the wait and the read.
     */
    private inline fun <reified T : Fragment> FragmentActivity.top(): T {
        idleUntil { supportFragmentManager.findFragmentById(R.id.main_container) is T }
        return supportFragmentManager.findFragmentById(R.id.main_container) as T
    }

    /** The list's rows as laid out on a phone's screen. */
    private fun views(list: ListView): List<View> {
        // A ListView makes no child views until it is measured and laid out; 1080 x 1920 EXACTLY
        // gives it a phone screen's room, so childCount is the number of rows on screen, not the
        // adapter's count.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // Children come in on-screen order, so with no scrolling index i is adapter position i.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The texts of each row. */
    private fun rows(list: ListView) = views(list).filterIsInstance<LinearLayout>().map { row ->
        (0 until row.childCount).mapNotNull { (row.getChildAt(it) as? TextView)?.text?.toString() }
    }

    /** Job 55: the top bar's Twitter button lists the tweets of the stored TwitterHashtag search. */
    @Test
    fun twitterShowsTheTweetsOfTheHashtag() {
        val main = launch()
        // The Twitter button is in the main activity's top bar, so the click swaps the Twitter
        // fragment into main_container.
        main.findViewById<View>(R.id.topButton_twitter).performClick()
        val twitter = main.top<Twitter>()
        // The tweets arrive asynchronously, so the rows are read only once the adapter holds both
        // of them.
        idleUntil { twitter.listAdapter?.count == 2 }
        // Each row gives its TextViews' texts in child order: author and handle first, then the
        // tweet.
        assertEquals(listOf(listOf("Associação @associacao", "Começa hoje o #congressoanual!"), listOf("Ana Sousa @anasousa", "Sessão de abertura cheia #congressoanual")),
            rows(twitter.listView))
        // Paused and resumed without a stop: the refresh timer of the first resume is cancelled, it takes no task.
        val timer = Twitter::class.java.getDeclaredField("timer").apply { isAccessible = true }.get(twitter) as Timer
        // STARTED pauses the fragment and RESUMED resumes it, and it never reaches STOPPED;
        // commitNow applies each change at once, so onPause and onResume have both run before the
        // assertion.
        for (state in listOf(Lifecycle.State.STARTED, Lifecycle.State.RESUMED))
            main.supportFragmentManager.beginTransaction().setMaxLifecycle(twitter, state).commitNow()
        // Timer.schedule throws IllegalStateException on a cancelled timer, so this checks the
        // timer read before the pause without waiting for it to fire; the empty task never runs.
        assertThrows(IllegalStateException::class.java) { timer.schedule(object : TimerTask() { override fun run() {} }, 0) }
    }

    /** Job 56 (job 12): an item's video button plays the id after v=; an item with no link shows loud_inactive and plays nothing. */
    @Test
    fun anItemsVideoButtonPlaysItsVideo() {
        // Launching LoadingScreen with these extras opens the detail of info 111 straight away, so
        // the top fragment is that item's detail.
        val main = launch(Intent(App.instance, LoadingScreen::class.java).putExtra("Notification_InfoId", 111).putExtra("Notification_Category", "Campanha"))
        main.top<InfoDetailFragment>().requireView().findViewById<View>(R.id.video_button).performClick()
        // nextStartedActivity takes the latest started intent off the shadow's queue; the id after
        // v= is both the URL's query and the video_id extra.
        val play = shadowOf(main).nextStartedActivity
        assertEquals("https://www.youtube.com/watch?v=abc123", play.dataString)
        assertEquals("abc123", play.getStringExtra("video_id"))

        // Item 102 has no video link; startDetailFragment pushes its detail onto the back stack,
        // so two entries means it is now on top.
        Utils.startDetailFragment(main, App.instance.database.infoDao.queryForId(102), "APIC")
        idleUntil { main.supportFragmentManager.backStackEntryCount == 2 }
        val detail = main.top<InfoDetailFragment>().requireView()
        // createdFromResId names the resource the icon's drawable was loaded from, so this checks
        // for the inactive icon itself, not its pixels.
        assertEquals(R.drawable.loud_inactive, shadowOf(detail.findViewById<ImageView>(R.id.video_button_icon).drawable).createdFromResId)
        detail.findViewById<View>(R.id.video_button).performClick()
        // The first play intent was already taken off the queue, so null means this click started
        // nothing.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    /** Job 56 (job 20): a session's video button plays the whole id of its link, "-" and "_" included. */
    @Test
    fun aSessionsVideoButtonPlaysTheWholeId() {
        // The second calendar entry of the second issuer is edited before launch, so the session
        // the app stores carries this link.
        val session = server.state.issuers[1].getAsJsonArray("calendar")[1].asJsonObject
        // The id runs from after v= up to the &, so the expected URL keeps Ab-c_9 whole, '-' and
        // '_' included, and drops &feature=share.
        session.addProperty("videoLink", "https://www.youtube.com/watch?v=Ab-c_9&feature=share")
        val event = enterEvent(launch())
        event.findViewById<View>(R.id.line1_bt1).performClick()
        // The day lists are Calendar fragments nested as children of the event's fragments, so the
        // wait looks one level down for a day whose list has loaded.
        idleUntil { event.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.any { it is Calendar && it.listAdapter?.isEmpty == false } }
        val day = event.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<Calendar>().first { it.listAdapter?.isEmpty == false }
        // The row is found by session id 502, not by a fixed position, so the day's order of
        // sessions does not matter.
        val position = (0 until day.listAdapter!!.count).first { (day.listAdapter!!.getItem(it) as CalendarItem).id == 502 }
        // performItemClick needs the row's view; views() lays the list out so the view at that
        // index exists.
        day.listView.performItemClick(views(day.listView)[position], position, 0)
        event.top<CalendarDetailFragment>().requireView().findViewById<View>(R.id.video_button).performClick()
        assertEquals("https://www.youtube.com/watch?v=Ab-c_9", shadowOf(event).nextStartedActivity.dataString)
    }

    /** Job 56: More's YouTube lists the channel's videos from the back office, a page at a time, and plays each; no link, a toast. */
    @Test
    fun moreListsTheChannelsVideosAndPlaysThem() {
        val main = launch()
        // performTransaction puts More into main_container; top then waits for it.
        main.performTransaction(More())
        val more = main.top<More>().requireView()
        // The stored channel link is saved and removed, so the first click finds no link and only
        // shows the not-available toast.
        val link = App.instance.preferences.getString("PARAMS_YOUTUBELINK_association", null)
        App.instance.preferences.edit().remove("PARAMS_YOUTUBELINK_association").apply()
        more.findViewById<View>(R.id.youtube_btn).performClick()
        assertEquals(main.getString(R.string.not_available), ShadowToast.getTextOfLatestToast())

        // Putting the same value back lets the second click open the YouTube list.
        App.instance.preferences.edit().putString("PARAMS_YOUTUBELINK_association", link).apply()
        more.findViewById<View>(R.id.youtube_btn).performClick()
        val list = main.top<Youtube>().requireView().findViewById<ListView>(R.id.youtube_list)
        // A lambda, so the titles are read again after each change; views() lays the list out anew
        // each call, and rows with no video_title view are skipped.
        val titles = { views(list).mapNotNull { it.findViewById<TextView>(R.id.video_title)?.text?.toString() } }
        assertEquals(listOf("Congresso Anual 2019: abertura", "Curso de Primavera: apresentação"), titles())
        // Child 2, after the two video rows, is the row that loads the next page; after its click
        // the adapter grows to four: three videos and that row, now GONE.
        list.getChildAt(2).performClick()
        idleUntil { list.adapter.count == 4 }
        assertEquals("Mensagem da direção", titles().last())
        assertEquals(View.GONE, list.getChildAt(3).visibility)
        // Position 2 is now the third video, so its watch URL is started.
        list.performItemClick(null, 2, 2)
        assertEquals("https://www.youtube.com/watch?v=vid-2018-11", shadowOf(main).nextStartedActivity.dataString)
    }

    /**
     * Grants on the application's shadow, so each activity opened afterwards sees these
     * permissions as held.
     */
    private fun grant(vararg permissions: String) = shadowOf(App.instance).grantPermissions(*permissions)

    /** Device next to the congress centre (point 2), 5 km from the association's seat (point 1). */
    private fun locate() {
        // The fix is stamped with the current time so it reads as a fresh last-known location.
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 38.7680; longitude = -9.0945; time = System.currentTimeMillis() }
        // Set as the GPS provider's last known location on the LocationManager shadow, which the
        // list's distances and the AR bearings are worked from.
        shadowOf(App.instance.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
    }

    /** Job 57: the map tab lists the event's points nearest first with their distances; a row and AR open a point's detail. */
    @Test
    fun mapsListsThePointsByDistanceAndArOpensTheirDetail() {
        // Camera is granted as well as both location permissions because the AR screen is opened
        // from this list later.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        locate()
        val main = launch()
        main.findViewById<View>(R.id.line1_bt12).performClick()
        val maps = main.top<Maps>().requireView()
        val list = maps.findViewById<ListView>(R.id.maps_list)
        idleUntil { list.adapter.count == 2 }
        // Nearest first: 11 m sorts before 5,4 km; short distances show whole metres, longer ones
        // kilometres with one decimal and a comma as decimal mark.
        assertEquals(listOf(listOf("Centro de Congressos", "11 m"), listOf("Sede da Associação", "5,4 km")), rows(list))
        // Position 1 is the farther point, so its detail shows the same distance text as its row.
        list.performItemClick(null, 1, 1)
        val detail = main.top<MapDetailFragment>().requireView()
        assertEquals("Sede da Associação", detail.findViewById<TextView>(R.id.point_name).text.toString())
        assertEquals("5,4 km", detail.findViewById<TextView>(R.id.point_distance).text.toString())

        maps.findViewById<View>(R.id.maps_ar).performClick()
        // The intent Maps started is fed to a Robolectric controller so ARActivity is really
        // created with its extras; the finally block tears it down even when an assertion fails.
        val ar = Robolectric.buildActivity(ARActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        try {
            val arList = ar.get().findViewById<ListView>(R.id.ar_list)
            // Each AR row adds the bearing from the device to the point, in whole degrees, after
            // the distance.
            assertEquals(listOf(listOf("Centro de Congressos", "11 m · 0°"), listOf("Sede da Associação", "5,4 km · 231°")), rows(arList))
            arList.performItemClick(null, 0, 0)
            val open = shadowOf(ar.get()).nextStartedActivity
            // The AR row's tap yields an intent for the main activity; it is handed over by
            // calling onNewIntent through reflection.
            ReflectionHelpers.callInstanceMethod<Unit>(main, "onNewIntent", ClassParameter.from(Intent::class.java, open))
            // Three entries: the first detail, the map list's entry and the detail opened from AR
            // for the nearest point.
            idleUntil { main.supportFragmentManager.backStackEntryCount == 3 }
            assertEquals("Centro de Congressos", main.top<MapDetailFragment>().requireView().findViewById<TextView>(R.id.point_name).text.toString())

            // Back from a detail opened from AR starts ARActivity again with REORDER_TO_FRONT,
            // which brings the running AR screen forward rather than making a new one.
            main.onBackPressed()
            val back = shadowOf(main).nextStartedActivity
            assertEquals(ARActivity::class.java.name, back.component!!.className)
            assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            // A second on the main looper lets the pending back-stack pop finish, leaving two
            // entries.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(2, main.supportFragmentManager.backStackEntryCount)
        } finally {
            // Walks the AR controller through pause, stop and destroy, in that order.
            ar.pause().stop().destroy()
        }
    }

    /** Job 57: points without numeric coordinates are left out; without location permission no distances, until it is granted. */
    @Test
    fun pointsNeedCoordinatesAndDistancesNeedTheLocation() {
        // Two points are added before launch: one with empty coordinates and one with a
        // non-numeric latitude; both are stored but neither is listed.
        val points = server.state.issuers[0].getAsJsonArray("interestPoints")
        // JsonParser accepts this lenient JSON, with unquoted keys and single-quoted strings.
        points.add(JsonParser.parseString("{id: 9, name: 'Sem sítio', latitude: '', longitude: ''}"))
        points.add(JsonParser.parseString("{id: 10, name: 'Algures', latitude: 'norte', longitude: '-9.1'}"))
        locate()
        val main = launch()
        main.findViewById<View>(R.id.line1_bt12).performClick()
        val maps = main.top<Maps>()
        val list = maps.requireView().findViewById<ListView>(R.id.maps_list)
        // Point 10 being stored shows the added points were saved; idle then lets the list redraw
        // from the database.
        idleUntil { App.instance.database.interestPointsDao.queryForId(10) != null }
        shadowOf(getMainLooper()).idle()
        // Nothing is granted here, so the distance column is empty and the rows are not sorted by
        // distance: the seat comes first.
        assertEquals(listOf(listOf("Sede da Associação", ""), listOf("Centro de Congressos", "")), rows(list))
        // Only the fine location permission is asked for.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).lastRequestedPermission.requestedPermissions.single())

        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The result goes straight to the Maps fragment with LOCATION_PERMISSIONS as the request
        // code; the list then shows distances and sorts nearest first.
        maps.onRequestPermissionsResult(LOCATION_PERMISSIONS, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(listOf("Centro de Congressos", "11 m"), listOf("Sede da Associação", "5,4 km")), rows(list))
    }
}
