package pt.aldalor.apic.networking

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

import java.util.Locale

import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic._libraries.ContextWrapper

/**
 * Reads another attendee's contact QR code (the one the signed-in profile shows, made by
 * Utils.createQRCode from contactPayload). It takes a picture with the camera app, decodes the QR
 * code in it with ZXing, and shows the contact with a button that hands it to the contacts app to be
 * saved. A picture without a code, or with a code that is not a contact, says so; the user can take
 * another picture.
 */
class QRreader : Activity() {

    /**
     * The MediaStore entry the camera app writes the picture into; it is deleted once read.
     */
    private var photoUri: Uri? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "pt"))))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qr_reader)
        findViewById<View>(R.id.scan_again).setOnClickListener { takePicture() }
        if (savedInstanceState == null) takePicture()
    }

    private fun takePicture() {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name) + "_QR_" + System.currentTimeMillis())
        photoUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        try {
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photoUri),
                    REQUEST_IMAGE_CAPTURE)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_IMAGE_CAPTURE) return
        if (resultCode != RESULT_OK) {
            // Cancelling the first picture leaves the reader; a later one keeps the shown contact.
            if (findViewById<View>(R.id.contact).visibility != View.VISIBLE) finish()
            return
        }
        // The full picture is in photoUri; a camera app that ignores EXTRA_OUTPUT returns only a
        // thumbnail in "data".
        val picture = readPicture() ?: data?.extras?.get("data") as? Bitmap
        try {
            contentResolver.delete(photoUri!!, null, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        showContact(picture?.let { decode(it) })
    }

    private fun readPicture(): Bitmap? {
        val picture = try {
            contentResolver.openInputStream(photoUri!!).use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        } ?: return null
        // A camera picture is scaled down to MAX_SIZE on its longer side, plenty for a QR code.
        val scale = MAX_SIZE.toFloat() / maxOf(picture.width, picture.height)
        return if (scale >= 1) picture
        else Bitmap.createScaledBitmap(picture, (picture.width * scale).toInt(), (picture.height * scale).toInt(), true)
    }

    /**
     * The text of the QR code in the picture, or null when ZXing finds none.
     */
    private fun decode(picture: Bitmap): String? {
        val pixels = IntArray(picture.width * picture.height)
        picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
        val source = RGBLuminanceSource(picture.width, picture.height, pixels)
        val hints = mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE))
        return try {
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text
        } catch (e: ReaderException) {
            null
        }
    }

    private fun showContact(text: String?) {
        val status = findViewById<TextView>(R.id.status)
        val contactView = findViewById<View>(R.id.contact)
        val contact = text?.let { parseContact(it) }
        if (contact == null) {
            status.text = getString(if (text == null) R.string.qr_not_found else R.string.qr_invalid)
            status.visibility = View.VISIBLE
            contactView.visibility = View.GONE
            return
        }
        status.visibility = View.GONE
        contactView.visibility = View.VISIBLE
        findViewById<TextView>(R.id.username).text = contact["N"]
        findViewById<TextView>(R.id.phoneNumber).text = contact["TEL"]
        findViewById<TextView>(R.id.email).text = contact["EMAIL"]
        findViewById<View>(R.id.save_contact).setOnClickListener {
            val intent = Intent(ContactsContract.Intents.Insert.ACTION)
                    .setType(ContactsContract.RawContacts.CONTENT_TYPE)
                    .putExtra(ContactsContract.Intents.Insert.NAME, contact["N"])
                    .putExtra(ContactsContract.Intents.Insert.PHONE, contact["TEL"])
                    .putExtra(ContactsContract.Intents.Insert.EMAIL, contact["EMAIL"])
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        private const val REQUEST_IMAGE_CAPTURE = 1
        private const val MAX_SIZE = 1024

        /**
         * The text of a contact QR code: a MECARD ("MECARD:N:<name>;TEL:<phone>;EMAIL:<email>;;"),
         * which other scanner apps also read as a contact. \ ; : and , in a value are escaped with \.
         */
        @JvmStatic
        fun contactPayload(name: String, phone: String, email: String): String {
            return "MECARD:N:" + escape(name) + ";TEL:" + escape(phone) + ";EMAIL:" + escape(email) + ";;"
        }

        private fun escape(value: String) = value.replace(Regex("([\\\\;:,])"), "\\\\$1")

        /**
         * The fields of a MECARD text by name (N, TEL, EMAIL, ...), the first of each name kept;
         * null when the text is not a MECARD.
         */
        @JvmStatic
        fun parseContact(text: String): Map<String, String>? {
            if (!text.startsWith("MECARD:")) return null
            val fields = HashMap<String, String>()
            val name = StringBuilder()
            val value = StringBuilder()
            var inValue = false
            var i = "MECARD:".length
            while (i < text.length) {
                val c = text[i++]
                when {
                    c == '\\' && i < text.length -> (if (inValue) value else name).append(text[i++])
                    c == ':' && !inValue -> inValue = true
                    c == ';' -> {
                        if (name.isNotEmpty() && !fields.containsKey(name.toString())) fields[name.toString()] = value.toString()
                        name.setLength(0)
                        value.setLength(0)
                        inValue = false
                    }
                    else -> (if (inValue) value else name).append(c)
                }
            }
            return fields
        }
    }
}
