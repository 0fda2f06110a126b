package pt.aldalor.apic.user_profile

import android.view.View
import android.widget.TextView

import pt.aldalor.apic.R
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener

/**
 * Answer of backOffice.loginUser for an e-mail and password login. On a user (which BackOffice has
 * stored as the issuer's session) the profile reopens signed in. Otherwise the error shows under the
 * form, and the wait bar closes: "error" (no answer from the server) as the generic error, a refusal
 * (the server's message) as invalid data.
 */
class CustomLoginListener(private val fragment: UserProfile, private val error: TextView, private val rootView: View) : Listener<Any> {

    override fun onResponse(response: Any?) {
        if (response is APIInterface.User) {
            fragment.updateLayout()
        } else if (fragment.isAdded) {
            error.text = fragment.getString(
                    if (response == "error") R.string.error_message else R.string.dados_invalidos)
            error.visibility = View.VISIBLE
            fragment.enableDisableLoginsButton(rootView, true)
        }
    }
}
