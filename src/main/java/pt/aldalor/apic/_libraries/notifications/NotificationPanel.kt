/*
 * Builds and posts one system notification each time the public constructor runs, after the
 * private constructor has fetched the NotificationManager. The notification has a title,
 * expandable body text, an optional large-icon bitmap, a vibration pattern, the default sound and
 * a tap intent. On Android O and later it also registers the single channel "my_channel_01", using
 * the caller's channel string as its visible name.
 */
package pt.aldalor.apic._libraries.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat

import pt.aldalor.apic.R

class NotificationPanel {
	private val nManager: NotificationManager
	private fun getNotificationIcon(): Int {
		return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) R.drawable.icon_silhouette else R.drawable.icon_silhouette
	}

	private constructor(parent: Context) {
		nManager = parent.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
	}

	constructor(parent: Context, title: String?, body: String?, bitmap: Bitmap?, contentIntent: PendingIntent, channel: String) : this(parent) {
		val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
		val mBuilder = NotificationCompat.Builder(parent, "my_channel_01")
				.setSmallIcon(getNotificationIcon()) // notification icon
				.setContentTitle(title) // title for notification
				.setStyle(NotificationCompat.BigTextStyle().bigText(body))
				.setLargeIcon(bitmap)
				.setColor(parent.resources.getColor(R.color.darker_gray))
				.setVibrate(longArrayOf(500, 500, 500))
				.setSound(alarmSound)
				.setOnlyAlertOnce(true)
				.setAutoCancel(true)
				.setContentIntent(contentIntent)

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// All notifications share one channel id. Creating it again only renames it, so the
			// settings show the name from the most recent message.
			val notificationChannel = NotificationChannel("my_channel_01", channel, NotificationManager.IMPORTANCE_DEFAULT)
			nManager.createNotificationChannel(notificationChannel)
		}

		// The id is the current time in seconds. Two notifications posted within the same second
		// share an id, and the later one replaces the earlier.
		nManager.notify((System.currentTimeMillis() / 1000).toInt(), mBuilder.build())
	}

}
