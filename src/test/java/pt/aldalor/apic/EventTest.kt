/*
 * Robolectric tests of what happens around an event: entering it, its bar's buttons, the back key
 * at both roots, and a failed sync that is retried. Each test starts from launch(), enters an
 * event by carousel index with enterEvent, and checks the back-office state, the stored
 * preferences or the fragment in main_container. The retry test holds a write transaction open so
 * that the answers arriving after the failure cannot be stored until try_again has been tapped.
 */
package pt.aldalor.apic

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.apic.calendar.CalendarMain
import pt.aldalor.apic.lists.DetailedList
import pt.aldalor.apic.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.apic.main_menu.ChildEventMainMenu
import pt.aldalor.apic.social_feed.PreSocialFeed
import pt.aldalor.apic.user_profile.UserProfile
import pt.aldalor.backend.services.awaitAnswer
import pt.aldalor.backend.services.idleUntil
import java.time.Duration

class EventTest : AppTest() {

    /**
     * The fragment currently in main_container, which is the event's visible screen.
     */
    private fun top(event: ChildEventMainActivity): Fragment? = event.supportFragmentManager.findFragmentById(R.id.main_container)

    /** Job 6: entering an event fetches its token, content, programme, links and background. */
    @Test
    fun enteringAnEventSyncsIt() {
        val event = enterEvent(launch(), 0)
        // The server has issued a token for the congress's issuer.
        assertTrue(server.state.tokens.values.any { it["iss"].asString == "congress-2019" })
        val db = App.instance.database
        assertEquals(2, db.getInfoItemsFiltered("congress-2019", "category", "Oradores", -1, "orderValue", true).size)
        assertEquals(7, App.instance.preferences.getInt("CalendarUpdates", 0))
        // The live link is stored under a key that ends with the issuer's iss.
        assertEquals(server.url + "files/live.html", App.instance.preferences.getString("PARAMS_LIVELINK_congress-2019", ""))
        assertEquals(server.url + "files/bg-congress-portrait.png", ChildEventLoadingScreen.child_background_url)
        assertTrue(top(event) is ChildEventMainMenu)
    }

    /** Job 7: each button of the event's bar opens its screen; the toolbar's back returns to the event's home. */
    @Test
    fun eachEventButtonOpensItsScreen() {
        val event = enterEvent(launch(), 0)
        // Each of these buttons opens a WebviewSimple on the named page from the server's files.
        val pages = mapOf(R.id.line1_bt2 to "inscricoes.html", R.id.line1_bt3 to "live.html", R.id.line1_bt15 to "site.html")
        for ((id, page) in pages) {
            val web = tapOpens(event, id, WebviewSimple::class.java)
            assertEquals(server.url + "files/" + page, shadowOf(web.requireView().findViewById<WebView>(R.id.webview)).lastLoadedUrl)
            web.requireView().findViewById<View>(R.id.back_bt).performClick()
            assertTrue(top(event) is ChildEventMainMenu)
        }
        val lists = mapOf(R.id.line1_bt4 to DetailedList::class.java, R.id.line1_bt5 to ViewPagerWithList::class.java,
            R.id.line1_bt9 to DetailedList::class.java, R.id.line1_bt10 to ViewPagerWithList::class.java,
            R.id.line1_bt12 to ViewPagerWithList::class.java, R.id.line1_bt14 to DetailedList::class.java)
        // mapOf keeps insertion order, so the themes come out in the same order as the buttons
        // listed above.
        val themes = lists.map { (id, type) ->
            tapOpens(event, id, type).also { it.requireView().findViewById<View>(R.id.back_bt).performClick() }.requireArguments().getString("INFO_THEME")
        }
        assertEquals(listOf("Patrocinadores", "Oradores", "ComissaoOrganizadora", "ScoresRisco", "CasosClinicos", "Documentos"), themes)
        // These screens are left with the system back key instead of the toolbar's back button.
        val screens = mapOf(R.id.line1_bt1 to CalendarMain::class.java, R.id.line1_bt6 to PreSocialFeed::class.java,
            R.id.line1_bt7 to UserProfile::class.java, R.id.line1_bt11 to Sugestions::class.java)
        for ((id, type) in screens) {
            tapOpens(event, id, type)
            event.onBackPressed()
            assertTrue(top(event) is ChildEventMainMenu)
        }
    }

