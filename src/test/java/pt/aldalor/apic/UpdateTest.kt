/*
 * Tests how a newer release that the test server offers reaches the user, both at start on the
 * loading screen and later inside MainActivity. Each test adds a release with a priority to the
 * server's state before launching, so the next sync picks it up. updateDialog clicks past the
 * first dialog and returns the one that follows, checking its title. Robolectric's
 * ShadowAlertDialog only gives the latest dialog, so every wait compares against the dialog seen
 * before.
 */
package pt.aldalor.apic

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pt.aldalor.apic.lists.DetailedList
import pt.aldalor.backend.services.idleUntil

class UpdateTest : AppTest() {

    /** The replacement offers a newer release with this priority. */
    private fun release(priority: Int) = server.state.releases.add(JsonObject().apply { addProperty("version", 99); addProperty("priority", priority) })

    /** The update dialog that follows the first-run dialog. */
    private fun updateDialog(loading: LoadingScreen): android.app.AlertDialog {
        val first = ShadowAlertDialog.getLatestAlertDialog()
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The first dialog stays the latest until another is shown, so the wait is on identity;
        // the title check below then confirms that the new dialog is the update one.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() !== first }
        return ShadowAlertDialog.getLatestAlertDialog().also { assertEquals(loading.getString(R.string.updates_dialog), shadowOf(it).title) }
    }

    /** Job 2: a normal update is offered at start; continue goes on, and pushed screens show a strip that opens the store. */
    @Test
    fun aNormalUpdateIsOfferedAtStartAndStaysOnTheToolbar() {
        release(UPDATE_NORMAL)
        val loading = Robolectric.buildActivity(LoadingScreen::class.java).setup().get()
        val dialog = updateDialog(loading)
        assertEquals(loading.getString(R.string.updates_normal), shadowOf(dialog).message)
        // For a normal update the negative button goes on with the launch, and the sync still has
        // to finish before the video activity is started.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        synced(loading)
        val video = next(loading, PlayVideoActivity::class.java)
        // Calling the completion listener by hand ends the video at once, and its completion is
        // what starts MainActivity.
        shadowOf(video.findViewById<VideoView>(R.id.video_view)).onCompletionListener.onCompletion(null)
        val main = next(video, MainActivity::class.java)
        main.findViewById<View>(R.id.line1_bt1).performClick()
        idleUntil { main.supportFragmentManager.findFragmentById(R.id.main_container) is DetailedList }
        // The strip lives in the pushed fragment's own view, so it is looked up there rather than
        // in the activity.
        val strip = main.supportFragmentManager.findFragmentById(R.id.main_container)!!.view!!.findViewById<TextView>(R.id.update_available)
        assertEquals(View.VISIBLE, strip.visibility)
        strip.performClick()
        assertEquals(server.state.storeLink, shadowOf(main).nextStartedActivity.dataString)
    }

    /** A forced update at start offers only the store or exit; update opens the store and ends the loading screen. */
    @Test
    fun aForcedUpdateOffersOnlyTheStoreOrExit() {
        release(3)
        val loading = Robolectric.buildActivity(LoadingScreen::class.java).setup().get()
        val dialog = updateDialog(loading)
        assertEquals(loading.getString(R.string.updates_forced), shadowOf(dialog).message)
        assertEquals(loading.getString(R.string.exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the work posted by the click run before the started activity
        // and finishing state are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(server.state.storeLink, shadowOf(loading).nextStartedActivity.dataString)
        assertTrue(loading.isFinishing)
    }

    /** In the app, a refresh shows the update dialog only when the priority rose; the strip follows the priority. */
    @Test
    fun aRefreshAsksOnlyWhenThePriorityRises() {
        val main = launch()
        main.findViewById<View>(R.id.line1_bt1).performClick()
        idleUntil { main.supportFragmentManager.findFragmentById(R.id.main_container) is DetailedList }
        val list = main.supportFragmentManager.findFragmentById(R.id.main_container)!!.view!!
        // The refresh listener is read by reflection from SwipeRefreshLayout's private mListener
        // field, so onRefresh can be called without a swipe gesture; the test depends on that
        // field name.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(list.findViewById(R.id.swipe_container)) as SwipeRefreshLayout.OnRefreshListener
        val before = ShadowAlertDialog.getLatestAlertDialog()

        release(UPDATE_CRITICAL)
        refresh.onRefresh()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() !== before }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Even at critical priority inside the app, the negative button reads continue, not exit
        // as in the forced case at start.
        assertEquals(main.getString(R.string.continue_string), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.update_available).visibility)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        // The token expires; the next one carries the same priority.
        App.instance.preferences.edit().remove("MY_TOKEN_association").apply()
        // Without a stored token the refresh fetches a new one, and the wait below ends when it is
        // saved.
        refresh.onRefresh()
        idleUntil { App.instance.preferences.contains("MY_TOKEN_association") }
        // The looper is idled twenty times with short sleeps to give any dialog time to appear;
        // the same dialog still being the latest shows that an unchanged priority asks nothing.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.update_available).visibility)
    }
}
