package pt.aldalor.apic.user_profile

import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.backend.services.Listener

/**
 * The delete-account link of the signed-in profile. After a confirmation it asks the back office to
 * delete the issuer's user; once it is gone the session ends with Logout(0), which shows the
 * deleted-account toast. A failure keeps the account and shows the generic error.
 */
class DeleteAccountListener(private val fragment: UserProfile) : View.OnClickListener {

    override fun onClick(v: View) {
        AlertDialog.Builder(fragment.requireActivity())
                .setMessage(fragment.getString(R.string.delete_account_confirm))
                .setNegativeButton(fragment.getString(R.string.nao), null)
                .setPositiveButton(fragment.getString(R.string.sim)) { _, _ -> deleteAccount() }
                .show()
    }

    private fun deleteAccount() {
        if (!Utils.isOnline(fragment.requireActivity())) {
            Toast.makeText(fragment.requireActivity(), fragment.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            return
        }
        fragment.enableDisableLoginsButton(fragment.rootView, false)
        val userId = fragment.preferences.getInt("UserId_" + App.getInstance().backOffice.currentIssuer, -1)
        App.getInstance().backOffice.deleteUser(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (!fragment.isAdded) return
                fragment.enableDisableLoginsButton(fragment.rootView, true)
                if (response == null) {
                    fragment.Logout(0)
                } else {
                    Toast.makeText(fragment.requireActivity(), fragment.getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                }
            }
        }, userId)
    }
}
