package pt.aldalor.apic._libraries.notifications

/**
 * Values of the "type" data field; any other value shows no notification.
 */
const val NOTIFICATION_INFORMATIVE: Int = 0
const val NOTIFICATION_CALENDAR: Int = 1
const val NOTIFICATION_INFO: Int = 2
const val NOTIFICATION_URL: Int = 3
