/*
 * Entry screen for the feed, with two buttons that each open a SocialFeed through the host
 * activity's performTransaction. The wall button opens it with no arguments. The personal button
 * first checks for a stored username, then either opens the feed with "isPersonalFeed" set to true
 * or shows the no_login message.
 */
package pt.aldalor.apic.social_feed

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import pt.aldalor.apic.App
import pt.aldalor.apic.ChildEventMainActivity
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils

class PreSocialFeed : Fragment() {
    companion object {
        /**
         * A session exists when a non-empty username is stored under a key that ends in the
         * current issuer. A missing key falls back to "" and counts as no session.
         */
        private fun checkUserHasSession(): Boolean {
            val pref = App.instance.preferences
            val username = pref.getString("Username_${App.instance.backOffice.currentIssuer}", "")
            return username != ""
        }
    }

    private var activity: ChildEventMainActivity? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.pre_social_feed, container, false)
        Utils.navigationBar(view, getString(R.string.feed), requireActivity())

        // The cast throws if the host is any other activity. The reference is kept here so the
        // click handlers below can use it.
        activity = requireActivity() as ChildEventMainActivity

        val btmural = view.findViewById<Button>(R.id.btmural)
        val btmypub = view.findViewById<Button>(R.id.btmypub)

        // Handler for transactions
        btmypub.setOnClickListener {
            if (checkUserHasSession()) {
                val bundle = Bundle()
                bundle.putBoolean("isPersonalFeed", true)
                val socialFeed = SocialFeed()
                socialFeed.arguments = bundle
                activity!!.performTransaction(socialFeed)
            } else
                AlertDialog.Builder(requireContext())
                    .setMessage(getString(R.string.no_login))
                    .setPositiveButton("OK") { _, _ -> }
                    .show()
        }

        btmural.setOnClickListener {
            // The wall is opened with no session check and no arguments, so SocialFeed receives no
            // "isPersonalFeed" flag.
            activity!!.performTransaction(SocialFeed())
        }


        return view
    }
}
