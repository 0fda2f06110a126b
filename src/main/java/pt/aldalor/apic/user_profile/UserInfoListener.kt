package pt.aldalor.apic.user_profile

import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener

/**
 * Answer of backOffice.getUser, asked each time the signed-in profile opens. BackOffice has stored
 * the fresh user in the issuer's profile keys, and the views show it (unless the user has started
 * editing). A session the server no longer knows ("401"/"403") is closed on the device too; any other
 * failure keeps the cached profile.
 */
class UserInfoListener(private val fragment: UserProfile) : Listener<Any> {

    override fun onResponse(response: Any?) {
        // A closed screen drops the answer, so a late answer cannot bring back a session logged
        // out meanwhile.
        if (!fragment.isAdded) return
        if (response == "401" || response == "403") {
            fragment.Logout(-1)
            return
        }
        if (response is APIInterface.User && !fragment.preferences.getBoolean("EDITING_PROFILE", false)) {
            fragment.setupSignedLayout(fragment.rootView)
        }
        fragment.enableDisableLoginsButton(fragment.rootView, true)
    }
}
