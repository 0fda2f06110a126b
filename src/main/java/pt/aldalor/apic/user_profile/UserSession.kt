package pt.aldalor.apic.user_profile

import com.google.gson.Gson
import com.google.gson.JsonObject

import pt.aldalor.apic.App

/**
 * Stores the user that the back office answers with (loginUser, googleLogin, facebookLogin, getUser)
 * under the current issuer's profile keys, the ones UserProfile reads and Logout removes.
 *
 * The answer is read through Gson by its JSON names, so a model object and a JsonObject both work:
 * "user_id" (or "id"), "name", "email", "phone", "picture" and "guid". A name the answer lacks leaves
 * its key as it was. Returns false, storing nothing, for an error String, null, or an answer without
 * a user id.
 */
internal fun saveUserSession(response: Any?): Boolean {
    if (response == null || response is String) return false
    val tree = Gson().toJsonTree(response)
    if (!tree.isJsonObject) return false
    val user = tree.asJsonObject
    val id = (user.text("user_id") ?: user.text("id"))?.toIntOrNull() ?: return false

    val issuer = App.getInstance().backOffice.currentIssuer
    val editor = App.getInstance().preferences.edit().putInt("UserId_$issuer", id)
    for ((key, name) in listOf("Username_" to "name", "Email_" to "email", "Phone_" to "phone",
            "ProfilePicture_" to "picture", "GUID_" to "guid")) {
        val value = user.text(name)
        if (value != null) editor.putString(key + issuer, value)
    }
    editor.apply()
    return true
}

private fun JsonObject.text(name: String): String? {
    val element = get(name)
    return if (element != null && element.isJsonPrimitive) element.asString else null
}
