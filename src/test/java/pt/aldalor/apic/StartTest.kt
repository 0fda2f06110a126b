package pt.aldalor.apic

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import pt.aldalor.apic.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.backend.services.idleUntil

class StartTest : AppTest() {
    private val prefs get() = App.instance.preferences

    private fun wifi(state: NetworkInfo.State) = shadowOf(App.instance.getSystemService(ConnectivityManager::class.java)!!).setNetworkInfo(
        ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state))

    /** Job 1: the launcher syncs from the back office (the device token, a signed-in user's likes) and ends on the carousel of its events. */
    @Test
    fun launcherEndsOnTheCarouselOfTheBackOfficesEvents() {
        server.state.likes.add(JsonParser.parseString("{iss: 'association', kind: 'infos', itemId: 101, user_id: 1}").asJsonObject)
        prefs.edit().putInt("UserId_association", 1).apply()
        val main = launch()
        assertEquals(prefs.getString("NotificationCode", null), server.state.devices.single()["token"].asString)
        idleUntil { App.instance.database.userLikesItem(App.instance.database.infoDao.queryForId(101), 1) }
        val carousel = main.findViewById<RecyclerView>(R.id.recycler_view_child_events)
        carousel.measure(0, 0); carousel.layout(0, 0, 1080, 1920)
        val names = (0 until carousel.childCount).map { carousel.getChildAt(it).findViewById<TextView>(R.id.titulo).text.toString() }
        println("Events shown: $names")
        assertEquals(listOf("Congresso Anual 2019", "Curso de Primavera 2019"), names)
    }

    /** Job 1: a tapped notification starts the launcher with its item, which opens past the intro video. */
    @Test
    fun aTappedNotificationOpensItsItem() {
        val tap = Intent(App.instance, LoadingScreen::class.java)
            .putExtra("Notification_InfoId", 102).putExtra("Notification_Category", "APIC")
        val main = launch(tap)
        shadowOf(Looper.getMainLooper()).idle()
        val detail = main.supportFragmentManager.findFragmentById(R.id.main_container) as InfoDetailFragment
        assertEquals("Secretariado", detail.view!!.findViewById<TextView>(R.id.title_main).text.toString())
    }

    /** A first run on a device in another language: English, the Wi-Fi warning without Wi-Fi, and the count to 100%. */
    @Test
    @Config(qualifiers = "fr")
    fun aFirstRunInAnotherLanguageWarnsWithoutWifiAndCountsTheDownload() {
        wifi(NetworkInfo.State.DISCONNECTED)
        val loading = Robolectric.buildActivity(LoadingScreen::class.java).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(loading.getString(R.string.wifi_is_recommended), shadowOf(dialog).message)
        assertEquals("en", prefs.getString("Language", null))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        synced(loading)
        assertEquals("100%", loading.findViewById<TextView>(R.id.downloading_progress).text.toString())
    }

    /** A normal launch asks nothing and goes on past a sync error with what it has; a new version downloads again. */
    @Test
    fun aNormalLaunchGoesOnPastAnErrorAndANewVersionAsksAgain() {
        prefs.edit().putInt("VERSION_CODE", Utils.getVersionCode(App.instance)).putBoolean("FIRST_TIME", false).apply()
        server.state.issuers[0].remove("params")
        val loading = Robolectric.buildActivity(LoadingScreen::class.java).setup().get()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        synced(loading)
        next(loading, PlayVideoActivity::class.java)

        wifi(NetworkInfo.State.CONNECTED)
        prefs.edit().putInt("VERSION_CODE", 99).apply()
        val again = Robolectric.buildActivity(LoadingScreen::class.java).setup().get()
        assertEquals(again.getString(R.string.content_will_be_downloaded), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    /** A sync error on a first run stops at failed_to_download; try again downloads anew and goes on. */
    @Test
    fun aSyncErrorOnAFirstRunAsksToTryAgain() {
        LoadingScreen.childEvents = ArrayList()
        val params = server.state.issuers[0].remove("params")
        val loading = Robolectric.buildActivity(LoadingScreen::class.java).setup().get()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { LoadingScreen.childEvents.isNotEmpty() }
        val error = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(loading.getString(R.string.failed_to_download), shadowOf(error).message)
        assertNull(shadowOf(loading).peekNextStartedActivity())
        server.state.issuers[0].add("params", params)
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        synced(loading)
        next(loading, PlayVideoActivity::class.java)
    }

    /** An empty list of events is a sync error: a first run asks to try again, which goes on once the back office has events. */
    @Test
    fun anEmptyEventListAsksToTryAgain() {
        val events = server.state.issuers.filter { it.has("parent") }
        events.forEach { it.remove("parent") }
        val loading = Robolectric.buildActivity(LoadingScreen::class.java).setup().get()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString() == loading.getString(R.string.failed_to_download) }
        assertNull(shadowOf(loading).peekNextStartedActivity())
        events.forEach { it.addProperty("parent", "association") }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        synced(loading)
        next(loading, PlayVideoActivity::class.java)
        assertEquals(2, LoadingScreen.childEvents.size)
    }
}
