/*
 * Displays one calendar entry in the shared detail layout and adds a report bar with likes,
 * comments and rating. onCreateView reads an id and theme from its arguments, loads the entry from
 * the local calendar DAO into the inherited item, and passes the view to setLayout. setContent
 * fills in the title, location and times, and setBottomButtons wires the video button. getReport
 * shows the stored like count at once, then replaces the counts with a report from the back office
 * and writes the fetched like total back to the database.
 */
package pt.aldalor.apic.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.microsoft.appcenter.utils.HandlerUtils

import java.sql.SQLException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic.items_ratings.ItemComments
import pt.aldalor.apic.items_ratings.ItemRatings
import pt.aldalor.apic.lists.small_rows_list.DetailFragment
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.imageslider.SliderLayout

class CalendarDetailFragment : DetailFragment(){

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // With no parent container there is nothing to inflate into, so no view is created. A
        // missing arguments bundle is handled the same way below.
        if(container == null) return null

        val rootView = inflater.inflate(R.layout.detail_view_calendar, container, false)

        val report: LinearLayout = rootView.findViewById(R.id.report_bar)
        report.visibility = View.VISIBLE

        try {
            val args = arguments
            if (args == null) return null

            val id = args.getInt("id")
            val theme = args.getString("theme")

            // The !! throws if theme is absent from the arguments. The loaded row goes into the
            // inherited item, which later code casts to CalendarItem.
            this.theme = theme!!
            item = App.getInstance().database.calendarDao.queryForId(id) as Item

        } catch (e: SQLException) {
            e.printStackTrace()
        }

        setLayout(rootView, activity!!)
        return rootView
    }

    override fun setContent(rootView: View){
        super.setContent(rootView)

        getReport(rootView)

        val item = item as CalendarItem
        val title_main: TextView = rootView.findViewById(R.id.title_main)
        title_main.text = item.title

        val sliderLayout: SliderLayout = rootView.findViewById(R.id.slider)
        val sliderGradient = sliderLayout.findViewById<View>(R.id.gradient)
        sliderGradient.visibility = View.GONE

        SimpleDateFormat("HH:mm", Locale.getDefault())

        val subtitle: TextView = rootView.findViewById(R.id.subtitle)
        val subtitleTxt = ""
        if (subtitleTxt.isEmpty()) subtitle.visibility = View.GONE
        else {
            subtitle.text = subtitleTxt
            subtitle.visibility = View.VISIBLE
        }


        val location: TextView = rootView.findViewById(R.id.location)
        // The location view is made visible only for a non-null, non-empty location. Otherwise it
        // keeps the visibility set in the layout.
        if (item.location != null && !item.location.isEmpty()) {
            location.text = item.location
            location.visibility = View.VISIBLE
        }

        val beginTime = item.beginTimeInMillis
        val endTime = item.endTimeInMillis
        val startDate = item.startDate
        // Joins the start date, begin time and end time with dashes. Each time is formatted as
        // 24-hour HH:mm in the default time zone, so a begin of 09:30 and an end of 11:00 give
        // "<startDate> - 09:30 - 11:00".
        val dateString = "$startDate - ${SimpleDateFormat("HH:mm").format(Date(beginTime))} - ${SimpleDateFormat("HH:mm").format(Date(endTime))}"

        if (!dateString.isEmpty()) {
            val timestamp: TextView = rootView.findViewById(R.id.date)

            timestamp.text = dateString
            timestamp.visibility = View.VISIBLE
        }
    }

    private fun getReport(rootView: View){

        val likes_icon = rootView.findViewById<ImageView>(R.id.likes_icon)
        val likes = rootView.findViewById<TextView>(R.id.likes)


        if(Utils.userLikesAgenda(item as CalendarItem))
            likes_icon.setImageResource(R.drawable.heart_full)
        else
            likes_icon.setImageResource(R.drawable.heart)

        // When offline, comments and rating show "-", and likes fall back to the count stored on
        // the local entry. The report request below is still made.
        if(!Utils.isOnline(activity!!)) {
            rootView.findViewById<TextView>(R.id.comments).text = "-"
            rootView.findViewById<TextView>(R.id.rating).text = "-"
        }

        likes.text = (item as CalendarItem).likes.toString()
        (likes_icon.parent as View).setOnClickListener{
            Utils.likeAgenda(this, likes_icon, likes, item as CalendarItem)
        }

        // The report is requested by entry id, and its view updates are posted to the UI thread
        // through HandlerUtils.
        App.getInstance().backOffice.getCalendarReport(object: Listener<Any> {
            override fun onResponse(response: Any?) {
                // A response that arrives after the fragment has been removed is dropped, so its
                // views and activity are never touched.
                if(!isAdded) return

                if (response != null) {
                    HandlerUtils.runOnUiThread {
                        rootView.findViewById<TextView>(R.id.comments).text = (response as APIInterface.ReportAgenda).totalComments.toString()
                        rootView.findViewById<TextView>(R.id.rating).text = Utils.format(response.averageRating)
                        rootView.findViewById<TextView>(R.id.likes).text = response.totalLikes.toString()

                        (item as CalendarItem).likes = response.totalLikes
                        // Persists the fetched like total that was just copied onto the entry, so
                        // a later offline visit shows that figure.
                        App.getInstance().database.calendarDao.update(item as CalendarItem)
                    }
                } else{
                    // A null response counts as a failure and is reported with a short toast.
                    Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                }
            }

        }, item.id)

        rootView.findViewById<View>(R.id.comment_button_top).setOnClickListener(commentListener)
        rootView.findViewById<View>(R.id.rating_button_top).setOnClickListener(ratingListener)
    }

    /**
     * When online, opens ItemComments with the entry id under CalendarId, IsInfoType false and the
     * title as INFO_THEME. When offline, it only shows a toast.
     */
    private val commentListener = object : View.OnClickListener{
        override fun onClick(v: View?) {

            if (Utils.isOnline(activity!!)) {
                val frag = ItemComments()
                val data = Bundle()
                data.putInt("CalendarId", item.id)
                data.putBoolean("IsInfoType", false)
                data.putString("INFO_THEME", item.title)

                frag.arguments = data

                Utils.createFragment(this@CalendarDetailFragment, frag)
            }
            else
                Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Works like commentListener but opens ItemRatings, whose arguments use Is_Info and InfoId in
     * place of IsInfoType and CalendarId.
     */
    private val ratingListener = object: View.OnClickListener{
        override fun onClick(v: View?) {

            if (Utils.isOnline(activity!!)) {
                val data = Bundle()
                val frag = ItemRatings()
                data.putBoolean("Is_Info", false)
                data.putInt("InfoId", item.id)
                data.putString("INFO_THEME", item.title)

                frag.arguments = data

                Utils.createFragment(this@CalendarDetailFragment, frag)
            }
            else
                Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    override fun setBottomButtons(v: View) {
        super.setBottomButtons(v)



        val item = (item as CalendarItem)
        val videoLink = item.videoLink
        val videoButton = v.findViewById<ImageView>(R.id.video_button_icon)
        val spaceButton = v.findViewById<View>(R.id.video_button)

        // Passes the entry's video link, the icon and its surrounding button view to
        // Utils.startYoutubeWithFullscreenOption.
        Utils.startYoutubeWithFullscreenOption(activity!!, videoLink, videoButton, spaceButton)
    }
}
