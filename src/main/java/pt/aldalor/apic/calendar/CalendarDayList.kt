/*
 * Shows a day picker whose four buttons each open a CalendarLocalList for one day. onCreateView
 * inflates the layout and sets the navigation bar title. It then creates one Bundle and one
 * CalendarLocalList, which all four click listeners share. A click writes that button's
 * SelectedDay and NavbarTitle into the shared bundle, attaches the bundle as the list's arguments
 * and hands the list to hostTransaction.
 */
package pt.aldalor.apic.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic.hostTransaction

class CalendarDayList : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.pre_calendar_day, container, false)

        // These are created once per view. Every click therefore overwrites the same two keys in
        // this one bundle and reuses the same list instance instead of building a new one.
        val bundle = Bundle()
        val frag = CalendarLocalList()
        Utils.navigationBar(rootView, getString(R.string.calendar_label), activity!!)

        rootView.findViewById<View>(R.id.button0).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The four listeners differ only in these two strings, which are stored under the
                // SelectedDay and NavbarTitle keys.
                bundle.putString("SelectedDay", "15/04")
                bundle.putString("NavbarTitle", "15 ABRIL")
                frag.arguments = bundle
                hostTransaction(this@CalendarDayList, frag)
            }
        })

        rootView.findViewById<View>(R.id.button1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                bundle.putString("SelectedDay", "16/04")
                bundle.putString("NavbarTitle", "16 ABRIL")
                frag.arguments = bundle
                hostTransaction(this@CalendarDayList, frag)
            }
        })

        rootView.findViewById<View>(R.id.button2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                bundle.putString("SelectedDay", "17/04")
                bundle.putString("NavbarTitle", "17 ABRIL")
                frag.arguments = bundle
                hostTransaction(this@CalendarDayList, frag)
            }
        })

        rootView.findViewById<View>(R.id.button3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                bundle.putString("SelectedDay", "18/04")
                bundle.putString("NavbarTitle", "18 ABRIL")
                frag.arguments = bundle
                hostTransaction(this@CalendarDayList, frag)
            }
        })

        return rootView
    }
}
