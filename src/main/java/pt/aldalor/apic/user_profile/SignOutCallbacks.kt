package pt.aldalor.apic.user_profile

import android.util.Log

import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status

/**
 * Result of the Google sign-out that follows a failed Google sign-in. Nothing waits on it, so it is
 * only logged.
 */
object GoogleSignOutCallback : ResultCallback<Status> {
    override fun onResult(status: Status) {
        Log.d(UserProfile.TAG, "Google sign-out after a failed login: " + status.statusCode)
    }
}

/**
 * Result of the Google sign-out done by UserProfile.Logout. The local session is already gone, so it
 * is only logged.
 */
object LogoutSignOutCallback : ResultCallback<Status> {
    override fun onResult(status: Status) {
        Log.d(UserProfile.TAG, "Google sign-out on logout: " + status.statusCode)
    }
}
