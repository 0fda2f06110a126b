package pt.aldalor.apic.user_profile

import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.gson.JsonObject

import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.backend.services.Listener

/**
 * The forgot-password link of the login form. It asks for the e-mail (starting from the one typed in
 * the form), checks it like the login does, and asks the back office to send a password reset to it.
 * The answer is shown in a dialog: the reset was sent, or it could not be done for that e-mail.
 */
class ForgotPasswordListener(private val fragment: UserProfile) : View.OnClickListener {

    override fun onClick(v: View) {
        val input = EditText(fragment.requireActivity())
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        input.setText(fragment.rootView.findViewById<TextView>(R.id.form_email).text)
        AlertDialog.Builder(fragment.requireActivity())
                .setTitle(fragment.getString(R.string.forgot_password_title))
                .setView(input)
                .setNegativeButton(fragment.getString(R.string.cancelar), null)
                .setPositiveButton(fragment.getString(R.string.send)) { _, _ -> recover(input.text.toString().trim()) }
                .show()
    }

    private fun recover(email: String) {
        val activity = fragment.requireActivity()
        val message = when {
            !Utils.isOnline(activity) -> R.string.no_internet
            !Utils.validEmail(email) -> R.string.invalid_email
            else -> 0
        }
        if (message != 0) {
            Toast.makeText(activity, fragment.getString(message), Toast.LENGTH_SHORT).show()
            return
        }
        fragment.enableDisableLoginsButton(fragment.rootView, false)
        val user = JsonObject()
        user.addProperty("email", email)
        App.getInstance().backOffice.recoverPassword(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (!fragment.isAdded) return
                fragment.enableDisableLoginsButton(fragment.rootView, true)
                AlertDialog.Builder(fragment.requireActivity())
                        .setMessage(fragment.getString(
                                if (response == null) R.string.forgot_password_sent else R.string.forgot_password_error))
                        .setNeutralButton(fragment.getString(R.string.ok), null)
                        .show()
            }
        }, user)
    }
}
