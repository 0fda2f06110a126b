package pt.aldalor.apic.user_profile

import android.widget.Toast

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult

import pt.aldalor.apic.R

/**
 * Result of the Facebook login. On success it signs in on the back office through
 * UserProfile.loginSocial with the person's name, e-mail, picture and access token. A cancel or an
 * error lets the user try again.
 */
class FacebookLoginCallback(private val fragment: UserProfile) : FacebookCallback<LoginResult> {

    override fun onSuccess(result: LoginResult) {
        if (fragment.isAdded) {
            fragment.loginSocial(result.email, UserProfile.FACEBOOK_LOGIN_TYPE, result.name, result.pictureUrl,
                    result.accessToken.token, UserProfile.FACEBOOK_LOGIN_TYPE)
        }
    }

    override fun onCancel() {
        if (fragment.isAdded) fragment.enableDisableLoginsButton(fragment.rootView, true)
    }

    override fun onError(error: FacebookException) {
        if (fragment.isAdded) {
            Toast.makeText(fragment.requireActivity(), fragment.getString(R.string.login_error), Toast.LENGTH_SHORT).show()
            fragment.enableDisableLoginsButton(fragment.rootView, true)
        }
    }
}