    /** A button whose source is empty is hidden: the course has no live link. */
    @Test
    fun aButtonWithoutItsDataIsHidden() {
        val event = enterEvent(launch(), 1)
        // The course has no live link, so its live button is GONE, while the registration button
        // stays visible.
        assertEquals(View.GONE, event.findViewById<View>(R.id.line1_bt3).visibility)
        assertEquals(View.VISIBLE, event.findViewById<View>(R.id.line1_bt2).visibility)
    }

    /** At either root the first back asks to press again and the second leaves; leaving the event returns to the main issuer. */
    @Test
    fun backTwiceLeavesARoot() {
        val main = launch()
        val event = enterEvent(main, 0)
        event.onBackPressed()
        assertEquals(event.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(event.isFinishing)
        event.onBackPressed()
        assertTrue(event.isFinishing)
        // Pausing and resuming the main activity is what a return to it looks like, and on resume
        // it selects the main issuer again.
        getInstrumentation().callActivityOnPause(main)
        getInstrumentation().callActivityOnResume(main)
        assertEquals("association", App.instance.backOffice.currentIssuer)
        // Clearing the toast history means the next check sees a new toast, not the event's
        // identical one.
        ShadowToast.reset()
        main.onBackPressed()
        assertEquals(main.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    /** On a language change without Wi-Fi the sync is asked for; when it fails, try_again (tapped while answers of the failed pass are due) syncs again, counts to 100% and enters. */
    @Test
    fun aFailedSyncOnALanguageChangeCanBeTriedAgain() {
        val main = launch()
        // This flag makes entering an event run the language-change sync.
        App.instance.preferences.edit().putBoolean("ChangingLanguage", true).apply()
        val congress = server.state.issuers.first { it["iss"].asString == "congress-2019" }
        val publicity = congress.remove("publicity")
        // Swapping the publicity object for a plain string makes this event's download fail.
        congress.addProperty("publicity", "none")
        // The answers after the failed one wait to store them until try_again is tapped
        val db = App.instance.database.writableDatabase
        // While this thread holds the transaction, writes from other threads wait on the database
        // lock.
        db.beginTransaction()
        val carousel = main.findViewById<RecyclerView>(R.id.recycler_view_child_events)
        carousel.measure(0, 0); carousel.layout(0, 0, 1080, 1920)
        carousel.getChildAt(0).findViewById<View>(R.id.child_event_image).performClick()
        val loading = next(main, ChildEventLoadingScreen::class.java)
        // Waits for a showing dialog that is not the previous one, then checks its message.
        fun shown(message: Int, before: AlertDialog? = null): AlertDialog {
            idleUntil { ShadowAlertDialog.getLatestDialog().let { it !== before && it?.isShowing == true } }
            val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
            assertEquals(main.getString(message), shadowOf(dialog).message)
            return dialog
        }
        val wifi = shown(R.string.wifi_is_recommended)
        // The positive button continues without Wi-Fi.
        wifi.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val failed = shown(R.string.failed_to_download, wifi)
        // The original publicity is restored so that the retry can succeed.
        congress.add("publicity", publicity)
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Ending the transaction releases the lock, so the answers that were held back can be
        // stored.
        db.endTransaction()
        // Each check moves the clock one second until the loading screen starts
        // ChildEventMainActivity.
        idleUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            shadowOf(loading).peekNextStartedActivity()?.component?.className == ChildEventMainActivity::class.java.name
        }
        awaitAnswer { App.instance.backOffice.getChildEvents(it) } // after every answer still due
        assertEquals("100%", loading.findViewById<TextView>(R.id.downloading_progress).text.toString())
    }
}
