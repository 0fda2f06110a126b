package pt.aldalor.apic.map

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import androidx.core.content.ContextCompat
import com.j256.ormlite.stmt.SelectArg
import kotlin.math.roundToInt
import pt.aldalor.apic.App
import pt.aldalor.apic.Utils
import pt.aldalor.backend.database.tables.InterestPoint

/**
 * The device's last known location, or null while the two location permissions are not both
 * granted: Utils.getLastKnownLocation then answers latitude and longitude 0, which is no place to
 * measure from. Asked through the application, whatever context the screen wraps.
 */
fun lastKnownLocation(context: Context): Location? {
    val app = context.applicationContext
    for (permission in arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
        if (ContextCompat.checkSelfPermission(app, permission) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
    }
    return Utils.getLastKnownLocation(app)
}

/**
 * A point can be placed when both coordinates are present and are numbers.
 */
fun isPlaceable(point: InterestPoint): Boolean {
    return Utils.itemHasValidCoordinates(point) && point.latitude!!.toDoubleOrNull() != null && point.longitude!!.toDoubleOrNull() != null
}

/**
 * The current event's points that can be placed.
 */
fun eventPoints(): List<InterestPoint> {
    return App.instance.database.interestPointsDao.queryBuilder()
        .where().eq("issuer", SelectArg(App.instance.backOffice.currentIssuer)).query()
        .filter { isPlaceable(it) }
}

/**
 * Metres (index 0) and the initial bearing in degrees (index 1) from location to a placeable point.
 */
fun distanceAndBearing(location: Location, point: InterestPoint): FloatArray {
    val results = FloatArray(2)
    Location.distanceBetween(location.latitude, location.longitude, point.latitude!!.toDouble(), point.longitude!!.toDouble(), results)
    return results
}

fun formatDistance(metres: Double): String {
    return if (metres < 1000) "${metres.roundToInt()} m" else String.format("%.1f km", metres / 1000)
}

/**
 * Shows the point in whatever maps app the device has.
 */
fun geoIntent(point: InterestPoint): Intent {
    val coordinates = point.latitude + "," + point.longitude
    return Intent(Intent.ACTION_VIEW, Uri.parse("geo:$coordinates?q=$coordinates(" + Uri.encode(point.name ?: "") + ")"))
}
