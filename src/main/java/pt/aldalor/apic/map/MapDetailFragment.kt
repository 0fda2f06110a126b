package pt.aldalor.apic.map

import android.content.ActivityNotFoundException
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.microsoft.appcenter.analytics.Analytics
import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils

/**
 * One point of interest: arguments "theme" (the toolbar title) and "id" (the point's id). Shows
 * its name, distance and description; a point with coordinates opens in the device's maps app.
 */
class MapDetailFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.map_detail, container, false)
        val args = requireArguments()
        Utils.navigationBar(v, args.getString("theme") ?: getString(R.string.map), requireActivity())
        Analytics.trackEvent(Utils.AnalyticsAppCenter.MapDetail.name, Utils.getAnalyticsMap("Enter"))

        val point = App.instance.database.interestPointsDao.queryForId(args.getInt("id")) ?: return v
        v.findViewById<TextView>(R.id.point_name).text = point.name
        v.findViewById<TextView>(R.id.point_description).text = HtmlCompat.fromHtml(point.description ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)

        val geo = v.findViewById<View>(R.id.point_geo)
        if (!isPlaceable(point)) {
            // Without coordinates there is nothing to measure or to show on a map.
            geo.visibility = View.GONE
            return v
        }
        val here = lastKnownLocation(requireContext())
        if (here != null) {
            v.findViewById<TextView>(R.id.point_distance).text = formatDistance(distanceAndBearing(here, point)[0].toDouble())
        }
        geo.setOnClickListener {
            try {
                startActivity(geoIntent(point))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(activity, getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show()
            }
        }
        return v
    }
}
