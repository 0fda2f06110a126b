package pt.aldalor.apic._libraries.augmented_reality

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import kotlin.math.roundToInt
import pt.aldalor.apic.MainActivity
import pt.aldalor.apic.R
import pt.aldalor.apic.map.distanceAndBearing
import pt.aldalor.apic.map.eventPoints
import pt.aldalor.apic.map.formatDistance
import pt.aldalor.apic.map.lastKnownLocation
import pt.aldalor.backend.database.tables.InterestPoint

/**
 * The points of interest around the device: each with its distance and its bearing (degrees
 * clockwise from north) from the last known location, nearest first. A tap brings the activity
 * that opened this one (extra HOST, MainActivity by default) to the front with "AR_InfoId", which
 * opens the point's detail there; that activity's back then brings this one to the front again.
 */
class ARActivity : Activity() {

    private var points: List<Pair<InterestPoint, FloatArray?>> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        setContentView(R.layout.ar_activity)

        val location = lastKnownLocation(this)
        if (location == null) {
            findViewById<View>(R.id.ar_location).visibility = View.VISIBLE
        }
        points = eventPoints().map { it to location?.let { here -> distanceAndBearing(here, it) } }
            .sortedBy { it.second?.get(0) }

        val host = intent.getParcelableExtra<ComponentName>(HOST) ?: ComponentName(this, MainActivity::class.java)
        val list = findViewById<ListView>(R.id.ar_list)
        list.emptyView = findViewById(R.id.ar_empty)
        list.adapter = PointAdapter()
        list.setOnItemClickListener { _, _, position, _ ->
            val detail = Intent().setComponent(host)
            detail.putExtra("AR_InfoId", points[position].first.id)
            detail.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(detail)
        }
    }

    override fun onDestroy() {
        if (instance === this) {
            instance = null
        }
        super.onDestroy()
    }

    inner class PointAdapter : BaseAdapter() {
        override fun getCount(): Int = points.size

        override fun getItem(position: Int): Pair<InterestPoint, FloatArray?> = points[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: layoutInflater.inflate(R.layout.maps_item, parent, false)
            val (point, measure) = getItem(position)
            v.findViewById<TextView>(R.id.point_name).text = point.name
            v.findViewById<TextView>(R.id.point_distance).text =
                measure?.let { formatDistance(it[0].toDouble()) + " · " + ((it[1] + 360) % 360).roundToInt() + "°" } ?: ""
            v.findViewById<View>(R.id.point_geo).visibility = View.GONE
            return v
        }
    }

    companion object {
        /** Extra: the ComponentName of the activity a tapped point opens in. */
        const val HOST = "HOST"

        private var instance: ARActivity? = null

        /**
         * The live instance, or null when there is none.
         */
        @JvmStatic
        fun getInstance(): ARActivity? = instance
    }
}
