package pt.aldalor.apic.photos.selfie

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import java.io.FileOutputStream
import java.io.IOException
import pt.aldalor.apic.App
import pt.aldalor.apic.BuildConfig
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic.hostTransaction
import pt.aldalor.backend.database.tables.image.Image

/**
 * Puts the event's stickers on the picture of the "ImagePath" argument. The stickers are the
 * images of the items of the sticker theme (CHILD_EVENT_THEMES_ARRAY_NOT_PARSED[1]); a tap puts
 * one on the photo, where it can be dragged. Saving draws them into the picture's own file and
 * opens PhotoGallery.
 */
class PhotoAddSticker : Fragment() {

    private lateinit var photoPath: String
    private var photo: Bitmap? = null
    private lateinit var stickerCanvas: FrameLayout
    private lateinit var photoView: ImageView
    private var dragX = 0f
    private var dragY = 0f

    @SuppressLint("ClickableViewAccessibility")
    private val dragSticker = View.OnTouchListener { sticker, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragX = sticker.x - event.rawX
                dragY = sticker.y - event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                sticker.x = event.rawX + dragX
                sticker.y = event.rawY + dragY
            }
        }
        true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.selfie_add_sticker, container, false)
        Utils.navigationBar(v, getString(R.string.selfies_label), requireActivity())

        photoPath = requireArguments().getString("ImagePath")!!
        stickerCanvas = v.findViewById(R.id.sticker_canvas)
        photoView = v.findViewById(R.id.sticker_photo)
        photo = loadPhoto()
        photoView.setImageBitmap(photo)

        fillStickers(v.findViewById(R.id.sticker_list))
        v.findViewById<View>(R.id.sticker_save).setOnClickListener { save() }
        return v
    }

    /**
     * The picture at most MAX_SIZE on a side, turned upright from its EXIF orientation.
     */
    private fun loadPhoto(): Bitmap? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(photoPath, options)
        options.inSampleSize = Utils.calculateInSampleSize(options, MAX_SIZE, MAX_SIZE)
        options.inJustDecodeBounds = false
        val bitmap = BitmapFactory.decodeFile(photoPath, options) ?: return null

        val degrees = try {
            when (ExifInterface(photoPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: IOException) {
            0
        }
        return Utils.rotateBitmap(bitmap, degrees)
    }

    private fun fillStickers(list: LinearLayout) {
        val database = App.instance.database
        val items = database.getInfoItemsFiltered(App.instance.backOffice.currentIssuer, "category",
            BuildConfig.CHILD_EVENT_THEMES_ARRAY_NOT_PARSED[1], -1, "orderValue", true)
        for (item in items) {
            for (image in database.lookupImagesFor(item)) {
                val thumbnail = layoutInflater.inflate(R.layout.selfie_sticker_item, list, false) as ImageView
                Glide.with(this).load(image.sourceLink).into(thumbnail)
                thumbnail.setOnClickListener { addSticker(image) }
                list.addView(thumbnail)
            }
        }
    }

    /**
     * A new sticker starts in the middle of the photo.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun addSticker(image: Image) {
        val size = resources.getDimensionPixelSize(R.dimen.sticker_size)
        val sticker = ImageView(requireContext())
        stickerCanvas.addView(sticker, FrameLayout.LayoutParams(size, size))
        sticker.x = (stickerCanvas.width - size) / 2f
        sticker.y = (stickerCanvas.height - size) / 2f
        // As a bitmap, so that save can draw it into the picture.
        Glide.with(this).asBitmap().load(image.sourceLink).into(sticker)
        sticker.setOnTouchListener(dragSticker)
    }

    private fun save() {
        val source = photo ?: return
        val result = source.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(result)

        // From the stickers' frame to the picture's pixels: undo the photo view's fit, then its
        // drawable's density scaling.
        val toPhoto = Matrix()
        photoView.imageMatrix.invert(toPhoto)
        val shown = photoView.drawable
        toPhoto.postScale(source.width / shown.intrinsicWidth.toFloat(), source.height / shown.intrinsicHeight.toFloat())

        for (i in 0 until stickerCanvas.childCount) {
            val sticker = stickerCanvas.getChildAt(i)
            if (sticker === photoView || sticker !is ImageView) continue
            // A sticker still loading has no bitmap yet and is left out.
            val drawable = sticker.drawable as? BitmapDrawable ?: continue
            val bounds = RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
            sticker.imageMatrix.mapRect(bounds)
            bounds.offset(sticker.x, sticker.y)
            toPhoto.mapRect(bounds)
            if (bounds.width() < 1 || bounds.height() < 1) continue
            // resizeBitmap recycles what it is given, and Glide still owns the sticker's bitmap.
            val resized = Utils.resizeBitmap(drawable.bitmap.copy(Bitmap.Config.ARGB_8888, false),
                bounds.width().toInt(), bounds.height().toInt()) ?: continue
            canvas.drawBitmap(resized, bounds.left, bounds.top, null)
        }

        FileOutputStream(photoPath).use { result.compress(Bitmap.CompressFormat.JPEG, 90, it) }

        // The gallery takes this screen's place, so back from it returns to the camera.
        parentFragmentManager.popBackStack()
        hostTransaction(this, PhotoGallery())
    }

    companion object {
        private const val MAX_SIZE = 2048
    }
}
