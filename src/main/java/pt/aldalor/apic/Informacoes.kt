/*
 * Shows the information screen, whose three buttons each open a DetailedList fragment. A click
 * writes a tag, a navigation bar title and INFO_THEME into one shared Bundle, sets that Bundle as
 * the fragment's arguments, and asks the hosting MainActivity to display the fragment.
 */
package pt.aldalor.apic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import pt.aldalor.apic.lists.DetailedList
import pt.aldalor.apic.main_menu.INFO_THEME

class Informacoes : Fragment() {


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.informacoes, container, false)

        // One Bundle and one DetailedList are created per view inflation and shared by all three
        // listeners, so each click overwrites the same keys and the last click's values are the
        // ones the fragment sees.
        val b = Bundle()
        val f = DetailedList()

        val title = getString(R.string.infos_label)
        // activity!! throws if the fragment is not attached when the view is built.
        Utils.navigationBar(rootView, title, activity!!)

        rootView.findViewById<View>(R.id.button0).setOnClickListener {
            b.putString("Tag", "SC")
            b.putString("NavbarTitle", "Steering Committee")
            b.putString("INFO_THEME", INFO_THEME)
            // The host must be a MainActivity, or the cast on the next call fails.
            f.arguments = b

            (activity as MainActivity).performTransaction(f)

        }

        rootView.findViewById<View>(R.id.button1).setOnClickListener {
            b.putString("Tag", "PET")
            b.putString("NavbarTitle", "Planta exposição técnica")
            b.putString("INFO_THEME", INFO_THEME)
            f.arguments = b

            (activity as MainActivity).performTransaction(f)
        }

        rootView.findViewById<View>(R.id.button2).setOnClickListener {
            b.putString("Tag", "SEC")
            b.putString("NavbarTitle", "Secretariado")
            b.putString("INFO_THEME", INFO_THEME)
            f.arguments = b

            (activity as MainActivity).performTransaction(f)

        }

        return rootView
    }
}
