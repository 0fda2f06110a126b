/*
 * Shows system notifications for incoming Firebase push messages, and posts each refreshed
 * registration token to the back office. For each message it first checks the "UseNotifications"
 * preference, which defaults to true. It then reads the title and body from the notification
 * payload, and the type, ids and URL from the data map. It schedules a delivery report and hands
 * off to one of four builders according to the type. The calendar and info builders look up the
 * referenced database item and may download its first image into the shared bitmap field. Every
 * builder passes that bitmap, a tap PendingIntent and a channel name to NotificationPanel.
 */
package pt.aldalor.apic._libraries.notifications

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.messaging.RemoteMessage

import java.sql.SQLException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutionException

import pt.aldalor.apic.App
import pt.aldalor.apic.LoadingScreen
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.image.Image

/**
 * These are the values of the "type" data key that choose a builder in onMessageReceived. A
 * missing key (-1) or any other value builds no notification.
 */
const val NOTIFICATION_INFORMATIVE: Int = 0
const val NOTIFICATION_CALENDAR: Int = 1
const val NOTIFICATION_INFO: Int = 2
const val NOTIFICATION_URL: Int = 3

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {
	private val TAG = "NOTIFICATIONS"
	/**
	 * The current message's picture: cleared for each message and set only when an image is
	 * downloaded for its item.
	 */
	private var bitmap: Bitmap? = null

	override fun onNewToken(refreshedToken: String) {
		super.onNewToken(refreshedToken)
		Log.d(TAG, "Refreshed token: $refreshedToken")

		sendRegistrationToServer(refreshedToken)
	}

	private fun sendRegistrationToServer(refreshedToken: String) {
		val backOffice = App.getInstance().backOffice
		backOffice.postNotificationToken(refreshedToken)
	}

	override fun onMessageReceived(message: RemoteMessage) {
		Log.d(TAG, "From: " + message.from)

		val notification = message.notification
		val data = message.data
		data.keys

		Log.d(TAG, "Notification Data: $notification")
		Log.d(TAG, "Notification Data: $notification")

		if (App.getInstance().preferences
				.getBoolean("UseNotifications", true)
		) {
			var notificationTitle: String? = null
			var notificationBody: String? = null
			// The bitmap is reset here so that a picture downloaded for an earlier message never
			// appears on this one.
			bitmap = null

			if (notification != null) notificationTitle = notification.title
			if (notification != null) notificationBody = notification.body


			// Each data key is the exact name of a NotificationParser constant, such as "type" or
			// "notificationID". An absent key yields -1, and a non-numeric value makes parseInt
			// throw NumberFormatException.
			val notifType = if (data.containsKey(NotificationParser.type.toString())) Integer.parseInt(data[NotificationParser.type.toString()]!!) else -1
			val notificationID = if (data.containsKey(NotificationParser.notificationID.toString())) Integer.parseInt(data[NotificationParser.notificationID.toString()]!!) else -1
			// The content id is read only for calendar and info types, and the URL only for the
			// URL type. In every other case they stay -1 and "".
			val notificationContentID = if ((notifType == NOTIFICATION_CALENDAR || notifType == NOTIFICATION_INFO) && data.containsKey(NotificationParser.contentID.toString()))
				Integer.parseInt(data[NotificationParser.contentID.toString()]!!)
			else -1
			val notificationURL = if (notifType == NOTIFICATION_URL && data.containsKey(NotificationParser.url.toString()))
				data[NotificationParser.url.toString()]
			else ""

			// This runs on a Timer thread 2000 ms later, for every message that passes the
			// preference check. It runs whatever the type, and still reports -1 when the id key is
			// absent.
			Timer().schedule(object : TimerTask() {
				override fun run() {
					App.getInstance().backOffice.postNotificationDeliveryReport(intArrayOf(notificationID))
				}
			}, 2000)

			Log.d(TAG, "Notification ID: $notificationID")
			Log.d(TAG, "Notification Content ID: $notificationContentID")

			// The builders run on the calling thread, so the calendar and info cases may block
			// while an image downloads before the notification is posted.
			when (notifType) {
				NOTIFICATION_INFORMATIVE -> buildInformativeNotification(notificationID, notificationTitle, notificationBody)
				NOTIFICATION_CALENDAR -> buildCalendarNotification(notificationID, notificationTitle, notificationContentID, notificationBody)
				NOTIFICATION_INFO -> buildInfoNotification(notificationID, notificationTitle, notificationContentID, notificationBody)
				NOTIFICATION_URL -> buildUrlNotification(notificationID, notificationTitle, notificationURL, notificationBody)
			}
		}
	}

	/**
	 * submit().get() blocks the calling thread until Glide delivers a 200x200 center-cropped
	 * bitmap; an image that cannot be downloaded leaves the message without one.
	 */
	private fun updateNotificationImage(item: Item?) {
		// Only the item's first image is used. With no image, the bitmap stays null and the
		// notification has no large icon.
		val image: Image? = App.getInstance().database.lookupFirstImageFor(item)
		if (image != null) {
			try {
				bitmap = Glide.with(this)
						.asBitmap()
						.load(image.sourceLink)
						.apply(RequestOptions().centerCrop())
						.submit(200, 200)
						.get()
			} catch (e: ExecutionException) {
				e.printStackTrace()
			}
		}
	}

	private fun buildInformativeNotification(notificationID: Int, notificationTitle: String?, notificationBody: String?) {
		// The current millis truncated to Int serve as the request code. Distinct codes stop
		// PendingIntent.getActivity from returning an earlier matching PendingIntent with its old
		// extras.
		val uniqueId = System.currentTimeMillis().toInt()
		val pm = applicationContext.packageManager
		// The package's own launch intent opens the app's main entry activity, which receives only
		// the notification id.
		val intent = pm.getLaunchIntentForPackage(applicationContext.packageName)
		intent!!.putExtra("Notification_notificationID", notificationID)
		val contentIntent = PendingIntent.getActivity(this, uniqueId, intent, PendingIntent.FLAG_IMMUTABLE)

		NotificationPanel(this, notificationTitle, notificationBody, bitmap, contentIntent, getString(R.string.notifications))
	}

	private fun buildCalendarNotification(notificationID: Int, notificationTitle: String?, notificationContentID: Int, notificationBody: String?) {
		val uniqueId = System.currentTimeMillis().toInt()
		val intent = Intent(this, LoadingScreen::class.java)
		intent.putExtra("Notification_notificationID", notificationID)
		intent.putExtra("Notification_CalendarId", notificationContentID)

		try {
			// If the lookup throws SQLException or finds nothing, the notification is still
			// posted, just without a picture.
			val calendarItem = App.getInstance().database.calendarDao.queryForId(notificationContentID)
			if (calendarItem != null) updateNotificationImage(calendarItem)
		} catch (e: SQLException) {
			e.printStackTrace()
		}
		val contentIntent = PendingIntent.getActivity(this, uniqueId, intent, PendingIntent.FLAG_IMMUTABLE)

		NotificationPanel(this, notificationTitle, notificationBody, bitmap, contentIntent, getString(R.string.calendar_label))
	}

	private fun buildInfoNotification(notificationID: Int, notificationTitle: String?, notificationContentID: Int, notificationBody: String?) {
		val uniqueId = System.currentTimeMillis().toInt()
		val intent = Intent(this, LoadingScreen::class.java)
		intent.putExtra("Notification_notificationID", notificationID)
		intent.putExtra("Notification_InfoId", notificationContentID)

		val info = App.getInstance().database.infoDao.queryForId(notificationContentID)
		// The channel name falls back to the infos label. When the info row exists, its category
		// replaces that name and is also passed to LoadingScreen.
		var channel = getString(R.string.infos_label)
		if (info != null) {
			try {
				channel = info.category
				intent.putExtra("Notification_Category", info.category)
				updateNotificationImage(info)
			} catch (e: SQLException) {
				e.printStackTrace()
			}
		}
		val contentIntent = PendingIntent.getActivity(this, uniqueId, intent, PendingIntent.FLAG_IMMUTABLE)

		NotificationPanel(this, notificationTitle, notificationBody, bitmap, contentIntent, channel)
	}

	private fun buildUrlNotification(notificationID: Int, notificationTitle: String?, notificationUrl: String?, notificationBody: String?) {
		val uniqueId = System.currentTimeMillis().toInt()
		try {
			val intent = Intent(this, LoadingScreen::class.java)
			intent.putExtra("Notification_notificationID", notificationID)
			// By default a tap opens LoadingScreen. When Utils.canOpenLink accepts the URL, this
			// is replaced by an ACTION_VIEW intent for that URL with the same request code.
			var contentIntent = PendingIntent.getActivity(this, uniqueId, intent, PendingIntent.FLAG_IMMUTABLE)

			if (Utils.canOpenLink(notificationUrl)) {
				val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(notificationUrl))
				contentIntent = PendingIntent.getActivity(this, uniqueId, browserIntent, PendingIntent.FLAG_IMMUTABLE)
			}

			NotificationPanel(this, notificationTitle, notificationBody, bitmap, contentIntent, getString(R.string.notifications))
		} catch (e: Exception) {

		}
	}

	/**
	 * These are the names of the data-payload keys. toString() returns each constant's name
	 * exactly as written, so their casing must match the keys in the message.
	 */
	private enum class NotificationParser {
		Title,
		Body,
		Subtitle,
		Badge,
		type,
		theme,
		url,
		contentID,
		notificationID
	}

}
