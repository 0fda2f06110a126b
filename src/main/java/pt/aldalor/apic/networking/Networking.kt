/*
 * Builds a networking menu whose three buttons send the host activity, cast to
 * ChildEventMainActivity, to the user profile, the QR reader activity or the networking list. The
 * QR reader starts at once when photo permissions are already held. Otherwise it starts from the
 * permission-result callback once a grant arrives. The list opens only for a stored username;
 * without one, a dialog is shown instead.
 */
package pt.aldalor.apic.networking

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import pt.aldalor.apic.App
import pt.aldalor.apic.ChildEventMainActivity
import pt.aldalor.apic.PHOTO_PERMISSIONS
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic.user_profile.UserProfile

class Networking : Fragment() {
    /**
     * Filled in onCreateView and read only by the profile button's listener; the other listeners
     * call getActivity() each time.
     */
    private var activity: Activity? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val v = inflater.inflate(R.layout.networking_menu, container, false)
        Utils.navigationBar(v, "Networking", getActivity()!!)
        activity = getActivity()
        val perfil = v.findViewById<Button>(R.id.perfil)
        val qrcode = v.findViewById<Button>(R.id.qrcode)
        val rede = v.findViewById<Button>(R.id.rede)
        perfil.setOnClickListener {
            (activity as ChildEventMainActivity?)!!.performTransaction(UserProfile())
        }
        qrcode.setOnClickListener {
            // A false result launches nothing here, so starting the reader then depends on
            // onRequestPermissionsResult.
            if (Utils.checkPhotoPermissions(this)) {
                (getActivity() as ChildEventMainActivity?)!!.startNewIntent(QRreader::class.java)
            }
        }
        rede.setOnClickListener {
            // The networking list requires a stored username for the current issuer
            if (App.instance.preferences.getString("Username_" + App.instance.backOffice.currentIssuer, "") != "") {
                (getActivity() as ChildEventMainActivity?)!!.performTransaction(NetworkingList())
            } else {
                Utils.showDialog(getActivity()!!, getString(R.string.no_login), -1)
            }
        }
        return v
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for any other request code are ignored.
        if (requestCode == PHOTO_PERMISSIONS) {
            if (Utils.checkGrantedPermissions(grantResults)) {
                (getActivity() as ChildEventMainActivity?)!!.startNewIntent(QRreader::class.java)
            }
        }
    }
}
