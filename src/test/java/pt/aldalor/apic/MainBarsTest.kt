/*
 * Checks under Robolectric, against the fake back office, that the main menu's bar buttons open
 * the right web page, list, pager or notification history, and that a web page follows its
 * activity's lifecycle. Each screen is opened with tapOpens from AppTest and closed by back, which
 * clicks its back button and asserts MainMenu is in main_container again, so the same activity
 * serves every button in turn.
 */
package pt.aldalor.apic

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pt.aldalor.apic.lists.DetailedList
import pt.aldalor.apic.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.apic.main_menu.MainMenu
import pt.aldalor.apic.notifications.NotificationsHistory

class MainBarsTest : AppTest() {

    private fun back(main: MainActivity, screen: Fragment) {
        screen.requireView().findViewById<View>(R.id.back_bt).performClick()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_container) is MainMenu)
    }

    /** Job 5: each bar button opens its list, pager or the page of the back office's link; an empty link says not_available. */
    @Test
    fun eachBarButtonOpensItsScreen() {
        // asList() is a live view of the params array, so removeIf deletes the link and leaves its
        // button with an empty link.
        server.state.issuers[0].getAsJsonArray("params").asList().removeIf { it.asJsonObject["name"].asString == "LINKEDINLINK" }
        val main = launch()
        // Several buttons expect the same page; each is loaded from server.url plus "files/".
        val pages = mapOf(R.id.line1_bt2 to "socios.html", R.id.line1_bt3 to "noticias.html", R.id.line1_bt5 to "noticias.html",
            R.id.line1_bt7 to "codificacao.html", R.id.topButton_facebook to "facebook.html", R.id.topButton_instagram to "instagram.html",
            R.id.topButton_youtube to "UCassociacao")
        for ((id, page) in pages) {
            val web = tapOpens(main, id, WebviewSimple::class.java)
            // lastLoadedUrl is the shadow's record of the WebView's last loadUrl.
            assertEquals(server.url + "files/" + page, shadowOf(web.requireView().findViewById<WebView>(R.id.webview)).lastLoadedUrl)
            back(main, web)
        }
        val lists = mapOf(R.id.line1_bt1 to DetailedList::class.java, R.id.line1_bt4 to DetailedList::class.java, R.id.line1_bt6 to ViewPagerWithList::class.java)
        // Each screen is closed before the next tap, and its INFO_THEME argument is collected in
        // tap order.
        val themes = lists.map { (id, type) -> tapOpens(main, id, type).also { back(main, it) }.requireArguments().getString("INFO_THEME") }
        assertEquals(listOf("APIC", "PatrocinadoresAPIC", "Investigadores"), themes)
        back(main, tapOpens(main, R.id.topButton_notification, NotificationsHistory::class.java))

        main.findViewById<View>(R.id.topButton_linkedin).performClick()
        // The empty link shows only a toast, and the menu stays in place.
        assertEquals(main.getString(R.string.not_available), ShadowToast.getTextOfLatestToast())
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_container) is MainMenu)
    }

    /** Job 8: the page under its title, paused, resumed and destroyed with its activity. */
    @Test
    fun aWebPageFollowsItsActivity() {
        val main = launch()
        val view = tapOpens(main, R.id.line1_bt2, WebviewSimple::class.java).requireView()
        assertEquals(main.getString(R.string.app_name), view.findViewById<TextView>(R.id.title).text.toString())
        val page = shadowOf(view.findViewById<WebView>(R.id.webview))
        assertEquals(server.url + "files/socios.html", page.lastLoadedUrl)
        // The lifecycle calls reach the activity only; the page's shadow shows they were passed on
        // to the WebView.
        getInstrumentation().callActivityOnPause(main)
        assertTrue(page.wasOnPauseCalled())
        getInstrumentation().callActivityOnResume(main)
        assertTrue(page.wasOnResumeCalled())
        getInstrumentation().callActivityOnDestroy(main)
        assertTrue(page.wasDestroyCalled())
    }
}
