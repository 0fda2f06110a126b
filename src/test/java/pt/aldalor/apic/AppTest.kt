package pt.aldalor.apic

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.VideoView
import com.google.gson.JsonObject
import java.time.Duration
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import pt.aldalor.backend.services.awaitAnswer
import org.robolectric.shadows.ShadowDialog
import pt.aldalor.backend.services.idleUntil
import pt.aldalor.backoffice.BackOfficeServer

/**
 * The app as a person starts it, against the back office replacement on a free port of this machine.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: BackOfficeServer

    @Before
    fun startBackOffice() {
        server = BackOfficeServer.start(0)
        System.setProperty("backoffice.url", server.url)
    }

    @After
    fun stopBackOffice() {
        server.stop()
    }

    /**
     * Launcher (started by intent, if given) to MainActivity: the first-run dialog answered with continue, the sync and
     * its interstitial, the intro video to its end.
     */
    fun launch(intent: Intent? = null): MainActivity {
        val loading = Robolectric.buildActivity(LoadingScreen::class.java, intent).setup().get()
        (ShadowAlertDialog.getLatestDialog() as android.app.AlertDialog?)?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        synced(loading)
        val video = next(loading, PlayVideoActivity::class.java)
        shadowOf(video.findViewById<VideoView>(R.id.video_view)).onCompletionListener.onCompletion(null)
        return next(video, MainActivity::class.java)
    }

    /** Waits until the activity starts the next one, and starts it. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        idleUntil { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        check(intent.component!!.className == type.name) { "Started ${intent.component} instead of $type" }
        return Robolectric.buildActivity(type, intent).also { started.add(it) }.setup().get()
    }

    /** The activity as the system builds it again after a rotation or the end of its process: from its saved state, parceled. */
    fun <T : Activity> rebuild(activity: T): T {
        val state = Bundle().also { ReflectionHelpers.callInstanceMethod<Unit>(activity, "onSaveInstanceState", ClassParameter.from(Bundle::class.java, it)) }
        val parcel = Parcel.obtain().apply { writeBundle(state); setDataPosition(0) }
        return Robolectric.buildActivity(activity.javaClass, activity.intent).also { started.add(it) }.setup(parcel.readBundle(activity.classLoader)).get()
    }

    /** Activities that next(), rebuild() and enterEvent() started: stopped after each test, so that no banner timer of theirs outlives it. */
    private val started = ArrayList<ActivityController<out Activity>>()

    @After
    fun stopActivities() = started.forEach { runCatching { it.pause().stop() } }

    /** The interstitial of a loading screen, while it shows. */
    fun interstitial(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.fullScreenBanner) != null }

    /** Waits for the end of a loading screen's sync; an interstitial closes itself (the replacement's do) within 10 s. */
    fun synced(loading: Activity) {
        idleUntil { shadowOf(loading).peekNextStartedActivity() != null || interstitial() != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    }

    /** Signs a seed user in for the current issuer, as the profile's login does. */
    fun signIn(email: String, password: String) {
        awaitAnswer { App.instance.backOffice.loginUser(it, JsonObject().apply { addProperty("email", email); addProperty("password", password) }) }
    }

    /** MainActivity to an event as a person goes: a tap on its carousel card, the event's sync, its main screen. */
    fun enterEvent(main: MainActivity, index: Int = 0): ChildEventMainActivity {
        val carousel = main.findViewById<RecyclerView>(R.id.recycler_view_child_events)
        carousel.scrollToPosition(index)
        carousel.measure(0, 0); carousel.layout(0, 0, 1080, 1920)
        carousel.findViewHolderForAdapterPosition(index)!!.itemView.findViewById<View>(R.id.child_event_image).performClick()
        val loading = next(main, ChildEventLoadingScreen::class.java)
        // The sync, then an interstitial that closes itself after some seconds: the clock runs on until
        // the event's screen starts (other starts on the way are left aside).
        var intent: Intent? = null
        idleUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            intent = shadowOf(loading).nextStartedActivity?.takeIf { it.component!!.className == ChildEventMainActivity::class.java.name }
            intent != null
        }
        return Robolectric.buildActivity(ChildEventMainActivity::class.java, intent).also { started.add(it) }.setup().get()
    }

    /** Taps the view with this id and waits until the screen it opens is on top of main_container. */
    fun <T : Fragment> tapOpens(activity: AppCompatActivity, id: Int, type: Class<T>): T = tapOpens(activity, activity.findViewById(id), type)

    fun <T : Fragment> tapOpens(activity: AppCompatActivity, view: View, type: Class<T>): T {
        view.performClick()
        idleUntil { type.isInstance(activity.supportFragmentManager.findFragmentById(R.id.main_container)) }
        shadowOf(Looper.getMainLooper()).idle()
        return type.cast(activity.supportFragmentManager.findFragmentById(R.id.main_container))!!
    }
}
