package pt.aldalor.apic

import java.text.SimpleDateFormat
import java.util.Locale

/** The WebView font, relative to the assets. */
const val FONT_PATH = "fonts/museo_300.ttf"

/** Above this many slides the slider hides its dots and shows "n/total". */
const val MAX_DOTS_SLIDER = 10

/** Permission request codes; distinct from the codes the screens use themselves. */
const val STORAGE_PERMISSIONS = 100
const val CALENDAR_PERMISSIONS = 101
const val PHOTO_PERMISSIONS = 102
const val LOCATION_PERMISSIONS = 103
const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000

/** Dots of the slider, in dp. */
const val PAGER_INDICATOR_SIZE = 6f

/** Opacity of the top bar from which its separator shows. */
const val MAX_VISIBILITY_TOP_BAR = 0.95f

/** Byte limit of an uploaded JPEG. */
const val MB_3 = 3 * 1024 * 1024

/** Update priorities that the back office answers with a token; any higher value forces the update. */
const val UPDATE_DISABLED = 0
const val UPDATE_NORMAL = 1
const val UPDATE_CRITICAL = 2

/** Publicity types. */
const val PUB_INTERSTITIAL = 0
const val PUB_BANNER = 1

val hourFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
val dayFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
