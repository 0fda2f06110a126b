/*
 * Lists the current event's points of interest and keeps that list and the shared Utils.distances
 * map in step. onCreateView builds the list and its adapter, reads the location when permission is
 * already held, and calls loadPoints. loadPoints refills points, measures each one and re-sorts
 * them, then tells the adapter. An online back office answer, or a granted location permission,
 * runs loadPoints again. A granted camera request starts AR.
 */
package pt.aldalor.apic.map

import android.content.ActivityNotFoundException
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.microsoft.appcenter.analytics.Analytics
import pt.aldalor.apic.App
import pt.aldalor.apic.LOCATION_PERMISSIONS
import pt.aldalor.apic.PHOTO_PERMISSIONS
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic._libraries.augmented_reality.ARActivity
import pt.aldalor.apic.hostTransaction
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.services.Listener

/**
 * The event's points of interest, nearest first once the location is known (Utils.distances holds
 * each point's metres). A row opens MapDetailFragment, its pin the device's maps app, and the AR
 * button ARActivity. The points are fetched again on opening when online.
 */
class Maps : Fragment() {

    /**
     * The adapter reads this list directly and loadPoints refills it in place, so a tapped
     * position always indexes the row that was shown.
     */
    private val points = ArrayList<InterestPoint>()
    private lateinit var adapter: PointAdapter
    private var location: Location? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.maps, container, false)
        Utils.navigationBar(v, getString(R.string.map), requireActivity())
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Map.name, Utils.getAnalyticsMap("Enter"))

        val list = v.findViewById<ListView>(R.id.maps_list)
        list.emptyView = v.findViewById(R.id.maps_empty)
        // Must be set before loadPoints runs, because loadPoints calls notifyDataSetChanged on
        // this lateinit adapter.
        adapter = PointAdapter()
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            val args = Bundle()
            args.putString("theme", getString(R.string.map))
            args.putInt("id", points[position].id)
            val detail = MapDetailFragment()
            detail.arguments = args
            hostTransaction(this, detail)
        }

        // AR needs the camera as well as the location; the answer to a request arrives in
        // onRequestPermissionsResult.
        v.findViewById<View>(R.id.maps_ar).setOnClickListener {
            if (Utils.checkCameraAndLocationPermissions(this)) {
                startAR()
            }
        }

        // Without permission the points are listed without distances until it is granted.
        if (Utils.checkLocationPermissions(this)) {
            // Left null without permission, so loadPoints lists the points in query order with no
            // distances.
            location = lastKnownLocation(requireContext())
        }
        loadPoints()

        if (Utils.isOnline(requireContext())) {
            App.instance.backOffice.getInterestPoints(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    // null means the points were stored.
                    if (response == null && isAdded) {
                        // The answer can arrive after the fragment has left its activity; in that
                        // case nothing is reloaded.
                        loadPoints()
                    }
                }
            })
        }
        return v
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A denied request ends here and leaves the list and the location as they were.
        if (!Utils.checkGrantedPermissions(grantResults)) return
        if (requestCode == LOCATION_PERMISSIONS) {
            location = lastKnownLocation(requireContext())
            loadPoints()
        } else if (requestCode == PHOTO_PERMISSIONS) {
            startAR()
        }
    }

    private fun loadPoints() {
        points.clear()
        points.addAll(eventPoints())
        // The map is shared and cleared on every load, so no stale metres survive when there is no
        // location. For example, with A at 1500 m and B at 300 m, the map holds {A: 1500.0, B:
        // 300.0}, the rows sort as B then A, and they show "300 m" and "1.5 km".
        Utils.distances.clear()
        val here = location
        if (here != null) {
            for (point in points) {
                Utils.distances[point.id] = distanceAndBearing(here, point)[0].toDouble()
            }
            // Every point was measured just above, so no key sorts as null here.
            points.sortBy { Utils.distances[it.id] }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * A tap on a point in AR comes back to this screen's activity.
     */
    private fun startAR() {
        val intent = Intent(requireActivity(), ARActivity::class.java)
        // ARActivity brings this component back to the front with the tapped point's id, whichever
        // main activity hosts the fragment.
        intent.putExtra(ARActivity.HOST, requireActivity().componentName)
        startActivity(intent)
    }

    inner class PointAdapter : BaseAdapter() {
        override fun getCount(): Int = points.size

        override fun getItem(position: Int): InterestPoint = points[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row gets its text and its pin listener set again every time, so it never
            // keeps the previous point.
            val v = convertView ?: layoutInflater.inflate(R.layout.maps_item, parent, false)
            val point = getItem(position)
            v.findViewById<TextView>(R.id.point_name).text = point.name
            // Empty when loadPoints had no location to measure from.
            v.findViewById<TextView>(R.id.point_distance).text = Utils.distances[point.id]?.let { formatDistance(it) } ?: ""
            v.findViewById<View>(R.id.point_geo).setOnClickListener {
                try {
                    startActivity(geoIntent(point))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show()
                }
            }
            return v
        }
    }
}
