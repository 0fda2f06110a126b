/*
 * Lets the user edit the text of the current issuer's saved post and optionally attach a photo,
 * then sends the change to the backend. onCreateView fills the screen from preferences keyed by
 * the current issuer (picture, user name, saved post text) and wires the close confirmation, the
 * character counter and the submit button. On submit the text and any drawable on chosen_photo
 * become a JSON post: with a photo, uploadFile runs first and its URL is added before editPost;
 * without one, editPost runs directly. Photos arrive through showPhotoPickMethodDialog, then a
 * camera or gallery activity, then onActivityResult and addChosenPhoto, which puts the bitmap on
 * chosen_photo, the only place submit reads it from.
 */
package pt.aldalor.apic.social_feed

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.JsonObject
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Calendar
import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener

class EditPost : Fragment() {

    /**
     * The two request codes tell gallery and camera results apart in onActivityResult.
     */
    private val IMAGE_FROM_GALLERY = 2
    private val REQUEST_IMAGE_CAPTURE = 1
    /**
     * Bounds both the counter text and the TextWatcher that trims input.
     */
    private val MAX_CHARACTERS = 300
    /**
     * Set by dispatchTakePictureIntent to the MediaStore entry the camera writes into, and read
     * back in the camera branch of onActivityResult.
     */
    internal var uri: Uri? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(R.layout.social_feed_new_post, container, false)
        Utils.navigationBar(rootView, getString(R.string.app_name), activity!!)


        // The per-issuer picture is loaded only when it differs from this fixed URL; otherwise the
        // layout's own image stays.
        if (App.instance.preferences.getString("ProfilePicture_" + App.instance.backOffice.currentIssuer, "") != "https://media.example/filesevent/2036_photo.jpg") {
            Glide.with(context!!).load(App.instance.preferences.getString("ProfilePicture_" + App.instance.backOffice.currentIssuer, ""))
                .apply(RequestOptions().centerCrop())
                .into(rootView.findViewById<ImageView>(R.id.profile_image))
        }

        // With no stored name for this issuer, the no_session text is shown instead.
        rootView.findViewById<TextView>(R.id.user_name).text = App.instance.preferences.getString("Username_" + App.instance.backOffice.currentIssuer, getString(R.string.no_session))

        // The button starts hidden even though its click listener is set below.
        rootView.findViewById<TextView>(R.id.add_photo).visibility = View.INVISIBLE

        // Text saved under this issuer's PostComment_ key prefills the editor, with the cursor
        // moved to its end.
        val text = App.instance.preferences.getString("PostComment_" + App.instance.backOffice.currentIssuer, "")!!
        rootView.findViewById<EditText>(R.id.comment_text).setText(text)
        rootView.findViewById<EditText>(R.id.comment_text).setSelection(text.length)

        // Shows used and allowed characters, for example "42/300" for a 42-character text.
        rootView.findViewById<TextView>(R.id.character_count).text = "" + text.length + "/" + MAX_CHARACTERS

        rootView.findViewById<TextView>(R.id.add_photo).setOnClickListener { showPhotoPickMethodDialog() }

        rootView.findViewById<ImageView>(R.id.close).setOnClickListener {
            // "No" only dismisses the dialog; "Yes" goes back and drops the unsaved edit.
            AlertDialog.Builder(activity).setMessage(getString(R.string.edit_post)).setNegativeButton(getString(R.string.nao), null)
                .setPositiveButton(getString(R.string.sim)) { di, _ ->
                    di.dismiss()
                    activity!!.onBackPressed()
                }.show()
        }

        setSubmitButton(rootView)

        rootView.findViewById<EditText>(R.id.comment_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                val length = editable.length
                // Drop the last typed character once the limit is exceeded
                if (length > MAX_CHARACTERS)
                    // This removes the final character of the whole text, wherever the cursor is.
                    // The deletion fires afterTextChanged again, so a paste that reaches 302 is
                    // cut to 301, then 300, and only then does the else branch show "300/300".
                    editable.delete(length - 1, length)
                else
                    rootView.findViewById<TextView>(R.id.character_count).text = "" + length + "/" + MAX_CHARACTERS
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        return rootView
    }

