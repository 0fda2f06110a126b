/*
 * Drives the photo screens: the bar's image gallery and 360 cards, and inside an event the camera,
 * the sticker editor, the saved-photo gallery and its pager with share and delete. Native graphics
 * mode gives bitmaps real pixels, so tests check colours of loaded and saved images. Event tests
 * reach ChildEventMainActivity through congress(), which taps the first child-event card and lets
 * its loading screen sync. Before each test external storage is pointed at the parent of the
 * public Pictures folder and FileProvider's cache is emptied, so saved selfies sit where the
 * provider resolves them; folder() and photos() read that same folder.
 */
package pt.aldalor.apic

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper.getMainLooper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import pt.aldalor.apic.lists.small_rows_list.CardListFragment
import pt.aldalor.apic.photos.gallery.ImageGrid
import pt.aldalor.apic.photos.selfie.PhotoAddSticker
import pt.aldalor.apic.photos.selfie.PhotoGallery
import pt.aldalor.apic.photos.selfie.TakeAPhoto
import pt.aldalor.apic.selfie.ImagePager
import pt.aldalor.backend.services.idleUntil

/** Jobs 33-36: the photo gallery, the selfie with stickers, my photos, the 360 images. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosTest : AppTest() {

    /**
     * The three permissions bt8 asks for together, in this order; the permission test compares the
     * request with this list.
     */
    private val photoPermissions = arrayOf(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)

    /**
     * Robolectric keeps the public Pictures folder outside its external storage, where the FileProvider looks;
     * each test has other folders, and the FileProvider keeps the first it saw.
     */
    @Before
    fun picturesUnderExternalStorage() {
        // Both steps run before each test, and the cache is cleared after the folder moves, so the
        // provider built in this test reads the new root.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).parentFile!!.toPath())
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Null when main_container is empty, so callers test with is rather than casting.
     */
    private fun FragmentActivity.top(): Fragment? = supportFragmentManager.findFragmentById(R.id.main_container)

    private inline fun <reified T : Fragment> FragmentActivity.open(button: View): T {
        // The click may queue a fragment transaction that only runs once the looper idles, hence
        // the wait for a T.
        button.performClick()
        idleUntil { top() is T }
        return top() as T
    }

    /** MainActivity -> the congress's card -> ChildEventLoadingScreen (its interstitial closes by itself) -> the event. */
    private fun congress(main: MainActivity): ChildEventMainActivity {
        val carousel = main.findViewById<RecyclerView>(R.id.recycler_view_child_events)
        // measure(0, 0) is UNSPECIFIED both ways; the layout then creates the carousel's first
        // card, so child 0 exists.
        carousel.measure(0, 0); carousel.layout(0, 0, 1080, 1920)
        carousel.getChildAt(0).findViewById<View>(R.id.child_event_image).performClick()
        val loading = next(main, ChildEventLoadingScreen::class.java)
        synced(loading)
        return next(loading, ChildEventMainActivity::class.java)
    }

    /** Pictures/<app name>, where the selfies are kept. */
    private fun folder() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getApplication().getString(R.string.app_name))

    /**
     * Absolute paths of the files in the selfie folder; the !! throws if the folder does not
     * exist, so call it only after something has created it.
     */
    private fun photos() = folder().listFiles()!!.map { it.path }

    /** Job 33: the bar's gallery shows every stored image; a tap shows it full screen. */
    @Test
    fun galleryShowsTheStoredImagesAndATapShowsOneFullScreen() {
        val main = launch()
        val grid = main.open<ImageGrid>(main.findViewById(R.id.line1_bt_gallery)).requireView().findViewById<GridView>(R.id.gridview)
        // The adapter holds image URLs as strings; duplicates are kept, as two items can point at
        // the same file.
        val links = (0 until grid.adapter.count).map { grid.adapter.getItem(it) as String }
        assertEquals(listOf("association", "banner", "document", "document", "sponsor", "sponsor"),
            links.map { it.removePrefix(server.url + "files/").removeSuffix(".png") }.sorted())
        // The position is found by URL, so the grid's order does not matter.
        grid.performItemClick(null, links.indexOf(server.url + "files/document.png"), 0)
        val full = next(main, FullScreenImage::class.java)
        // Glide loads once the view is laid out; document.png is lavender.
        idleUntil { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100)); full.shown(R.id.fullscreen_image)?.let { it.getPixel(it.width / 2, it.height / 2) } == 0xffe6e6fa.toInt() }
        assertEquals(View.GONE, full.findViewById<View>(R.id.fullscreen_description).visibility)
    }

    /** Job 33's rules: with no stored image the grid says so, until a pull fetches the gallery theme's images. */
    @Test
    fun emptyGalleryShowsNoContentUntilAPullFetchesImages() {
        val main = launch()
        // All stored images are deleted after launch, so the gallery opens empty.
        App.instance.database.imageDao.deleteBuilder().delete()
        val v = main.open<ImageGrid>(main.findViewById(R.id.line1_bt_gallery)).requireView()
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.no_content_available).visibility)
        // The refresh listener is read from SwipeRefreshLayout's private field and called
        // directly, as a pull would call it.
        val swipe = v.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        val grid = v.findViewById<GridView>(R.id.gridview)
        idleUntil { grid.adapter.count > 0 }
        // The fetch brings only the gallery theme's images, these two in this order, and the
        // empty-content view is hidden again.
        assertEquals(listOf("association.png", "document.png"), (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as String).substringAfterLast('/') })
        assertEquals(View.GONE, v.findViewById<View>(R.id.no_content_available).visibility)
    }

    /** Job 34: bt8 opens the camera; its picture gets the event's sticker in the middle and is saved. */
    @Test
    fun selfieGetsTheEventsStickerAndIsSaved() {
        shadowOf(getApplication()).grantPermissions(*photoPermissions)
        val event = congress(launch())
        val camera = event.open<TakeAPhoto>(event.findViewById(R.id.line1_bt8))
        camera.requireView().findViewById<View>(R.id.take_photo_button).performClick()
        // nextStartedActivityForResult holds the camera request; receiveResult answers it with the
        // bitmap under the data extra, where ACTION_IMAGE_CAPTURE returns a small picture.
        val capture = shadowOf(event).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The camera app hands back a black picture.
        shadowOf(event).receiveResult(capture, Activity.RESULT_OK, Intent().putExtra("data", picture(Color.BLACK)))
        idleUntil { event.top() is PhotoAddSticker }
        val screen = event.top()!!.requireView()
        val stickers = screen.findViewById<LinearLayout>(R.id.sticker_list)
        // The congress has one sticker, so the list has one child.
        assertEquals(1, stickers.childCount)
        stickers.getChildAt(0).performClick()
        // The congress's sticker, frame.png, is white.
        idleUntil { (screen.findViewById<FrameLayout>(R.id.sticker_canvas).getChildAt(1) as ImageView).drawable is BitmapDrawable }
        // Child 1 of the canvas is the sticker over the photo; saving merges both into one file
        // and opens the photo gallery.
        screen.findViewById<View>(R.id.sticker_save).performClick()
        idleUntil { event.top() is PhotoGallery }
        // single() also checks one file was written; the picture is 400 x 300, so (200, 150) is
        // its centre under the sticker and (5, 5) a corner the sticker leaves black.
        val saved = BitmapFactory.decodeFile(photos().single())
        assertEquals(Color.WHITE, saved.getPixel(200, 150))
        assertEquals(Color.BLACK, saved.getPixel(5, 5))
    }

    /** Job 34's rules: without camera and storage permission bt8 only asks for them; a refusal at the camera is told. */
    @Test
    fun theCameraNeedsCameraAndStoragePermission() {
        val event = congress(launch())
        // With nothing granted, bt8 asks for all three permissions at once and does not open the
        // camera.
        event.findViewById<View>(R.id.line1_bt8).performClick()
        shadowOf(getMainLooper()).idle()
        assertEquals(photoPermissions.toList(), shadowOf(event).lastRequestedPermission.requestedPermissions.toList())
        assertFalse(event.top() is TakeAPhoto)
        // Granted, then taken back in the settings while the camera screen is open.
        shadowOf(getApplication()).grantPermissions(*photoPermissions)
        val camera = event.open<TakeAPhoto>(event.findViewById(R.id.line1_bt8))
        // Only CAMERA is revoked, so the capture click asks for that one alone.
        shadowOf(getApplication()).denyPermissions(CAMERA)
        camera.requireView().findViewById<View>(R.id.take_photo_button).performClick()
        val request = shadowOf(event).lastRequestedPermission
        assertEquals(listOf(CAMERA), request.requestedPermissions.toList())
        event.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(event.getString(R.string.permission_needed), ShadowToast.getTextOfLatestToast())
        // generateSequence drains every started intent until null; none may be a capture request.
        assertTrue(generateSequence { shadowOf(event).nextStartedActivity }.none { it.action == MediaStore.ACTION_IMAGE_CAPTURE })
    }

    /** Job 35: my photos; one is shared through the FileProvider (once storage is allowed), then deleted from the gallery. */
    @Test
    fun aPhotoIsSharedAndDeletedFromTheGallery() {
        shadowOf(getApplication()).grantPermissions(*photoPermissions)
        // Two JPEGs are written before launch, so the gallery lists exactly these files.
        folder().mkdirs()
        for (name in listOf("IMG_20190415_090000.jpg", "IMG_20190415_100000.jpg"))
            File(folder(), name).outputStream().use { picture(Color.BLUE).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val event = congress(launch())
        val camera = event.open<TakeAPhoto>(event.findViewById(R.id.line1_bt8))
        val grid = event.open<PhotoGallery>(camera.requireView().findViewById(R.id.gallery_button)).requireView().findViewById<GridView>(R.id.gridview)
        val shown = (0 until grid.adapter.count).map { grid.adapter.getItem(it) as String }
        // Both sides are sorted, so the gallery's order is not part of the check.
        assertEquals(photos().sorted(), shown.sorted())
        // Position 1 opens the pager on shown[1], the photo shared and deleted below.
        grid.performItemClick(null, 1, 1)
        idleUntil { event.top() is ImagePager }
        val pager = event.top()!!.requireView()

        // Storage refused: told so, and sent to the app's settings.
        shadowOf(getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE)
        // Share asks for write storage first; the denial shows the toast and opens this app's
        // details settings.
        pager.findViewById<View>(R.id.button_share_picture).performClick()
        val request = shadowOf(event).lastRequestedPermission
        event.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(event.getString(R.string.storage_permission), ShadowToast.getTextOfLatestToast())
        assertTrue(generateSequence { shadowOf(event).nextStartedActivity }.any { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS })
        shadowOf(getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE)
        pager.findViewById<View>(R.id.button_share_picture).performClick()
        val share = shadowOf(event).nextStartedActivity
        assertEquals(Intent.ACTION_SEND to "image/png", share.action to share.type)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // A content URI under the app's provider authority whose stream gives the file's exact
        // bytes, so it maps onto the folder set up before the test.
        assertEquals("pt.aldalor.apic.provider", uri.authority)
        assertArrayEquals(File(shown[1]).readBytes(), event.contentResolver.openInputStream(uri)!!.use { it.readBytes() })

        // Remove asks for confirmation; its positive button deletes the file and returns to the
        // gallery, whose adapter then holds only the first photo.
        pager.findViewById<View>(R.id.button_removepicture).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { event.top() is PhotoGallery }
        assertFalse(File(shown[1]).exists())
        assertEquals(listOf(shown[0]), (0 until grid.adapter.count).map { grid.adapter.getItem(it) })
    }

    /** Job 36: the bar's 360 images are the back office's cards; a tap opens the panorama. */
    @Test
    fun images360AreCardsThatOpenThePanorama() {
        val main = launch()
        val list = main.open<CardListFragment>(main.findViewById(R.id.line1_bt_360)).requireView().findViewById<RecyclerView>(R.id.card_list)
        idleUntil { list.adapter!!.itemCount == 2 }
        // A RecyclerView creates children only once laid out; both cards fit in 1080 x 1920.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        assertEquals(listOf("Auditório", "Exposição técnica"), (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.essencial_title).text.toString() })
        list.getChildAt(0).performClick()
        val viewer = next(main, Image360::class.java)
        // The card passes its panorama's URL to the viewer as the file extra.
        assertEquals(server.url + "files/panorama.png", viewer.intent.getStringExtra("file"))
        // Shown whole, 16 x 4, to be panned.
        idleUntil { viewer.shown(R.id.panorama)?.width == 16 }
        // Checking both sides makes a bitmap scaled or cropped in either direction fail.
        assertEquals(4, viewer.shown(R.id.panorama)!!.height)
    }

    /**
     * The bitmap behind an ImageView, or null while it is empty or holds another kind of drawable.
     */
    private fun Activity.shown(id: Int) = (findViewById<ImageView>(id).drawable as? BitmapDrawable)?.bitmap

    /**
     * One colour over 400 x 300 ARGB pixels; the selfie test's points (200, 150) and (5, 5) fall
     * inside it.
     */
    private fun picture(color: Int) = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
}
