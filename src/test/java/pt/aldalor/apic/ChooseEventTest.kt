/*
 * Robolectric tests of the main screen's event carousel. One test taps a card and checks which
 * issuer and event name become current. The other test drives the carousel's pull-to-refresh while
 * it switches the network off and on and edits the server's issuers between pulls.
 */
package pt.aldalor.apic

import android.content.Context
import android.net.ConnectivityManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pt.aldalor.backend.services.idleUntil

class ChooseEventTest : AppTest() {

    /** Job 4: a tap on an event's card enters that event. */
    @Test
    fun aTapOnACardEntersThatEvent() {
        // Index 1 is the second card in the carousel.
        enterEvent(launch(), 1)
        assertEquals("course-2019", App.instance.backOffice.currentIssuer)
        assertEquals("Curso de Primavera 2019", ChildEventLoadingScreen.name)
    }

    /** A pull offline says no_internet; online it shows the back office's events, or keeps them and says error_message. */
    @Test
    fun pullToRefresh() {
        val main = launch().also { synced(Robolectric.setupActivity(LoadingScreen::class.java)) } // a tapped notification syncs the events again
        val carousel = main.findViewById<RecyclerView>(R.id.recycler_view_child_events)
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // The listener comes from SwipeRefreshLayout's private mListener field, so the test can
        // call onRefresh without a gesture.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        fun names(): List<String> {
            // Laying the carousel out creates its card views so their titles can be read.
            carousel.measure(0, 0); carousel.layout(0, 0, 1080, 1920)
            return (0 until carousel.childCount).map { carousel.getChildAt(it).findViewById<TextView>(R.id.titulo).text.toString() }
        }
        val connectivity = shadowOf(main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // The current network is saved so it can be restored after the offline pull.
        val network = (main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        pull.onRefresh()
        assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())

        connectivity.setActiveNetworkInfo(network)
        // The issuer at index 2 loses its parent, and after the refresh the carousel lists a
        // single event.
        server.state.issuers[2].remove("parent")
        // The spinner is set first, as a swipe would do; the wait below ends when the app clears
        // it.
        swipe.isRefreshing = true
        pull.onRefresh()
        idleUntil { !swipe.isRefreshing }
        assertEquals(listOf("Congresso Anual 2019"), names())

        // With no issuer left that has a parent, the refresh ends in error_message and the
        // carousel keeps its earlier list.
        server.state.issuers.forEach { it.remove("parent") }
        Thread.sleep(5100) // a pull within 5 s of the last request is ignored
        swipe.isRefreshing = true
        pull.onRefresh()
        idleUntil { !swipe.isRefreshing }
        assertEquals(main.getString(R.string.error_message), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Congresso Anual 2019"), names())
    }
}
