package pt.aldalor.apic

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import pt.aldalor.backend.services.idleUntil

class PublicityTest : AppTest() {
    private fun pub(id: Int) = App.instance.database.publicityDao.queryForId(id)

    /** The replacement's publicity of the main issuer with this id. */
    private fun seeded(id: Int) = server.state.issuers[0].getAsJsonArray("publicity").map { it.asJsonObject }.first { it["id"].asInt == id }

    /** Loading screen past the first-run dialog, until its interstitial shows. */
    private fun untilInterstitial(): Pair<ActivityController<LoadingScreen>, Dialog> {
        val controller = Robolectric.buildActivity(LoadingScreen::class.java).setup()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { interstitial() != null }
        return controller to interstitial()!!
    }

    /** Job 3: the interstitial ends the sync, shows its image, counts a print and closes itself; then the app goes on. */
    @Test
    fun theInterstitialEndsTheSyncAndClosesItself() {
        val (controller, dialog) = untilInterstitial()
        val loading = controller.get()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.closeFullScreenBanner).visibility)
        idleUntil { dialog.findViewById<ImageView>(R.id.fullScreenBanner).drawable != null }
        assertEquals(1, pub(902).numberOfPrints)
        assertNull(shadowOf(loading).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertFalse(dialog.isShowing)
        next(loading, PlayVideoActivity::class.java)
        assertNull(shadowOf(loading).peekNextStartedActivity())
    }

    /** A tap on an interstitial with a close button opens its page, counts the click, and the app goes on on return. */
    @Test
    fun aTapOnTheInterstitialOpensItsPage() {
        seeded(902).addProperty("autoClose", false)
        val (controller, dialog) = untilInterstitial()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.closeFullScreenBanner).visibility)
        dialog.findViewById<View>(R.id.fullScreenBanner).performClick()
        val page = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(seeded(902)["url"].asString, page.dataString)
        assertEquals(1, pub(902).numberOfClicks)
        controller.pause().resume()
        next(controller.get(), PlayVideoActivity::class.java)
    }

    /** Pushed screens show the banners (never the root), kept for `weight` ticks; a tap opens the page; both are counted. */
    @Test
    fun pushedScreensShowTheWeightedBanners() {
        val main = launch()
        val area = main.findViewById<View>(R.id.mainActivityBannerLayout)
        assertEquals(View.GONE, area.visibility)
        main.findViewById<View>(R.id.line1_bt1).performClick()
        idleUntil { pub(901).numberOfPrints == 1 }
        assertEquals(View.VISIBLE, area.visibility)
        // Weight 2: the banner stays for the next tick.
        assertEquals(1, App.instance.preferences.getInt("WEIGHT_CONTROL", 0))
        main.findViewById<View>(R.id.mainActivityBanner).performClick()
        assertEquals(seeded(901)["url"].asString, shadowOf(main).nextStartedActivity.dataString)
        assertEquals(1, pub(901).numberOfClicks)
        main.onBackPressed()
        assertEquals(View.GONE, area.visibility)
    }

    /** An event's banners (the rotation holds the main issuer's too) stop while it is stopped and start again when it comes back. */
    @Test
    fun anEventsBannersStopWhileItIsStopped() {
        val event = enterEvent(launch())
        val area = event.findViewById<View>(R.id.mainActivityBannerLayout)
        event.findViewById<View>(R.id.line1_bt1).performClick()
        idleUntil { pub(901).numberOfPrints == 1 }
        getInstrumentation().callActivityOnStop(event)
        assertEquals(View.GONE, area.visibility)
        getInstrumentation().callActivityOnStart(event)
        idleUntil { pub(901).numberOfPrints == 2 }
        assertEquals(View.VISIBLE, area.visibility)
    }
}
