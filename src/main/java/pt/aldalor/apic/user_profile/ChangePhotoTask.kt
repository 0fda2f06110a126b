package pt.aldalor.apic.user_profile

import android.graphics.Bitmap
import android.os.AsyncTask
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast

import com.google.gson.JsonObject

import java.text.SimpleDateFormat
import java.util.Calendar

import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener

/**
 * Uploads a new profile photo. The JPEG is encoded off the main thread (Utils.getImageBase64 keeps
 * it under MB_3), then sent with backOffice.uploadFile. The returned URL becomes ProfilePicture_ of
 * the issuer and is saved on the back office through UserProfile.updateUser, which sends the picture
 * from that key and whose listener reloads the photo. The photo button is enabled again in every case.
 */
class ChangePhotoTask(private val fragment: UserProfile, private val userPhotoEdit: FrameLayout,
                      private val photo: Bitmap) : AsyncTask<Void, Void, String>() {

    override fun doInBackground(vararg params: Void?): String {
        return Utils.getImageBase64(photo)
    }

    override fun onPostExecute(file: String) {
        val upload = JsonObject()
        upload.addProperty("filename", SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().time))
        upload.addProperty("file", file)
        App.getInstance().backOffice.uploadFile(upload, object : Listener<Any> {
            override fun onResponse(response: Any?) {
                userPhotoEdit.isEnabled = true
                if (!fragment.isAdded) return
                if (response is APIInterface.UploadFileResponse && response.fileUrl != null) {
                    fragment.preferences.edit()
                            .putString("ProfilePicture_" + App.getInstance().backOffice.currentIssuer, response.fileUrl).apply()
                    val v = fragment.rootView
                    fragment.updateUser(v.findViewById<Button>(R.id.editInfo), v.findViewById(R.id.logout),
                            v.findViewById(R.id.userphoto), v.findViewById(R.id.userphoto_edit),
                            v.findViewById(R.id.username), v.findViewById(R.id.usernameEdit),
                            v.findViewById(R.id.email), v.findViewById(R.id.emailEdit),
                            v.findViewById(R.id.phoneNumber), v.findViewById(R.id.phoneNumberEdit), null, null, null)
                } else {
                    Toast.makeText(fragment.requireActivity(), fragment.getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                    fragment.enableDisableLoginsButton(fragment.rootView, true)
                }
            }
        })
    }
}
