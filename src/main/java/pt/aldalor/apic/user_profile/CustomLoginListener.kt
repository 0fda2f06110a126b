package pt.aldalor.apic.user_profile

import android.view.View
import android.widget.TextView

import pt.aldalor.apic.R
import pt.aldalor.backend.services.Listener

/**
 * Answer of backOffice.loginUser for an e-mail and password login. A user in the answer becomes the
 * issuer's session and the profile reopens signed in. Otherwise the error shows under the form: a
 * rejected login ("401"/"403") as invalid data, any other failure as the generic error, and the wait
 * bar closes.
 */
class CustomLoginListener(private val fragment: UserProfile, private val error: TextView, private val rootView: View) : Listener<Any> {

    override fun onResponse(response: Any?) {
        if (saveUserSession(response)) {
            fragment.updateLayout()
        } else if (fragment.isAdded) {
            error.text = fragment.getString(
                    if (response == "401" || response == "403") R.string.dados_invalidos else R.string.error_message)
            error.visibility = View.VISIBLE
            fragment.enableDisableLoginsButton(rootView, true)
        }
    }
}
