/*
 * Drives push messages through the app's messaging service and the bell's notification history,
 * then checks three things: what the notification manager holds, where a tap leads, and what the
 * test server recorded. receive clears the manager and calls onMessageReceived on its own thread,
 * then returns the one notification posted. tap reads the intent held by that notification's
 * PendingIntent, and reported picks the server's notification reports of one kind. Every test
 * calls launch first, so the app and its preferences exist before a message arrives. Server
 * reports are read inside idleUntil, since they can arrive after the call that causes them has
 * returned.
 */
package pt.aldalor.apic.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pt.aldalor.apic.App
import pt.aldalor.apic.AppTest
import pt.aldalor.apic.LoadingScreen
import pt.aldalor.apic.R
import pt.aldalor.apic._libraries.notifications.FirebaseMessagingService
import pt.aldalor.backend.services.idleUntil

/** Jobs 37-38: push messages handed to the app's service, and the history behind MainActivity's bell. */
class NotificationsTest : AppTest() {
    /**
     * A getter, not a stored value, so each read follows the current Robolectric application
     * rather than one captured when the test object was built.
     */
    private val manager get() = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Hands the message to the service (a new one by default) on a worker thread, as FCM does; the notification it posted, if any. */
    private fun receive(vararg data: Pair<String, String>, service: FirebaseMessagingService = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()): Notification? {
        // Cleared first so that singleOrNull below sees only what this message posted; a leftover
        // notification would make it return null even after a successful post.
        manager.cancelAll()
        // The title and body are fixed, so each test varies only the data pairs. The spread turns
        // the vararg pairs into the map RemoteMessage takes.
        val t = thread { service.onMessageReceived(RemoteMessage("fcm", mapOf(*data), RemoteMessage.Notification("Aviso", "Texto do aviso."))) }
        // The manager is read only once the thread has finished, or a notification still being
        // built would be missed and null returned.
        idleUntil { !t.isAlive }
        // Null both when nothing was posted and when more than one notification is present.
        return shadowOf(manager).allNotifications.singleOrNull()
    }

    /**
     * The non-null assertion makes a test that expected a notification fail here. savedIntent is
     * the intent the PendingIntent would start.
     */
    private fun tap(n: Notification?): Intent = shadowOf(n!!.contentIntent).savedIntent

    /**
     * Ids in the server's arrival order; for example, after messages 1 and 11 are delivered,
     * reported("delivered") is [1, 11].
     */
    private fun reported(kind: String) = server.state.notificationReports.filter { it["kind"].asString == kind }.map { it["notificationId"].asInt }

