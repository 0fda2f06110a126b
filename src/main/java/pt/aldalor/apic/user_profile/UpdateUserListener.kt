package pt.aldalor.apic.user_profile

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener

/**
 * Answer of backOffice.updateUser. On success (the saved user, which BackOffice has stored in the
 * issuer's profile keys) the edits become the shown profile and the screen leaves edit mode with the
 * same texts and visibility goBack sets; the public switch, when given, is kept as IsPublic_. On
 * failure the edits stay open and an error toast shows.
 */
class UpdateUserListener(private val fragment: UserProfile,
                         private val username: TextView, private val usernameEdit: EditText,
                         private val email: TextView, private val emailEdit: EditText,
                         private val phoneNumber: TextView, private val phoneNumberEdit: EditText,
                         private val userPhoto: ImageView, private val userPhotoEdit: ImageView,
                         private val logout: Button, private val edit: Button,
                         private val publicLabel: TextView?, private val publicBox: LinearLayout?, private val publicSwitch: Switch?) : Listener<Any> {

    override fun onResponse(response: Any?) {
        if (!fragment.isAdded) return
        if (response !is APIInterface.User) {
            Toast.makeText(fragment.requireActivity(), fragment.getString(R.string.error_message), Toast.LENGTH_SHORT).show()
            fragment.enableDisableLoginsButton(fragment.rootView, true)
            return
        }

        val editor = fragment.preferences.edit().putBoolean("EDITING_PROFILE", false)
        if (publicSwitch != null) editor.putBoolean("IsPublic_" + App.getInstance().backOffice.currentIssuer, publicSwitch.isChecked)
        editor.apply()

        username.text = usernameEdit.text
        email.text = emailEdit.text
        phoneNumber.text = phoneNumberEdit.text
        for (shown in listOf(username, email, phoneNumber, userPhoto)) shown.visibility = View.VISIBLE
        for (editing in listOf(usernameEdit, emailEdit, phoneNumberEdit, userPhotoEdit)) editing.visibility = View.GONE
        publicLabel?.visibility = View.VISIBLE
        publicBox?.visibility = View.GONE
        edit.text = fragment.getString(R.string.edit_information)
        logout.setText(R.string.logout)
        fragment.fetchUserPicture(userPhoto)

        fragment.enableDisableLoginsButton(fragment.rootView, true)
    }
}
