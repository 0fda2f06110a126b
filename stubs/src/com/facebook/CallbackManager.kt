// Stands in for the Facebook SDK's CallbackManager (sign-in service): hands a login's result to the callback
// registered with LoginManager. No Facebook answers here, so every login ends cancelled.
package com.facebook

import android.content.Intent
import com.facebook.login.LoginResult

interface CallbackManager {

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = LoginCallbackManager()
    }
}

internal class LoginCallbackManager : CallbackManager {

    var callback: FacebookCallback<LoginResult>? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (!FacebookSdk.isFacebookRequestCode(requestCode)) return false
        callback?.onCancel()
        return true
    }
}
