/*
 * Walks the More screen opened from the main bar: its header before and after sign-in, the menus
 * served by the back office, and each entry it opens. The local opens helper taps an entry, waits
 * for the expected fragment, hands it to a reader, goes back and asserts that the same More
 * fragment is on top again, so every entry is tried from one More instance.
 */
package pt.aldalor.apic

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pt.aldalor.apic.lists.DetailedList
import pt.aldalor.apic.main_menu.More
import pt.aldalor.apic.notifications.NotificationsHistory
import pt.aldalor.apic.social_networks.youtube.Youtube
import pt.aldalor.apic.user_profile.UserProfile
import pt.aldalor.backend.services.awaitAnswer

class MoreTest : AppTest() {

    /** Job 9: More, from the main bar: the header of the user signed in on return, its lists, pages, menus from the back office and screens. */
    @Test
    fun moreShowsItsHeaderAndOpensItsEntries() {
        val main = launch()
        val more = tapOpens(main, R.id.line1_bt8, More::class.java)
        val view = more.requireView()
        fun header() = view.findViewById<TextView>(R.id.username_label).text.toString() to view.findViewById<View>(R.id.see_profile_label).visibility
        // Signed out, the header shows the profile string and hides the see-profile label.
        assertEquals(main.getString(R.string.perfil) to View.GONE, header())

        fun <T : Fragment, V> opens(entry: View, type: Class<T>, seen: (T) -> V): V {
            val shown = seen(tapOpens(main, entry, type))
            main.onBackPressed()
            // === checks identity: back must restore this very More, so the view header() reads
            // later is still the one on screen.
            assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_container) === more)
            return shown
        }
        val page = { web: WebviewSimple ->
            web.requireView().findViewById<TextView>(R.id.title).text.toString() to shadowOf(web.requireView().findViewById<WebView>(R.id.webview)).lastLoadedUrl
        }
        val menus = view.findViewById<ViewGroup>(R.id.dynamic_menu_container)
        // The menu rows follow the back office's order, each named by its menu_name text.
        assertEquals(listOf("Loja", "Inscrições"), (0 until menus.childCount).map { menus.getChildAt(it).findViewById<TextView>(R.id.menu_name).text.toString() })
        // A menu entry opens WebviewSimple with the menu's name upper-cased as title and its page
        // loaded from the fake server.
        assertEquals("LOJA" to server.url + "files/loja.html", opens(menus.getChildAt(0), WebviewSimple::class.java, page))
        assertEquals("Facebook" to server.url + "files/facebook.html", opens(view.findViewById(R.id.facebook_btn), WebviewSimple::class.java, page))
        val themes = listOf(R.id.chefs_btn, R.id.contacts_btn, R.id.about_btn, R.id.delivery_places)
            .map { opens(view.findViewById(it), DetailedList::class.java) { list -> list.requireArguments().getString("INFO_THEME") } }
        // The four buttons open DetailedList fragments that differ only in their INFO_THEME
        // argument.
        assertEquals(listOf("APIC", "Campanha", "PatrocinadoresAPIC", "Investigadores"), themes)
        opens(view.findViewById(R.id.notification_history), NotificationsHistory::class.java) {}
        opens(view.findViewById(R.id.youtube_btn), Youtube::class.java) {}
        opens(view.findViewById(R.id.login_bt), UserProfile::class.java) {
            // awaitAnswer waits for loginUser's answer, so the sign-in is done before back is
            // pressed.
            awaitAnswer {
                App.instance.backOffice.loginUser(it, JsonObject().apply {
                    addProperty("email", "ana.sousa@example.pt"); addProperty("password", "ana-2019"); addProperty("loginType", "custom")
                })
            }
        }
        // Back on More after signing in, the header shows the user's name and the see-profile
        // label.
        assertEquals("Ana Sousa" to View.VISIBLE, header())
    }
}