    /** Job 37: a push of the association's grant (info 131) shows its title, text and image, opens the item, and is reported delivered. */
    @Test
    fun anInfoPushShowsTheItemAndIsReportedDelivered() {
        launch()
        // Type 2 with contentID 131 selects that info item, which is why the tapped intent below
        // carries 131 and its category.
        val n = receive("type" to "2", "notificationID" to "2", "contentID" to "131")!!
        assertEquals("Aviso", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Texto do aviso.", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT))
        assertNotNull(n.getLargeIcon())
        // The channel keeps the id my_channel_01 but takes the category of the latest message as
        // its name; a calendar message in another test renames it.
        assertEquals("Investigadores", manager.getNotificationChannel("my_channel_01").name)
        assertTrue(shadowOf(n.contentIntent).isImmutable)
        val open = tap(n)
        assertEquals(LoadingScreen::class.java.name, open.component!!.className)
        assertEquals(131, open.getIntExtra("Notification_InfoId", -1))
        assertEquals("Investigadores", open.getStringExtra("Notification_Category"))
        // Only message 2 has been received, so the delivered list must be exactly [2].
        idleUntil { reported("delivered") == listOf(2) }
        // The report names the device by the code stored under NotificationCode, so the two
        // strings must match.
        assertEquals(App.instance.preferences.getString("NotificationCode", null), server.state.notificationReports[0]["device"].asString)

        // A fresh service instance handles the new token, and the server must then list a device
        // with that token under the association issuer.
        Robolectric.buildService(FirebaseMessagingService::class.java).create().get().onNewToken("token-novo")
        idleUntil { server.state.devices.any { it["token"].asString == "token-novo" && it["iss"].asString == "association" } }
    }

    /** One service, several messages: a picture is the item's own, and an image that cannot be downloaded leaves none. */
    @Test
    fun eachMessageShowsOnlyItsOwnItemsPicture() {
        launch()
        // One instance for all three messages, so any picture left over inside the service between
        // messages would show up as a wrong icon.
        val service = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
        assertNotNull(receive("type" to "2", "notificationID" to "2", "contentID" to "131", service = service)!!.getLargeIcon())
        // Type 0 without a contentID, sent right after a message with a picture: a null icon shows
        // the earlier image was not reused.
        assertEquals(null, receive("type" to "0", "notificationID" to "3", service = service)!!.getLargeIcon())
        val db = App.instance.database
        // Repoints the first image of info 131 to another file path on the test server; the third
        // message for the same item must then carry no icon.
        db.update(db.lookupFirstImageFor(db.infoDao.queryForId(131)).apply { sourceLink = server.url + "files/nada.png" })
        assertEquals(null, receive("type" to "2", "notificationID" to "4", "contentID" to "131", service = service)!!.getLargeIcon())
    }

    /** Each type's branch: informative opens the app, calendar its session, a URL the browser or else the app; unknown types and switched-off notifications show nothing. */
    @Test
    fun eachTypeBuildsItsNotificationUnlessSwitchedOff() {
        launch()
        // apply() updates the in-memory preferences at once, so the service sees the switch before
        // the disk write.
        App.instance.preferences.edit().putBoolean("UseNotifications", false).apply()
        // Nothing is posted while switched off, and id 9 is also absent from the delivered list
        // checked at the end.
        assertEquals(null, receive("type" to "0", "notificationID" to "9"))
        App.instance.preferences.edit().putBoolean("UseNotifications", true).apply()

        val informative = tap(receive("type" to "0", "notificationID" to "1"))
        assertEquals(LoadingScreen::class.java.name, informative.component!!.className)
        assertEquals(1, informative.getIntExtra("Notification_notificationID", -1))
        // Type 1 is the calendar branch: the contentID becomes the session id extra.
        assertEquals(501, tap(receive("type" to "1", "notificationID" to "11", "contentID" to "501")).getIntExtra("Notification_CalendarId", -1))
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.calendar_label), manager.getNotificationChannel("my_channel_01").name)
        // Type 3 with a web address opens a view intent on that address.
        val web = tap(receive("type" to "3", "notificationID" to "13", "url" to "https://www.example.pt/direto"))
        assertEquals(Intent.ACTION_VIEW to "https://www.example.pt/direto", web.action to web.dataString)
        // A url value that is not a web address falls back to opening the app.
        assertEquals(LoadingScreen::class.java.name, tap(receive("type" to "3", "notificationID" to "14", "url" to "sem endereço")).component!!.className)
        // Unknown type 7 posts nothing, yet it still counts as delivered below.
        assertEquals(null, receive("type" to "7", "notificationID" to "15"))
        // The wait is on the count, then the exact order is compared: 9 is missing because
        // notifications were off, while 15 is present though nothing showed.
        idleUntil { reported("delivered").size == 5 }
        assertEquals(listOf(1, 11, 13, 14, 15), reported("delivered"))
    }

    /** Job 38: the bell lists the association's notifications; a swipe removes one and reports it read. */
    @Test
    fun theBellListsTheHistoryAndASwipeReportsItRead() {
        val main = launch()
        // A third history entry of type 3, which later shows the web icon once it moves up into
        // view.
        server.state.issuers[0].getAsJsonArray("notifications").add(JsonParser.parseString(
            """{"notificationId": 3, "title": "Direto", "subtitle": "", "body": "", "type": 3, "contentId": 0, "date": "2019-01-01T09:00:00.000Z"}"""))
        main.findViewById<View>(R.id.topButton_notification).performClick()
        idleUntil { main.supportFragmentManager.findFragmentById(R.id.main_container) is NotificationsHistory }
        val list = main.supportFragmentManager.findFragmentById(R.id.main_container)!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Three adapter items but only two laid-out children, so the third entry is seen only
        // after the swipe removes a row.
        idleUntil { list.adapter!!.itemCount == 3 && list.childCount == 2 }
        fun row(i: Int, id: Int) = list.getChildAt(i).findViewById<TextView>(id).text.toString()
        assertEquals(listOf("Nova bolsa", "Investigadores", "Candidaturas abertas."), listOf(row(0, R.id.title), row(0, R.id.subtitle), row(0, R.id.description)))
        // The date is time, two spaces, day, month name and year; \S+ accepts the month name in
        // whatever form the locale gives it.
        assertTrue(row(0, R.id.date), Regex("09:00  05 \\S+ 2019").matches(row(0, R.id.date)))
        assertEquals("Bem-vindo", row(1, R.id.title))
        // The second row has no picture of its own, so it shows the info icon resource.
        assertEquals(R.drawable.ic_info_black_24dp, shadowOf(list.getChildAt(1).findViewById<ImageView>(R.id.image).drawable).createdFromResId)
        // The first row's image loads after binding, so the test waits for it before swiping.
        idleUntil { list.getChildAt(0).findViewById<ImageView>(R.id.image).drawable != null }

        // The swipe runs through the vertical middle of the first row.
        val y = list.getChildAt(0).let { (it.top + it.bottom) / 2f }
        val t = SystemClock.uptimeMillis()
        // A drag from x=10 to 80% of the list's width, 300 ms apart per event; for example, a
        // 1000-wide list ends the drag at 800.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_MOVE to list.width * 0.8f, MotionEvent.ACTION_UP to list.width * 0.8f)
            .forEachIndexed { i, (action, x) -> list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 300, action, x, y, 0)) }
        // Two seconds of looper time let the swipe's animation end before the removal and read
        // report are checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Row 0 was notification 2, so it is the only read report expected.
        idleUntil { reported("read") == listOf(2) }
        // Once the row is removed, the added entry moves up to position 1.
        idleUntil { list.findViewHolderForAdapterPosition(1)?.itemView?.findViewById<TextView>(R.id.title)?.text == "Direto" }
        assertEquals(R.drawable.ic_web_black_24dp, shadowOf(list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<ImageView>(R.id.image).drawable).createdFromResId)
    }
}
