/*
 * A photo chosen from the camera or the gallery is decoded in onActivityResult and kept only as
 * the chosen_photo image; submit reads it back from there. The uri field ties the camera launch to
 * its result. In submit, one listener handles the answer for both the text-only path and the photo
 * path. With a photo, the bitmap is encoded, then uploaded, and createPost runs only after the
 * upload's answer carries a file URL. The controls stay disabled from the moment of sending until
 * the listener gets an answer.
 */
package pt.aldalor.apic.social_feed

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.JsonObject

import java.text.SimpleDateFormat
import java.util.Calendar

import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener

/**
 * Writes a new post to the social feed, on the same layout as EditPost: a text of 5 to 300
 * characters and an optional photo from the camera or the gallery. The photo is uploaded first
 * (backOffice.uploadFile) and its URL goes into the post; then backOffice.createPost sends it once.
 * The back office shows it in the feed after approval, and SocialFeed reloads when this screen closes.
 */
class NewPost : Fragment() {

    /**
     * These request codes tell onActivityResult whether the image came from the gallery or from
     * the camera.
     */
    private val IMAGE_FROM_GALLERY = 2
    private val REQUEST_IMAGE_CAPTURE = 1
    private val MAX_CHARACTERS = 300

    /**
     * The MediaStore entry the camera app writes into; read back in onActivityResult.
     */
    private var uri: Uri? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.social_feed_new_post, container, false)
        Utils.navigationBar(rootView, getString(R.string.app_name), requireActivity())

        val issuer = App.instance.backOffice.currentIssuer
        // The picture and the name are stored under keys suffixed with the current issuer, so each
        // issuer has its own profile.
        Glide.with(this).load(App.instance.preferences.getString("ProfilePicture_$issuer", ""))
                .apply(RequestOptions().centerCrop().placeholder(R.drawable.login_template))
                .into(rootView.findViewById<ImageView>(R.id.profile_image))
        rootView.findViewById<TextView>(R.id.user_name).text =
                App.instance.preferences.getString("Username_$issuer", getString(R.string.no_session))

        val text = rootView.findViewById<EditText>(R.id.comment_text)
        val count = rootView.findViewById<TextView>(R.id.character_count)
        count.text = "0/$MAX_CHARACTERS"
        text.addTextChangedListener(object : TextWatcher {
            // If a paste brings the text to 305 characters, this drops one character per call
            // until 300 remains, and only that last call sets the label to "300/300".
            override fun afterTextChanged(editable: Editable) {
                // Past the limit the last character is dropped, which calls this again.
                if (editable.length > MAX_CHARACTERS) editable.delete(editable.length - 1, editable.length)
                else count.text = "" + editable.length + "/" + MAX_CHARACTERS
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        val addPhoto = rootView.findViewById<TextView>(R.id.add_photo)
        addPhoto.visibility = View.VISIBLE
        addPhoto.setOnClickListener { showPhotoPickMethodDialog() }

        rootView.findViewById<ImageView>(R.id.close).setOnClickListener {
            // Only typed text asks for confirmation; a chosen photo with an empty text closes at
            // once.
            if (text.text.isEmpty()) {
                requireActivity().onBackPressed()
            } else {
                AlertDialog.Builder(activity).setMessage(getString(R.string.edit_post)).setNegativeButton(getString(R.string.nao), null)
                        .setPositiveButton(getString(R.string.sim)) { _, _ -> requireActivity().onBackPressed() }.show()
            }
        }

        rootView.findViewById<ImageView>(R.id.add_post).setOnClickListener { submit(rootView) }
        return rootView
    }

    private fun submit(rootView: View) {
        val text = rootView.findViewById<EditText>(R.id.comment_text)
        // Only the lower bound is checked here, because the watcher already keeps the text at 300
        // characters or fewer.
        if (text.length() < 5) {
            AlertDialog.Builder(activity).setMessage(getString(R.string.minimum_caracthers)).setNeutralButton(getString(R.string.ok), null).show()
            return
        }
        Toast.makeText(activity, getString(R.string.submiting_new_post_edit), Toast.LENGTH_SHORT).show()
        // Disabling these blocks a second submit while a request is running; any answer enables
        // them again.
        val controls = listOf(rootView.findViewById<View>(R.id.add_post), text, rootView.findViewById<View>(R.id.add_photo))
        for (control in controls) control.isEnabled = false

        val post = JsonObject()
        post.addProperty("text", text.text.toString())
        val listener = object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // If the fragment has left its activity, the answer is ignored, since getString
                // and requireActivity would throw.
                if (!isAdded) return
                for (control in controls) control.isEnabled = true
                // For this listener a null response means success; any other value, including the
                // "error" forwarded from a failed upload, shows the error dialog.
                if (response == null) {
                    Toast.makeText(activity, getString(R.string.success_new_post), Toast.LENGTH_SHORT).show()
                    requireActivity().onBackPressed()
                } else {
                    AlertDialog.Builder(activity).setMessage(getString(R.string.error_message)).setNeutralButton(getString(R.string.ok), null).show()
                }
            }
        }
        // The value is -1 when no user id is stored for the issuer, and it is sent as is.
        val userId = App.instance.preferences.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1)

        // The cast yields null when no photo was chosen or the image is not a BitmapDrawable; both
        // lead to a text-only post.
        val drawable = rootView.findViewById<ImageView>(R.id.chosen_photo).drawable as? BitmapDrawable
        if (drawable == null) {
            App.instance.backOffice.createPost(userId, post, listener)
            return
        }
        // The JPEG is encoded off the main thread; the upload's answer arrives on the main thread.
        object : AsyncTask<Void, Void, String>() {
            override fun doInBackground(vararg params: Void?): String = Utils.getImageBase64(drawable.bitmap)

            override fun onPostExecute(file: String) {
                val photo = JsonObject()
                // The name is the local time to the second, such as eight date digits, an
                // underscore and six time digits.
                photo.addProperty("filename", SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().time))
                photo.addProperty("file", file)
                App.instance.backOffice.uploadFile(photo, object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        // The post is created only once the upload returns a URL, which goes into
                        // the post as "photo".
                        if (response is APIInterface.UploadFileResponse) {
                            post.addProperty("photo", response.fileUrl)
                            App.instance.backOffice.createPost(userId, post, listener)
                        } else {
                            // Null is replaced so that a failed upload cannot reach the listener
                            // as a success.
                            listener.onResponse(response ?: "error")
                        }
                    }
                })
            }
        }.execute()
    }

    private fun showPhotoPickMethodDialog() {
        val dialogClickListener = DialogInterface.OnClickListener { di, which ->
            // 0 and 1 follow the order of the items below.
            try {
                when (which) {
                    0 -> {
                        val values = ContentValues()
                        // Appending the current time in milliseconds gives each camera entry a
                        // different title.
                        values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name) + Calendar.getInstance().timeInMillis)
                        // The URI of this new entry is kept in the field, because the camera's
                        // result intent is not read for it.
                        uri = requireActivity().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri), REQUEST_IMAGE_CAPTURE)
                    }
                    1 -> startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), IMAGE_FROM_GALLERY)
                }
            } catch (e: Exception) {
                // No permission, or no app for the intent.
                e.printStackTrace()
                // Any exception from the launch shows the same message.
                AlertDialog.Builder(activity).setMessage(getString(R.string.no_permissions_camera)).setNeutralButton(getString(R.string.close), null).show()
            }
            // The dialog is dismissed whether the launch worked or not.
            di.dismiss()
        }
        AlertDialog.Builder(activity).setItems(arrayOf(getString(R.string.take_picture), getString(R.string.choose_from_gallery)), dialogClickListener).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick leaves any photo chosen earlier in place.
        if (resultCode != Activity.RESULT_OK) return
        val picture = when (requestCode) {
            // The gallery returns its URI in the intent, while the camera wrote into the uri
            // prepared before it was launched.
            IMAGE_FROM_GALLERY -> data?.data
            REQUEST_IMAGE_CAPTURE -> uri
            else -> null
        } ?: return
        try {
            // The image is decoded at full size with no sampling; use closes the stream, and a
            // failure to open it lands in the catch.
            val selectedImage = requireActivity().contentResolver.openInputStream(picture).use { BitmapFactory.decodeStream(it) }
            // If the view no longer exists when the result arrives, the bitmap is not shown.
            if (selectedImage != null) view?.findViewById<ImageView>(R.id.chosen_photo)?.setImageBitmap(selectedImage)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
