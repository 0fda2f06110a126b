package pt.aldalor.backend.services

import android.app.Activity

/**
 * Receives the answer of one BackOffice call, always on the main thread.
 *
 * BackOffice ends every call with exactly one onResponse: the data, null for a command that
 * succeeded, or an error String (see BackOffice). Callers override either onResponse or the
 * request methods: the default onResponse turns a "401"/"403" answer into
 * requestAuthenticationError, any other String into requestError, and anything else into
 * requestOk.
 */
interface Listener<in T> {

    fun onResponse(response: T?) {
        when {
            response == "401" || response == "403" -> requestAuthenticationError(response as String, false)
            response is String -> requestError(response, true, null)
            else -> requestOk()
        }
    }

    fun requestOk() {}

    fun requestError(error: String?, canRetry: Boolean, recoverFunction: ((Boolean) -> Unit)?) {}

    fun requestAuthenticationError(errorMessage: String?, userAction: Boolean?) {}

    fun softwareIsObsolete(value: Int) {}

    fun updateApplication(url: String) {}

    fun getActivity(): Activity = throw UnsupportedOperationException("This listener has no activity")
}
