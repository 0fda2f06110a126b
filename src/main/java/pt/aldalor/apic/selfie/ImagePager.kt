/*
 * Shows the photos in the app's folder under the public Pictures directory as a swipeable
 * full-screen pager, where the current photo can be shared or deleted. onCreateView first fills
 * the path list and then attaches the adapter, which reads that list by page index. The pager's
 * current item selects the file for both share and delete. Sharing waits for storage permission
 * and, if the check fails, continues from the permission result. Deleting notifies the gallery
 * fragment and then leaves the screen.
 */
package pt.aldalor.apic.selfie

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.io.File
import pt.aldalor.apic.R
import pt.aldalor.apic.STORAGE_PERMISSIONS
import pt.aldalor.apic.Utils
import pt.aldalor.apic.photos.selfie.PhotoGallery

class ImagePager : Fragment() {

    private var pager: ViewPager? = null
    /**
     * Absolute file paths, where index equals pager page; it stays null until fetchPhotoPaths
     * runs.
     */
    private var images: ArrayList<String>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.image_pager, container, false)

        Utils.navigationBar(view, getString(R.string.selfies_label), requireActivity())
        setButtonsOnClick(view)
        // Must run before the adapter is attached below, because getCount dereferences images with
        // !!.
        fetchPhotoPaths()

        val bundle = arguments!!
        val defaultPosition = bundle.getInt("PagerPosition",0)
        // A saved position wins over the argument: after rotating on page 3 with PagerPosition 0,
        // the pager reopens on page 3.
        val startingPosition = savedInstanceState?.getInt(STATE_POSITION) ?: defaultPosition

        pager = view.findViewById(R.id.pager)
        pager!!.adapter = ImagePagerAdapter()
        pager!!.currentItem = startingPosition

        return view
    }

    private fun fetchPhotoPaths() {
        images = ArrayList()
        val pictureDirectory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name))
        // An empty, newly created folder leaves the list empty, so the pager shows zero pages.
        if (!pictureDirectory.exists()) pictureDirectory.mkdirs()

        // Page order is whatever listFiles returns; nothing sorts it.
        val fileList = pictureDirectory.listFiles()
        if (fileList != null) {
            for (file in fileList) {
                // Only files that have an extension
                if (file.name.contains(".")) {
                    images!!.add(file.path)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the page shown so onCreateView can restore it after recreation.
        outState.putInt(STATE_POSITION, pager!!.currentItem)
    }

    private inner class ImagePagerAdapter internal constructor() : PagerAdapter() {

        /**
         * Requires the fragment to be attached to an activity when the adapter is built.
         */
        private val inflater: LayoutInflater = activity!!.layoutInflater

        override fun getCount(): Int {
            return images!!.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val itemView = inflater.inflate(R.layout.image_fullscreen, container, false)
            val imageView = itemView.findViewById<ImageView>(R.id.image)

            // Glide is bound to this fragment, so loads follow its lifecycle; the placeholder
            // shows until the file decodes.
            Glide.with(this@ImagePager)
                .load(File(images!![position]))
                .apply(RequestOptions()
                    .centerCrop()
                    .centerInside()
                    .placeholder(R.drawable.image_not_found))
                    .into(imageView)

            // The inflated view itself is returned as the page key, which isViewFromObject and
            // destroyItem rely on.
            container.addView(itemView, 0)
            return itemView
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // Reference equality works because the key object is the page view.
            return view == obj
        }

        override fun saveState(): Parcelable? {
            // No adapter state is kept; the position survives through onSaveInstanceState instead.
            return null
        }

        override fun finishUpdate(container: View) {}
        override fun restoreState(state: Parcelable?, loader: ClassLoader?) {}
        override fun startUpdate(container: View) {}
    }

    private fun setButtonsOnClick(v: View) {
        v.findViewById<ImageView>(R.id.button_removepicture).setOnClickListener { showConfirmDeletionDialog() }
        v.findViewById<ImageView>(R.id.button_share_picture).setOnClickListener {
            // Shares only when the check passes; otherwise only a grant arriving in
            // onRequestPermissionsResult triggers the share.
            if(Utils.checkStoragePermissions(this) ) {
                shareImage()
            }
        }
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Any other request code, or a denied grant, falls to the else branch, which shows a toast
        // and opens the app's settings screen.
        if (requestCode == STORAGE_PERMISSIONS && Utils.checkGrantedPermissions(grantResults) ) {
            shareImage()
        } else {
            Toast.makeText(activity, getString(R.string.storage_permission), Toast.LENGTH_LONG).show()
            Utils.startInstalledAppDetailsActivity(activity)
        }
    }

    /**
     * Share selected image
     */
    private fun shareImage() {
        try {
            val fileWithinMyDir = File(images!![pager!!.currentItem])
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.type = "image/png"
            // The authority is the package name plus ".provider". Any exception here or in
            // startActivity is caught below and only printed.
            val fileUri: Uri = FileProvider.getUriForFile(requireActivity(), requireActivity().packageName + ".provider", fileWithinMyDir)
            intent.putExtra(Intent.EXTRA_STREAM, fileUri)
            startActivity(intent)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Show confirmation alert dialog
     */
    private fun showConfirmDeletionDialog() {
        AlertDialog.Builder(requireActivity())
            .setMessage(getString(R.string.confirm_delete_photo))
            .setNegativeButton(getString(R.string.no), null)
            .setPositiveButton(getString(R.string.sim)) { _, _ ->
                val imagePath = images!![pager!!.currentItem]
                File(imagePath).delete()
                //Callback to the gallery page that sent the image
                val fragment = requireActivity().supportFragmentManager.findFragmentByTag("PhotoGallery")
                (fragment as PhotoGallery).refreshView(imagePath)
                // Leaves the pager rather than updating images, so the adapter never shows the
                // deleted entry.
                requireActivity().onBackPressed()
            }
            .show()
    }

    companion object {
        private const val STATE_POSITION = "STATE_POSITION"
    }
}
