package pt.aldalor.apic.photos.selfie

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.microsoft.appcenter.analytics.Analytics
import java.io.File
import java.io.FileOutputStream
import pt.aldalor.apic.PHOTO_PERMISSIONS
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic.hostTransaction

/**
 * The selfie camera. The device's camera app takes the picture into a new file of
 * Pictures/<app name>; the picture then goes to PhotoAddSticker. The gallery button, which shows
 * the newest photo, opens PhotoGallery.
 */
class TakeAPhoto : Fragment() {

    /**
     * The file the camera app is writing into, kept across a recreation while it runs.
     */
    private var photoPath: String? = null
    private lateinit var galleryButton: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.selfie_take_photo, container, false)
        Utils.navigationBar(v, getString(R.string.selfies_label), requireActivity())
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Selfies.name, Utils.getAnalyticsMap("Enter"))

        photoPath = savedInstanceState?.getString(PHOTO_PATH)

        // Without camera and storage permission the request is made here, and the camera opens
        // from onRequestPermissionsResult once it is granted.
        v.findViewById<View>(R.id.take_photo_button).setOnClickListener {
            if (Utils.checkPhotoPermissions(this)) {
                openCamera()
            }
        }
        galleryButton = v.findViewById(R.id.gallery_button)
        galleryButton.setOnClickListener { hostTransaction(this, PhotoGallery()) }
        return v
    }

    /**
     * Also called by the activities when a screen above this one is popped, so a photo saved
     * there shows on the gallery button.
     */
    override fun onResume() {
        super.onResume()
        val newest = PhotoGallery.photoPaths(requireContext()).maxByOrNull { File(it).lastModified() }
        if (newest != null) {
            // Keyed by the date too: PhotoAddSticker rewrites the file under the same name.
            Glide.with(this).load(File(newest)).apply(RequestOptions().centerCrop()
                .signature(ObjectKey(File(newest).lastModified()))).into(galleryButton)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(PHOTO_PATH, photoPath)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PHOTO_PERMISSIONS) {
            if (Utils.checkGrantedPermissions(grantResults)) {
                openCamera()
            } else {
                Toast.makeText(activity, getString(R.string.permission_needed), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun openCamera() {
        val file = Utils.getOutputMediaFile(1, requireContext()) ?: return
        photoPath = file.path
        // The camera app writes through the FileProvider, which needs no storage permission of its
        // own and is the one ImagePager shares through.
        val uri = FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".provider", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // The front camera, for the camera apps that read this extra.
            .putExtra("android.intent.extras.CAMERA_FACING", 1)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try {
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_IMAGE_CAPTURE) return
        val file = File(photoPath ?: return)
        photoPath = null
        if (resultCode != Activity.RESULT_OK) {
            // Nothing was taken: the empty file must not reach the gallery.
            file.delete()
            return
        }
        // A camera app that ignores EXTRA_OUTPUT hands back only a small bitmap under "data".
        val thumbnail = data?.extras?.get("data") as? Bitmap
        if (file.length() == 0L && thumbnail != null) {
            FileOutputStream(file).use { thumbnail.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        }
        if (file.length() > 0L) {
            val args = Bundle()
            args.putString("ImagePath", file.path)
            val stickers = PhotoAddSticker()
            stickers.arguments = args
            hostTransaction(this, stickers)
        } else {
            file.delete()
        }
    }

    companion object {
        private const val REQUEST_IMAGE_CAPTURE = 41
        private const val PHOTO_PATH = "PHOTO_PATH"
    }
}
