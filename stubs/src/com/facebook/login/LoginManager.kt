// Stands in for the Facebook SDK's LoginManager (sign-in service): signs nobody in. A login comes back to
// the fragment's onActivityResult, as a real one would, as cancelled.
package com.facebook.login

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookSdk
import com.facebook.LoginCallbackManager

class LoginManager private constructor() {

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        (callbackManager as LoginCallbackManager).callback = callback
    }

    @Suppress("DEPRECATION")
    fun logInWithReadPermissions(fragment: Fragment, permissions: Collection<String>) {
        Handler(Looper.getMainLooper()).post {
            fragment.onActivityResult(FacebookSdk.LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null)
        }
    }

    /** Nobody is ever signed in through this stand-in, so there is no session to end. */
    fun logOut() {}

    companion object {
        private val shared = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = shared
    }
}
