package pt.aldalor.apic.user_profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.gson.JsonObject

import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.backend.services.Listener

/**
 * Registers a user on the back office from a name, e-mail and password, then signs in with them
 * exactly like the login form (CustomLoginListener), which reopens the profile signed in and so also
 * closes this screen. Opened from UserProfile's register link, which sits under it with the tag
 * "UserProfile"; the optional "Lat"/"Long" arguments are the last known location.
 */
class UserRegister : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.user_register, container, false)
        Utils.navigationBar(rootView, getString(R.string.register_label), requireActivity())
        rootView.findViewById<View>(R.id.show_hide_pw)
                .setOnTouchListener(PasswordToggleListener(rootView.findViewById(R.id.form_password)))
        rootView.findViewById<View>(R.id.submit).setOnClickListener { register(rootView) }
        return rootView
    }

    // The checks of the profile, shown one at a time under the form: offline, a name under 3
    // characters, a bad e-mail, an empty password.
    private fun register(rootView: View) {
        val name = rootView.findViewById<EditText>(R.id.form_name).text.toString().trim()
        val email = rootView.findViewById<EditText>(R.id.form_email).text.toString().trim()
        val password = rootView.findViewById<EditText>(R.id.form_password).text.toString()
        val error = rootView.findViewById<TextView>(R.id.error)
        val message = when {
            !Utils.isOnline(requireActivity()) -> R.string.no_internet
            name.length < 3 -> R.string.name_minimum
            !Utils.validEmail(email) -> R.string.invalid_email
            password.isEmpty() -> R.string.no_password
            else -> 0
        }
        if (message != 0) {
            error.text = getString(message)
            error.visibility = View.VISIBLE
            return
        }
        error.visibility = View.INVISIBLE

        val profile = parentFragmentManager.findFragmentByTag("UserProfile") as UserProfile
        profile.enableDisableLoginsButton(rootView, false)
        val user = getUserJson(name, email, password)
        App.getInstance().backOffice.registerUser(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (response is String) {
                    if (isAdded) {
                        error.text = getString(R.string.register_error)
                        error.visibility = View.VISIBLE
                        profile.enableDisableLoginsButton(rootView, true)
                    }
                } else {
                    App.getInstance().backOffice.loginUser(CustomLoginListener(profile, error, rootView), user)
                }
            }
        }, user)
    }

    // The same user JSON as UserProfile sends for a custom login, so it also serves to sign in.
    private fun getUserJson(name: String, email: String, password: String): JsonObject {
        val user = JsonObject()
        user.addProperty("name", name)
        user.addProperty("email", email)
        user.addProperty("password", password)
        user.addProperty("deviceToken", App.getInstance().preferences.getString("NotificationCode", null))
        user.addProperty("picture", "")
        user.addProperty("deviceType", "android")
        user.addProperty("socialNetwork", false)
        user.addProperty("loginType", "custom")
        user.addProperty("appVersion", UserProfile.getDevice() + " | " + UserProfile.getAndroidVersion() + " | "
                + UserProfile.getVersionCode(requireActivity()))
        arguments?.getString("Lat")?.toDoubleOrNull()?.let { user.addProperty("latitude", it) }
        arguments?.getString("Long")?.toDoubleOrNull()?.let { user.addProperty("longitude", it) }
        return user
    }
}
