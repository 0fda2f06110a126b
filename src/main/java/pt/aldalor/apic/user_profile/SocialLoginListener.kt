package pt.aldalor.apic.user_profile

import android.widget.Toast

import pt.aldalor.apic.R
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener

/**
 * Answer of backOffice.googleLogin and facebookLogin. On a user (which BackOffice has stored as the
 * issuer's session) the profile reopens signed in; any other answer shows the login error and lets
 * the user try again.
 */
class SocialLoginListener(private val fragment: UserProfile) : Listener<Any> {

    override fun onResponse(response: Any?) {
        if (response is APIInterface.User) {
            fragment.updateLayout()
        } else if (fragment.isAdded) {
            Toast.makeText(fragment.requireActivity(), fragment.getString(R.string.login_error), Toast.LENGTH_SHORT).show()
            fragment.enableDisableLoginsButton(fragment.rootView, true)
        }
    }
}