    private fun setSubmitButton(rootView: View) {
        rootView.findViewById<ImageView>(R.id.add_post).setOnClickListener { view ->
            Log.e("BO", "POST click no botão")
            val editable = rootView.findViewById<EditText>(R.id.comment_text).text
            // Texts under five characters, such as "abcd", get the minimum-characters dialog and
            // send nothing.
            if (editable.isNotEmpty() && editable.length >= 5) {
                Toast.makeText(activity, getString(R.string.submiting_new_post_edit), Toast.LENGTH_SHORT).show()
                // Submit, editor and photo button stay disabled until an editPost callback turns
                // them back on, so a second tap cannot start a second request.
                view.isEnabled = false
                rootView.findViewById<EditText>(R.id.comment_text).isEnabled = false
                rootView.findViewById<TextView>(R.id.add_photo).isEnabled = false
                object : AsyncTask<Void, Void, Unit>() {
                    override fun doInBackground(vararg params: Void?) {
                        // The post carries "text" and, after a successful upload, "photo" with the
                        // returned URL.
                        val post = JsonObject()
                        val chosenPhoto = rootView.findViewById<ImageView>(R.id.chosen_photo)
                        val drawable = chosenPhoto.drawable
                        post.addProperty("text", editable.toString())

                        // Any drawable on chosen_photo counts as a photo to upload.
                        if (drawable != null) {
                            // The upload's file name is the current time in the pattern's
                            // year-month-day, underscore, hour-minute-second form.
                            val date = SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().time)
                            val photo = JsonObject()
                            photo.addProperty("filename", date)
                            // The cast relies on the drawable being a BitmapDrawable, which
                            // setImageBitmap in addChosenPhoto produces.
                            photo.addProperty("file", Utils.getImageBase64((drawable as BitmapDrawable).bitmap))
                            App.instance.backOffice.uploadFile(photo, object : Listener<Any> {
                                override fun onResponse(response: Any?) {
                                    // A null upload response shows the error dialog, but only
                                    // while the fragment is still added.
                                    if (response != null) {
                                        if (response is APIInterface.UploadFileResponse) {
                                            post.addProperty("photo", response.fileUrl)
                                            // The post id defaults to 0 and the user id to -1 when
                                            // this issuer has none stored.
                                            App.instance.backOffice.editPost(
                                                App.instance.preferences.getInt("PostId_" + App.instance.backOffice.currentIssuer, 0),
                                                App.instance.preferences.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1),
                                                post,
                                                object : Listener<Any> {
                                                    override fun onResponse(editResponse: Any?) {
                                                        // Once the fragment has left, its views and
                                                        // activity are no longer used.
                                                        if (!isAdded) return
                                                        view.isEnabled = true
                                                        rootView.findViewById<EditText>(R.id.comment_text).isEnabled = true
                                                        rootView.findViewById<TextView>(R.id.add_photo).isEnabled = true

                                                        // A null response is treated as success: a toast,
                                                        // then going back. Any other value shows the error
                                                        // dialog and leaves the user on the screen with the
                                                        // controls enabled again.
                                                        if (editResponse == null) {
                                                            if (activity != null)
                                                                Toast.makeText(
                                                                    activity,
                                                                    context!!.getString(R.string.success_post_edit),
                                                                    Toast.LENGTH_SHORT
                                                                ).show()
                                                            activity!!.onBackPressed()
                                                        } else {
                                                            AlertDialog.Builder(activity)
                                                                .setMessage(getString(R.string.error_message))
                                                                .setNeutralButton(getString(R.string.ok), null).show()
                                                        }
                                                    }
                                                }
                                            )
                                        }
                                    } else if (isAdded) {
                                        AlertDialog.Builder(activity).setMessage(getString(R.string.error_message)).setNeutralButton(getString(R.string.ok), null).show()
                                    }
                                }
                            })
                        }

                        // Without a photo the post is edited at once; with one, only after its upload,
                        // above.
                        if (drawable == null) App.instance.backOffice.editPost(
                            App.instance.preferences.getInt("PostId_" + App.instance.backOffice.currentIssuer, 0),
                            App.instance.preferences.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1),
                            post,
                            object : Listener<Any> {
                                override fun onResponse(response: Any?) {
                                    if (!isAdded) return
                                    // Controls are re-enabled before the outcome is known, so
                                    // after an error the user can edit and submit again.
                                    view.isEnabled = true
                                    rootView.findViewById<EditText>(R.id.comment_text).isEnabled = true
                                    rootView.findViewById<TextView>(R.id.add_photo).isEnabled = true
                                    if (response == null) {
                                        if (activity != null)
                                            Toast.makeText(activity, context!!.getString(R.string.success_post_edit), Toast.LENGTH_SHORT).show()
                                        activity!!.onBackPressed()
                                    } else {
                                        AlertDialog.Builder(activity).setMessage(getString(R.string.error_message)).setNeutralButton(getString(R.string.ok), null)
                                            .show()
                                    }
                                }
                            })

                    }
                }.execute()
            } else {
                AlertDialog.Builder(activity).setMessage(getString(R.string.minimum_caracthers)).setNeutralButton(getString(R.string.ok), null).show()
            }
        }
    }

    private fun showPhotoPickMethodDialog() {
        // The index in which matches the order of the items array built below: 0 is the camera, 1
        // the gallery.
        val dialogClickListener = DialogInterface.OnClickListener { di, which ->
            when (which) {
                0 -> dispatchTakePictureIntent()
                1 -> {
                    val pickPhoto = Intent(Intent.ACTION_PICK)
                    pickPhoto.type = "image/*"
                    try {
                        // A missing permission shows the no-permissions message instead of opening
                        // the picker.
                        startActivityForResult(pickPhoto, IMAGE_FROM_GALLERY)
                    } catch (e: SecurityException) {
                        e.printStackTrace()
                        AlertDialog.Builder(activity).setMessage(getString(R.string.no_permissions_camera)).setNeutralButton(getString(R.string.close), null)
                            .show()
                    }
                }
            }
            // The dialog closes after either choice, whether or not an activity started.
            di.dismiss()
        }
        AlertDialog.Builder(activity).setItems(arrayOf(getString(R.string.take_picture), getString(R.string.choose_from_gallery)), dialogClickListener).show()
    }

    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
        val values = ContentValues()
        // The app name plus the current milliseconds gives each capture its own title.
        values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name) + Calendar.getInstance().timeInMillis)
        try {
            // The full-size image goes into a new MediaStore entry, and the camera app is told to
            // write there through EXTRA_OUTPUT.
            uri = activity!!.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // When no app can take pictures, nothing is launched, although the MediaStore entry
            // has already been inserted.
            if (takePictureIntent.resolveActivity(activity!!.packageManager) != null) {
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
            }
        } catch (e: SecurityException) {
            e.printStackTrace()
            // A SecurityException from the insert or the launch shows the same permission message
            // as the gallery path.
            AlertDialog.Builder(activity).setMessage(getString(R.string.no_permissions_camera)).setNeutralButton(getString(R.string.close), null).show()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Gallery results carry the picked uri in data. Camera results written to EXTRA_OUTPUT may
        // come back with or without data, which is why the camera branch does not look at it.
        if (data != null && resultCode == Activity.RESULT_OK && requestCode == IMAGE_FROM_GALLERY) {
            val imageUri = data.data
            try {
                // use closes the stream whether or not decoding succeeds.
                val selectedImage = activity!!.contentResolver.openInputStream(imageUri!!).use { BitmapFactory.decodeStream(it) }
                // An item that is no image decodes to null and leaves the current photo unchanged.
                if (selectedImage != null) addChosenPhoto(selectedImage)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_IMAGE_CAPTURE) {
            try {
                // The saved entry's uri is turned into a file path and decoded from disk; any
                // exception leaves the current photo as it was.
                val selectedImage = BitmapFactory.decodeFile(
                    Utils.getRealPathFromURI(
                        uri!!,
                        activity as Activity
                    )
                )
                addChosenPhoto(selectedImage)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    private fun addChosenPhoto(selectedImage: Bitmap) {
        // Results can arrive after the view is gone, in which case the bitmap is dropped.
        val view = view
        if (view != null) {
            val chosenImage = view.findViewById<ImageView>(R.id.chosen_photo)
            if (chosenImage != null)
                chosenImage.setImageBitmap(selectedImage)
        }
    }

    override fun onDestroyView() {
        // Hides the soft keyboard using the window token of the view about to be destroyed, before
        // the superclass tears it down.
        val imm = view?.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
        super.onDestroyView()
    }
}
