/*
 * Shows three room buttons for one chosen day and opens the Calendar screen with that room's
 * events for the day. The "SelectedDay" and "NavbarTitle" arguments must be present, because the
 * `!!` operators throw if either is missing. The date is converted once, when the view is created,
 * into the back office's day format. Each click handler then reuses that converted string for its
 * query.
 */
package pt.aldalor.apic.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import java.sql.SQLException
import java.text.ParseException
import java.text.SimpleDateFormat
import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic.hostTransaction
import pt.aldalor.backend.database.tables.CalendarItem

class CalendarLocalList : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.calendar_local_list, container, false)
        val selectedDay = arguments!!.getString("SelectedDay")
        val navbarTitle = arguments!!.getString("NavbarTitle")

        Utils.navigationBar(rootView, navbarTitle!!, activity!!)

        var date: String? = null

        try {
            val sdf = SimpleDateFormat("dd/MM/yyyy")
            // SelectedDay holds only day and month, so the year of the event's sessions is
            // appended to fit the pattern, e.g. "05/03" of a 2019 event becomes "05/03/2019".
            val year = App.instance.database.getCurrentCalendarEvents(App.instance.backOffice.currentIssuer, 1, true).firstOrNull()?.startDate?.takeLast(5)
            // If parsing fails, execution jumps to the catch block before the assignment below, so
            // `date` stays null and every room query then receives null as its date.
            val d = sdf.parse("${selectedDay!!}$year")
            date = App.instance.backOffice.dayFormat.format(d!!)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // This read-only copy lets the three click lambdas capture a fixed value instead of the
        // mutable `date`.
        val finalDate = date

        rootView.findViewById<View>(R.id.button0).setOnClickListener {
            try {
                // The string argument is the room code used to filter the events. The same code is
                // passed on to Calendar together with the raw `selectedDay`, not the converted
                // date.
                val info = App.instance.database.getCurrentCalendarEvents(App.instance.backOffice.currentIssuer, "AUDITORIO", finalDate)
                hostTransaction(this, Calendar.newInstance(info as ArrayList<CalendarItem>, selectedDay, "AUDITORIO"))
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }

        rootView.findViewById<View>(R.id.button1).setOnClickListener {
            try {
                // Same flow as button0, with room code "SALAA".
                val info = App.instance.database.getCurrentCalendarEvents(App.instance.backOffice.currentIssuer, "SALAA", finalDate)
                hostTransaction(this, Calendar.newInstance(info as ArrayList<CalendarItem>, selectedDay, "SALAA"))
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }

        rootView.findViewById<View>(R.id.button2).setOnClickListener {
            try {
                // Same flow as button0, with room code "SALAB".
                val info = App.instance.database.getCurrentCalendarEvents(App.instance.backOffice.currentIssuer, "SALAB", finalDate)
                hostTransaction(this, Calendar.newInstance(info as ArrayList<CalendarItem>, selectedDay, "SALAB"))
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }

        return rootView
    }
}
