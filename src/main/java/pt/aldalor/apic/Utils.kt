/*
 * Holds helpers shared across the app's screens in one object: update prompts and the toolbar
 * update banner, fragment navigation, Glide image loading with an on-disk copy, bitmap resizing
 * and drawing, runtime permission requests, date and time formatting, like requests and grouped
 * back office calls. showUpdateDialog saves the update priority to preferences under
 * UPDATE_PRIORITY, and both navigationBar overloads read that saved value to colour the banner. So
 * a screen's bar reflects a new priority only after showUpdateDialog has run. Downloaded images
 * are written by saveToInternalStorage, and their path is stored back in the database, so later
 * getImageFile calls find the local copy. The object keeps mutable state that every caller shares:
 * the distances map, and the success flag and response counter used by performBackOfficeRequests.
 */
package pt.aldalor.apic

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.provider.MediaStore
import android.provider.Settings
import android.text.Html
import android.text.Spanned
import android.util.Base64
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.youtube.player.YouTubeStandalonePlayer
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.j256.ormlite.dao.ForeignCollection

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException
import java.sql.SQLException
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

import kotlin.system.exitProcess

import pt.aldalor.apic.calendar.CalendarDetailFragment
import pt.aldalor.apic.lists.small_rows_list.CardListFragment
import pt.aldalor.apic.lists.small_rows_list.CategoryListFragment
import pt.aldalor.apic.lists.small_rows_list.DetailFragment
import pt.aldalor.apic.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.apic.lists.small_rows_list.ProductDetailFragment
import pt.aldalor.apic.lists.small_rows_list.SeeAllCategoriesFragment
import pt.aldalor.apic.lists.small_rows_list.SeeAllFragment
import pt.aldalor.apic.main_menu.APRESENTACOES_THEME
import pt.aldalor.apic.main_menu.COMUNICACOES_THEME
import pt.aldalor.apic.main_menu.INFO_THEME
import pt.aldalor.apic.main_menu.POSTERES_THEME
import pt.aldalor.apic.map.Maps
import pt.aldalor.apic.selfie.ImagePager
import pt.aldalor.apic.user_profile.ConfigurationFragment
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.Product
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.database.tables.option.Option
import pt.aldalor.backend.services.Listener
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.SliderTypes.DefaultSliderView

object Utils {

    /**
     * Records updateValue under UPDATE_PRIORITY and sets the banner view to match it. Disabled
     * hides the banner, and normal shows it with the non-critical colour; both return false
     * without a dialog. Any other value shows the banner in a critical colour, builds a
     * non-cancelable dialog and returns true. UPDATE_CRITICAL offers a continue button wired to
     * updatesListener. Every other value offers only an exit button, which finishes the activity
     * and ends the process.
     */
    fun showUpdateDialog(updateValue: Int, activity: Activity, updatesListener: (DialogInterface, Int) -> Unit, updateAvailableView: TextView): Boolean {
        updateAvailableView.setOnClickListener { goToGoogleStore(activity) }
        // The stored value is read before the next line overwrites it. This old value decides
        // below whether the dialog appears. Swapping the two lines would compare the new value
        // with itself, and the dialog would never show.
        val oldEndpointUpdateValue = App.instance.preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)
        App.instance.preferences.edit().putInt("UPDATE_PRIORITY", updateValue).apply()

        if (updateValue == UPDATE_DISABLED) {
            updateAvailableView.visibility = View.GONE
            return false
        }

        if (updateValue == UPDATE_NORMAL) {
            updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateNonCritBackground))
            updateAvailableView.visibility = View.VISIBLE
            return false
        }

        val builder = android.app.AlertDialog.Builder(activity)
        builder.setTitle(activity.getString(R.string.updates_dialog))
                .setPositiveButton(activity.getString(R.string.update)) { _, _ ->
                    goToGoogleStore(activity)
                }

        updateAvailableView.visibility = View.VISIBLE

        if (updateValue == UPDATE_CRITICAL) {
            builder.setMessage(activity.getString(R.string.updates_normal))
            builder.setNegativeButton(activity.getString(R.string.continue_string), updatesListener)
            updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritBackground))
        } else {
            builder.setMessage(activity.getString(R.string.updates_forced))
            builder.setNegativeButton(activity.getString(R.string.exit)) { _, _ ->
                activity.finish()
                exitProcess(0)
            }
            updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritForceBackground))
        }

        // The dialog appears only when the priority rose since the last stored value. Example: a
        // stored NORMAL followed by CRITICAL gives a dialog. A second CRITICAL on a later call
        // shows only the critical-coloured banner, but still returns true.
        if (updateValue > oldEndpointUpdateValue){
            // Create the AlertDialog
            builder.setCancelable(false).create().show()
        }
        return true
    }

    /**
     * Opens the store page through an ACTION_VIEW intent. A STORE_LINK preference, when present,
     * replaces the default market URI built from this app's package name. If no app on the device
     * can handle the URI, startActivity throws ActivityNotFoundException.
     */
    fun goToGoogleStore(activity: Activity) {
        val packageName =
                App.instance.preferences
                        .getString("STORE_LINK", "market://details?id=${activity.applicationContext.packageName}")
        Log.e("BO", "App package: $packageName")
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(packageName)))
    }

    /**
     * Reads the installed version code of the calling package. If the package manager cannot find
     * the package, the stack trace is printed and 1 is returned as a fallback.
     */
    fun getVersionCode(context: Context): Int {
        val pInfo: PackageInfo
        return try {
            pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            1
        }

    }

    /**
     * Object-wide mutable map from Int keys to Double values, shared by every caller for the life
     * of the process. It is a plain map with no synchronisation, so callers on different threads
     * must coordinate access themselves.
     */
    val distances: MutableMap<Int, Double> = mutableMapOf()

    /**
     * Each overload returns a new HashMap, so a caller can add entries without affecting any other
     * event's map. The one-argument form stores key with an empty string as its value.
     */
    fun getAnalyticsMap(): HashMap<String, String> {
        return hashMapOf<String, String>()
    }
    fun getAnalyticsMap(key: String): HashMap<String,String> {
        return getAnalyticsMap(key, "")
    }
    fun getAnalyticsMap(key: String, value: String): HashMap<String,String> {
        val map = getAnalyticsMap()
        map[key] = value
        return map
    }


    enum class AnalyticsAppCenter {
        MainScreen,
        Live,
        Directo,
        Map,
        Classifications,
        StageDetail,
        ParticipantDetail,
        NewsDetail,
        Selfies,
        TeamDetail,
        TeamList,
        ListWithTheme,
        MapDetail,
        Weather,
        SelfiesGallery,
        Login,

    }


    /**
     * Sets up a toolbar found under the root view v: a title from theme, a version toast when the
     * title is tapped, a back button and the update banner. The theme keys listed below become
     * display labels; any other string is shown as it is. The banner mirrors the UPDATE_PRIORITY
     * value last saved by showUpdateDialog.
     */
    fun navigationBar(v: View, theme: String, activity: Activity) {
        var themeString = theme
        if (themeString == COMUNICACOES_THEME)
            themeString = "Sobre a apic"
        else if (themeString == APRESENTACOES_THEME)
            themeString = activity.getString(R.string.apresentacoes_label)
        else if (themeString == POSTERES_THEME)
            themeString = activity.getString(R.string.posteres_label)
        else if (themeString == INFO_THEME)
            themeString = activity.getString(R.string.infos_label)
        else if (themeString == "SALAA")
            themeString = "Sala A"
        else if (themeString == "AUDITORIO")
            themeString = "Auditório"
        else if (themeString == "SALAB")
            themeString = " Sala B"
        else if (themeString == "PoliticaPrivacidade")
            themeString = activity.getString(R.string.private_policy)
        else if (themeString == "Contacts")
            themeString = activity.getString(R.string.contacts_label)
        else if (themeString == BuildConfig.CHILD_EVENT_THEMES_ARRAY_NOT_PARSED[5])
            themeString = App.instance.mainActivity.resources.getString(R.string.casosclinicos)


        val labelNavBar = v.findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.title)
        labelNavBar.text = themeString
        labelNavBar.setOnClickListener {
            Toast.makeText(activity, AboutApp.app_version(activity), Toast.LENGTH_LONG).show()
        }

        // The back button id comes from the pt.aldalor.apic2020 R class, unlike the other ids
        // here. The keyboard is hidden before onBackPressed, so it is closed before the screen
        // changes.
        v.findViewById<View>(pt.aldalor.apic2020.R.id.back_bt).setOnClickListener {
            Utils.hideKeyboard(activity)
            activity.onBackPressed()
        }

        val updateAvailableView = v.findViewById<TextView>(R.id.update_available)

        // Here the stored priority is only read. It decides visibility and colour: DISABLED hides
        // the banner, NORMAL and CRITICAL get their own colours, and any other value uses the
        // forced-update colour. These are the same colour rules showUpdateDialog applies.
        val oldEndpointUpdateValue = App.instance.preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)
        if (oldEndpointUpdateValue != UPDATE_DISABLED) {
            updateAvailableView.visibility = View.VISIBLE

            if (oldEndpointUpdateValue == UPDATE_NORMAL) {
                updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateNonCritBackground))
            } else if(oldEndpointUpdateValue == UPDATE_CRITICAL) {
                updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritBackground))
            } else {
                updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritForceBackground))
            }
            updateAvailableView.setOnClickListener { goToGoogleStore(activity) }
        } else {
            updateAvailableView.visibility = View.GONE
        }
    }

    /**
     * Same toolbar setup as the overload above, but the views are looked up in the activity's own
     * layout. The label table differs: COMUNICACOES_THEME uses a string resource and
     * Patrocinadores is added. The Contacts and child-event cases are absent, so those keys appear
     * as raw text here.
     */
    fun navigationBar(activity: Activity, theme: String) {
        val themeString = when {
            theme == COMUNICACOES_THEME -> activity.getString(R.string.comunicacoes_orais_label)
            theme == APRESENTACOES_THEME -> activity.getString(R.string.apresentacoes_label)
            theme == POSTERES_THEME -> activity.getString(R.string.posteres_label)
            theme == INFO_THEME -> activity.getString(R.string.infos_label)
            theme == "Patrocinadores" -> activity.getString(R.string.patrocinadores_label)
            theme == "SALAA" -> "Sala A"
            theme == "AUDITORIO" -> "Auditório"
            theme == "SALAB" -> " Sala B"
            theme == "PoliticaPrivacidade" -> activity.getString(R.string.private_policy)
            else -> theme
        }

        val labelNavBar = activity.findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.title)
        labelNavBar.text = themeString
        labelNavBar.setOnClickListener {Toast.makeText(activity, AboutApp.app_version(activity), Toast.LENGTH_LONG).show()}
        activity.findViewById<View>(pt.aldalor.apic2020.R.id.back_bt).setOnClickListener {
            Utils.hideKeyboard(activity)
            activity.onBackPressed()
        }


        val updateAvailableView = activity.findViewById<TextView>(R.id.update_available)


        // This banner logic repeats the one in the other overload, so any change to the colour
        // rules has to be made in both.
        val oldEndpointUpdateValue = App.instance.preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)
        if (oldEndpointUpdateValue != UPDATE_DISABLED) {
            updateAvailableView.visibility = View.VISIBLE

            if (oldEndpointUpdateValue == UPDATE_NORMAL) {
                updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateNonCritBackground))
            } else if(oldEndpointUpdateValue == UPDATE_CRITICAL) {
                updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritBackground))
            } else {
                updateAvailableView.setBackgroundColor(activity.resources.getColor(R.color.updateCritForceBackground))
            }
            updateAvailableView.setOnClickListener { goToGoogleStore(activity) }
        } else {
            updateAvailableView.visibility = View.GONE
        }
    }

    /**
     * Shared by every performBackOfficeRequests call. The error-type callbacks set success to
     * false and updateApplication sets it to true. receivedResponses counts responses toward the
     * three expected. Atomic operations keep the count correct even when responses arrive on
     * different threads.
     */
    private val success = AtomicBoolean(true)
    private var receivedResponses = AtomicInteger(0)

    /**
     * Opens the detail screen for an item by its id. CalendarItem instances get
     * CalendarDetailFragment, and every other Item gets InfoDetailFragment. Both receive the same
     * bundle with id and theme, and the transaction itself is left to
     * MainActivity.performTransaction.
     */
    fun startDetailFragment(activity: MainActivity, item: Item, theme: String?) {
        val bundle = Bundle()
        bundle.putInt("id", item.id)
        bundle.putString("theme", theme)

        // is event or other type of item, resources will differ for each type
        val itemDetailFragment =
                if (item is CalendarItem)
                    CalendarDetailFragment()
                else
                    InfoDetailFragment()

        itemDetailFragment.arguments = bundle
        activity.performTransaction(itemDetailFragment)
    }

    /**
     * Doubles use the pattern 0.0#, which keeps one or two decimals: 3.0 gives 3.0 and 3.14159
     * gives 3.14. The decimal separator follows the default locale. Any other value, null
     * included, goes through toString, so null gives the text null.
     */
    fun format(number: Any?): String {
        return if (number is Double) DecimalFormat("0.0#").format(number) else number.toString()
    }

    /**
     * This overload passes the whole Product as a Parcelable under the key product, instead of an
     * id. The receiving fragment therefore gets the object itself.
     */
    fun startDetailFragment(activity: MainActivity, item: Product, theme: String?) {
        val bundle = Bundle()
        bundle.putParcelable("product", item)
        bundle.putString("theme", theme)

        val itemDetailFragment = ProductDetailFragment()
        itemDetailFragment.arguments = bundle
        activity.performTransaction(itemDetailFragment)
    }

    /**
     * Opens CardListFragment filtered by product category. The category name travels under theme
     * and its id under productcategoryID. tagKey defaults to an empty string and may be null;
     * themeID defaults to 0. These keys must match the ones the fragment reads.
     */
    fun startFilteredListFragment(activity: MainActivity, productCategory: String, productCategoryID: Int, tagKey: String? = "", themeID: Int = 0) {
        val bundle = Bundle()

        bundle.putString("theme", productCategory)
        bundle.putInt("productcategoryID", productCategoryID)
        bundle.putString("tagKey", tagKey)
        bundle.putInt("themeID", themeID)

        val cardListFragment =  CardListFragment()

        cardListFragment.arguments = bundle
        activity.performTransaction(cardListFragment)
    }

    /**
     * Reuses CardListFragment with only theme set, to image360. Every other key that the filtered
     * variant sets is absent from this bundle.
     */
    fun startListFragmentImage360(activity: MainActivity) {
        val bundle = Bundle()

        bundle.putString("theme", "image360")
        val cardListFragment =  CardListFragment()
        cardListFragment.arguments = bundle
        activity.performTransaction(cardListFragment)
    }

    /**
     * themeID is stored here as a String, while startFilteredListFragment stores the same key as
     * an Int. Reading a Bundle key with the other type gives the default value, so each fragment
     * must read the type its caller writes.
     */
    fun startCategoryListFragment(activity: MainActivity, theme: String?, themeID: String, categoryID: Int){
        val bundle = Bundle()

        bundle.putString("theme", theme)
        bundle.putString("themeID", themeID)
        bundle.putInt("categoryID", categoryID)

        val categoryListFragment = CategoryListFragment()
        categoryListFragment.arguments = bundle
        activity.performTransaction(categoryListFragment)
    }

    /**
     * filter is stored under productTag and defaults to an empty string. A null filter is stored
     * as null.
     */
    fun startSeeAllFragment(activity: MainActivity, theme: String, filter: String? = "") {
        val bundle = Bundle()
        bundle.putString("theme", theme)
        bundle.putString("productTag", filter)

        val seeAllFragment = SeeAllFragment()
        seeAllFragment.arguments = bundle
        activity.performTransaction(seeAllFragment)
    }

    /**
     * No arguments are set, so the fragment starts with a null arguments bundle.
     */
    fun startSeeAllCategoriesFragment(activity: MainActivity) {

        val seeAllFragment = SeeAllCategoriesFragment()

        activity.performTransaction(seeAllFragment)
    }

    /**
     * The mapa flag is always true from this entry point.
     */
    fun startMapFragment(activity: MainActivity) {
        val mapFragment = Maps()
        val bundle = Bundle()
        bundle.putBoolean("mapa", true)
        mapFragment.arguments = bundle
        activity.performTransaction(mapFragment)
    }

    fun startConfigurationFragment(activity: MainActivity, theme: String) {
        val configurationFragment = ConfigurationFragment()
        val bundle = Bundle()
        bundle.putString("theme", theme)
        configurationFragment.arguments = bundle
        activity.performTransaction(configurationFragment)
    }

    /**
     * Encodes content as a QR code whose bitmap side is 130 dp converted to pixels for this
     * activity's density, for example 260 px at density 2.0. An IllegalArgumentException from the
     * encoder gives null. A WriterException is declared and passed on to the caller.
     */
    @Throws(WriterException::class)
    fun createQRCode(content: String, activity: Activity): Bitmap? {
        val multiFormatter: MultiFormatWriter
        val qrCode: BitMatrix
        try {
            multiFormatter = MultiFormatWriter()
            qrCode = multiFormatter.encode(content, BarcodeFormat.QR_CODE, dpToPx(130, activity), dpToPx(130, activity), null)
        } catch (e: IllegalArgumentException) {
            return null
        }

        val width = qrCode.width
        val height = qrCode.height
        // pixels is row-major, with one int per module cell at index y * width + x. With width
        // 260, the cell at x 3, y 2 lands at index 523. Set cells become black and all others
        // white, in an opaque ARGB_8888 bitmap.
        val pixels = IntArray(width * height)
        //Set pixel color to Black or White.
        for (y in 0 until height) {
            val offset: Int = y * width
            for (x in 0 until width) {
                pixels[offset + x] = if (qrCode.get(x, y)) Color.BLACK else Color.WHITE
            }
        }

        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, width, 0, 0, width, height)
        }
    }

    /**
     * Pushes nextFragment on top of the current one in main_container using add, so the current
     * fragment stays underneath. The transaction is recorded on the back stack, so pressing back
     * removes it. Nothing happens when current is null or not added. commitAllowingStateLoss lets
     * the commit run even after the activity saved its state, but then this transaction is not
     * kept in that saved state.
     */
    fun createFragment(current: Fragment?, nextFragment: Fragment) {
        if (current == null)
            return
        if (!current.isAdded)
            return
        val fm = current.fragmentManager

        fm!!.beginTransaction()
            .add(R.id.main_container, nextFragment)
            .addToBackStack(null)
            .commitAllowingStateLoss()
    }

    /**
     * Shows item.html inside a minimal page that loads FONT_PATH from the app assets as the body
     * font and limits images to the view width. An empty or null html hides the WebView instead.
     */
    fun setWebview(webView: WebView, item: Item) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val settings = webView.getSettings()
            settings.setSafeBrowsingEnabled(false)
        }
        if (item.html != null && item.html!!.isNotEmpty()) {
            val pre = "<html><head><style type=\"text/css\">@font-face {" +
                    "font-family: MyFont;" +
                    "src: url(\"file:///android_asset/" + FONT_PATH + "\")" +
                    "}" +
                    "body {" +
                    "font-family: MyFont;" +
                    "font-size: medium;" +
                    "} " +
                    "img{display: inline;height: auto;max-width: 100%;}" +
                    "</style></head>" +
                    "<body>"

            val pos = "</body></html>"

            // The item's html is inserted unchanged between the opening body tag and the closing
            // tags, so any markup it contains is rendered as part of the page.
            val html = pre + item.html + pos

            webView.visibility = View.VISIBLE
            val webSettings = webView.settings
            // SINGLE_COLUMN lays the content out to the view width, and the transparent background
            // lets the screen colour show through. With a null base URL, the string is loaded as
            // text/html in utf-8. The asset font is referenced by a full file URL in the style, so
            // it does not depend on a base URL.
            webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN

            webView.setBackgroundColor(Color.TRANSPARENT)

            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            webView.setScrollContainer(false)

        } else {
            webView.visibility = View.GONE
        }

    }

	/**
	 * Chooses the Html.fromHtml overload by API level. N and later use FROM_HTML_MODE_LEGACY,
	 * which keeps the behaviour of the older single-argument call. Older devices still use that
	 * single-argument call, with its deprecation warning suppressed.
	 */
	@Suppress("DEPRECATION")
    private fun fromHtml(html: String): Spanned {
		return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
		} else {
			Html.fromHtml(html)
		}
    }

    /**
     * Scans the item's stored options in order; the first option whose name equals name wins, and
     * its value is returned, which may itself be null. A null collection or no match gives null.
     */
    fun getValueFrom(optionsStored: ForeignCollection<Option>?, name: String): String? {
        if (optionsStored != null) {
            for (option in optionsStored) {
                if (option.name == name) {
                    return option.value
                }
            }
        }
        return null
    }

    fun getYoutubeIdFrom(youtubeLink: String): String? {
        // The leading .* is greedy, so the last "v=" in the link is used. The id is the run of
        // ASCII letters, digits, "_" and "-" right after it: "watch?v=ab-c_123&t=5" gives
        // "ab-c_123". A link without "v=" gives null.
        val pattern =
            Pattern.compile("^.*v=([a-zA-Z0-9_-]+).*$")
        val matcher = pattern.matcher(youtubeLink)
        return if (matcher.find()) {
            matcher.group(1)
        } else null
    }

    /**
     * Reads a video link from the item's option named optionValue and sets up the button from it.
     * No link, or no id that getYoutubeIdFrom can extract, hides the button. Otherwise the button
     * is shown, and a tap opens the standalone player with that id, starting at 0 ms with autoplay
     * and lightbox mode on. The id is extracted once, when this method runs, not at tap time.
     */
    fun startYoutubeWithFullscreenMainMenu(activity: Activity, item: InfoItem, videoButton: ImageView, optionValue: String) {
        val url = getValueFrom(item.optionsStored, optionValue)

        if (url == null || url.isEmpty()) {
            videoButton.visibility = View.GONE
        } else {
            val videoId = getYoutubeIdFrom(url)
            if (videoId == null || videoId.isEmpty()) {
                videoButton.visibility = View.GONE
            } else {
                videoButton.visibility = View.VISIBLE
                videoButton.setOnClickListener {
                    val intent = YouTubeStandalonePlayer.createVideoIntent(activity, App.API_KEY, videoId, 0, true, true)

                    activity.startActivity(intent)
                }
            }
        }
    }

    /**
     * Same as the overload above, but the link is passed in directly instead of read from the
     * item's options.
     */
    fun startYoutubeWithFullscreenMainMenu(activity: Activity, value: String?, videoButton: ImageView) {
        if (value == null || value.isEmpty()) {
            videoButton.visibility = View.GONE
        } else {
            val videoId = getYoutubeIdFrom(value)
            if (videoId == null || videoId.isEmpty()) {
                videoButton.visibility = View.GONE
            } else {
                videoButton.visibility = View.VISIBLE
                videoButton.setOnClickListener {
                    val intent = YouTubeStandalonePlayer.createVideoIntent(activity, App.API_KEY, videoId, 0, true, true)

                    activity.startActivity(intent)
                }
            }
        }
    }

    /**
     * Option variant: instead of hiding the button, the icon switches between loud_inactive and
     * loud. The tap listener goes on videoButtonParent, so the whole parent view is clickable. The
     * inactive branches only change the icon.
     */
    fun startYoutubeWithFullscreenOption(activity: Activity, item: InfoItem, videoButton: ImageView, videoButtonParent: View, optionValue: String) {
        val url = getValueFrom(item.optionsStored, optionValue)

        if (url == null || url.isEmpty()) {
            videoButton.setImageResource(R.drawable.loud_inactive)
        } else {
            val videoId = getYoutubeIdFrom(url)
            if (videoId == null || videoId.isEmpty()) {
                videoButton.setImageResource(R.drawable.loud_inactive)
            } else {
                videoButton.setImageResource(R.drawable.loud)
                videoButtonParent.setOnClickListener {
                    val intent = YouTubeStandalonePlayer.createVideoIntent(activity, App.API_KEY, videoId, 0, true, true)

                    activity.startActivity(intent)
                }
            }
        }
    }

    /**
     * Direct-link version of the option variant above, with the same icon and listener rules.
     */
    fun startYoutubeWithFullscreenOption(activity: Activity, value: String?, videoButton: ImageView, videoButtonParent: View) {

        if (value == null || value.isEmpty()) {
            videoButton.setImageResource(R.drawable.loud_inactive)
        } else {
            val videoId = getYoutubeIdFrom(value)
            if (videoId == null || videoId.isEmpty()) {
                videoButton.setImageResource(R.drawable.loud_inactive)
            } else {
                videoButton.setImageResource(R.drawable.loud)
                videoButtonParent.setOnClickListener {
                    val intent = YouTubeStandalonePlayer.createVideoIntent(activity, App.API_KEY, videoId, 0, true, true)

                    activity.startActivity(intent)
                }
            }
        }
    }


    /**
     * Builds a slider page for an image. A non-empty sourceLink is loaded with image_not_found as
     * both placeholder and error image. A null image shows image_not_found directly. A non-null
     * image with a null or empty link gets neither. centerCrop picks CenterCrop, otherwise
     * CenterInside.
     */
    fun newSlider(context: Context, image: Image?, centerCrop: Boolean): BaseSliderView {
        val sliderView = DefaultSliderView(context)

        if (image != null) {
            val url = image.sourceLink
            if (url != null && url.isNotEmpty()) {
                sliderView.setUrl(url, R.drawable.image_not_found, R.drawable.image_not_found)
            }
        } else
            sliderView.image(R.drawable.image_not_found)

        if (centerCrop)
            sliderView.setScaleType(BaseSliderView.ScaleType.CenterCrop)
        else
            sliderView.setScaleType(BaseSliderView.ScaleType.CenterInside)

        return sliderView
    }

    /**
     * Resource variant: only a false centerCrop sets a scale type. True leaves the
     * DefaultSliderView's own default scale type in place.
     */
    fun newSlider(context: Context, res: Int, centerCrop: Boolean): BaseSliderView {
        val sliderView = DefaultSliderView(context)

        sliderView.setImage(res)

        if (! centerCrop)
            sliderView.setScaleType(BaseSliderView.ScaleType.CenterInside)

        return sliderView
    }

    /**
     * Looks up the first image stored for item and loads its link with Glide at high priority,
     * caching both the original and resized data on disk. The image is cropped to a circle or
     * centre-cropped. Passing the Fragment to Glide.with ties the request to that fragment's
     * lifecycle. Without an image and with hideIfNullImage true, circles become INVISIBLE so their
     * space stays, and other views become GONE. With hideIfNullImage false, image_not_found is
     * shown.
     */
    @Throws(SQLException::class)
    fun fillImageView(context: Fragment, imageView: ImageView, item: Any?, goToFullscreen: Boolean, hideIfNullImage: Boolean, isCircle: Boolean) {
        val image = App.instance.database.lookupFirstImageFor(item)


        if (image != null) {
            val glideRequestOptions = RequestOptions()
                .priority(Priority.HIGH)
                .placeholder(R.drawable.image_not_found)
                .diskCacheStrategy(DiskCacheStrategy.ALL)

            if (isCircle) {
                glideRequestOptions.circleCrop()
            } else {
                glideRequestOptions.centerCrop()
            }

            Glide.with(context)
                    .load(image.sourceLink )
                    .apply(glideRequestOptions)
                    .into(imageView)



            if (goToFullscreen) {
                imageView.setOnClickListener {
                }
            }
        } else {
            if (hideIfNullImage) {
                if (isCircle) {
                    imageView.visibility = View.INVISIBLE
                } else {
                    imageView.visibility = View.GONE
                }
            } else {
                imageView.setImageResource(R.drawable.image_not_found)

            }
        }
    }

    /**
     * Same loading and hiding rules as fillImageView, but for a direct link, with login_template
     * as the placeholder. A null or empty link counts as no image. Unlike fillImageView, this sets
     * the view VISIBLE again in the shown cases, so a view hidden by an earlier call reappears
     * when reused.
     */
    @Throws(SQLException::class)
    fun fillImageViewRatting(context: Fragment, imageView: ImageView, imagelink: String?, goToFullscreen: Boolean, hideIfNullImage: Boolean, isCircle: Boolean) {


        if (imagelink != null && imagelink != "") {

            val glideRequestOptions = RequestOptions()
                .priority(Priority.HIGH)
                .placeholder(R.drawable.login_template)
                .diskCacheStrategy(DiskCacheStrategy.ALL)

            if (isCircle) {
                glideRequestOptions.circleCrop()
            } else {
                glideRequestOptions.centerCrop()
            }

            Glide.with(context)
                .load(imagelink)
                .apply(glideRequestOptions)
                .into(imageView)



            if (goToFullscreen) {
                imageView.setOnClickListener {
                }
            }
            imageView.visibility = View.VISIBLE
        } else {
            if (hideIfNullImage) {
                if (isCircle) {
                    imageView.visibility = View.INVISIBLE
                } else {
                    imageView.visibility = View.GONE
                }
            } else {
                imageView.setImageResource(R.drawable.image_not_found)
                imageView.visibility = View.VISIBLE

            }
        }
    }



    /**
     * Shows a selfie image, preferring the local copy. Both path and sourceLink must be non-null,
     * otherwise image_not_found is shown. When a file exists at path, it is loaded centred inside
     * with no animation. Otherwise the link is downloaded as a Bitmap and saved to internal
     * storage. Its new path is written back to the image row before it is displayed, so the next
     * call finds the file.
     */
    @Throws(SQLException::class)
    fun fillImageViewSelfie(activity: Activity, imageView: ImageView, item: Any, goToFullscreen: Boolean) {
        val image = App.instance.database.lookupFirstImageFor(item)

        if (image.path != null && image.sourceLink != null) {
            val imageFile: File? = getImageFile(image.path)
            if (imageFile != null) {
                Glide.with(activity)
                    .load(imageFile)
                    .apply(RequestOptions().centerInside().dontAnimate().placeholder(R.color.white))
                    .into(imageView)
                } else {
                    Glide.with(activity)
                        .asBitmap()
                        .load(image.sourceLink)
                        .apply(RequestOptions()
                            .priority(Priority.HIGH)
                            .placeholder(R.color.white)
                            .dontAnimate())
                        .into(object : SimpleTarget<Bitmap>(){
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                // The file name is the hash code of sourceLink, so the same link
                                // always maps to the same file and a new download overwrites it.
                                // The database update must come after the save so the row points
                                // at the file just written.
                                val savedPath = saveToInternalStorage(activity, resource, image.sourceLink.hashCode().toString(), image.extension)
                                image.path = savedPath
                                App.instance.database.update(image)
                                imageView.setImageBitmap(resource)
                            }

                        })
                }

            if (goToFullscreen) {
                imageView.setOnClickListener {
                }
            }
        } else {
            imageView.setImageResource(R.drawable.image_not_found)
        }
    }

    /**
     * Loads a publicity image centred inside, with a white placeholder and full disk caching. The
     * Glide call is skipped while the activity is finishing, so no load starts for an activity
     * that is closing. A null sourceLink shows image_not_found.
     */
    @Throws(SQLException::class)
    fun fillPublicity(activity: Activity, imageView: ImageView, publicityItem: Publicity, goToFullscreen: Boolean) {
        if (publicityItem.sourceLink != null) {
            val glideRequestOptions = RequestOptions()
                .priority(Priority.HIGH)
                .dontAnimate()
                .placeholder(R.color.white)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerInside()

            if (! activity.isFinishing) {
                Glide.with(activity)
                    .load(publicityItem.sourceLink)
                    .apply(glideRequestOptions)
                    .into(imageView)
            }


            if (goToFullscreen) {
                imageView.setOnClickListener {
                }
            }
        } else {
            imageView.setImageResource(R.drawable.image_not_found)
        }
    }

    /**
     * Creates DCIM/Camera under the external storage root when it is missing. The result of mkdirs
     * is ignored, and nothing is returned.
     */
    fun fixMediaDir() {
        val sdcard = Environment.getExternalStorageDirectory()
        if (sdcard != null) {
            val mediaStorageDir = File(sdcard, "DCIM/Camera")
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs()
            }
        }
    }

    /**
     * True only when the whole string matches the platform WEB_URL pattern. matches requires the
     * full input, so any text around a link gives false; null also gives false.
     */
    fun canOpenLink(potentialUrl: String?): Boolean {
        return potentialUrl != null && Patterns.WEB_URL.matcher(potentialUrl).matches()
    }

    /**
     * Wraps path in a File and returns it only when something exists there. Callers use a null
     * result to choose between the local copy and a download.
     */
    fun getImageFile(path: String): File? {
        val imageFile = File(path)
        return if (! imageFile.exists()) {
            null
        } else imageFile
    }

    /**
     * Gives selected and unselected indicators the same PAGER_INDICATOR_SIZE in dp, so the dots
     * stay one size as the selection moves.
     */
    fun resizeSliderPageIndicators(slider: SliderLayout) {
        slider.pagerIndicator.setDefaultSelectedIndicatorSize(PAGER_INDICATOR_SIZE, PAGER_INDICATOR_SIZE, PagerIndicator.Unit.DP)
        slider.pagerIndicator.setDefaultUnselectedIndicatorSize(PAGER_INDICATOR_SIZE, PAGER_INDICATOR_SIZE, PagerIndicator.Unit.DP)
    }

    /**
     * Multiplies dp by the display density and rounds to the nearest pixel: 130 dp at density 2.0
     * gives 260, and 1 dp at 1.5 gives 2. A null context, or one without resources, gives density
     * 0 and therefore always returns 0.
     */
    fun dpToPx(dp: Int, context: Context?): Int {
        val density =  context?.resources?.displayMetrics?.density?:0f
        return Math.round(dp * density)
    }


    /**
     * Picks a BitmapFactory inSampleSize from outWidth and outHeight, which must already be
     * filled, for example by a bounds-only decode. Example: a 4000x3000 image requested at
     * 1000x750 starts at 1 and doubles to 2. It then stops, because 1500 / 2 = 750 is not greater
     * than 750. Decoding at 2 gives 2000x1500. An image already within both limits keeps 1.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options,
                              reqWidth: Int, reqHeight: Int): Int { // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {

            val halfHeight = height / 2
            val halfWidth = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize > reqHeight
                && halfWidth / inSampleSize > reqWidth
            ) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * Stretches source to exactly newWidth by newHeight with filtering. ScaleToFit.FILL scales
     * each axis separately, so 200x100 to 50x50 uses factors 0.25 and 0.5 and changes the aspect
     * ratio. The source is recycled afterwards, so the caller must not use it again. A null source
     * gives null.
     */
    fun resizeBitmap(source: Bitmap?, newWidth: Int, newHeight: Int): Bitmap? {
        val matrix = Matrix()
        val result: Bitmap?
        if (source != null) {
            // resize the bit map to the required rect size
            matrix.setRectToRect(RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()), RectF(0f, 0f, newWidth.toFloat(), newHeight.toFloat()), Matrix.ScaleToFit.FILL)
            result = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
            source.recycle()
            return result
        }

        return null
    }

    /**
     * Builds a non-cancelable alert titled Aviso with one Ok button bound to clickListener, and
     * shows it at once. The returned builder is the one already shown, so calling show on it again
     * opens a second dialog.
     */
    fun getDialog(activity: Activity, message: String, clickListener: DialogInterface.OnClickListener): AlertDialog.Builder {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message).setTitle("Aviso")
            .setPositiveButton("Ok", clickListener)
            .setCancelable(false).show()
        return builder
    }

    /**
     * Wraps getDialog with a listener for the Ok press. When flag is 0, it finishes the activity
     * and ends the whole process. Any other flag only cancels the dialog.
     */
    fun showDialog(activity: Activity, message: String, flag: Int): AlertDialog.Builder {
        return getDialog(activity, message, DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_NEUTRAL -> {
                    if (flag == 0) {
                        activity.finish()
                        exitProcess(0)
                    }
                }
                DialogInterface.BUTTON_POSITIVE -> {
                    dialog.cancel()
                    if (flag == 0) {
                        activity.finish()
                        exitProcess(0)
                    }
                }
            }
        })
    }

    /**
     * Sets the alpha of the top bar background. toolbar_separator is shown only while that alpha
     * is at or above MAX_VISIBILITY_TOP_BAR, and hidden again below it.
     */
    fun changeTopBarBgAlpha(rootView: View, alpha: Float) {
        val topBarBg = rootView.findViewById<View>(R.id.topBarBg)

        topBarBg?.alpha = alpha

        if (topBarBg.alpha >= MAX_VISIBILITY_TOP_BAR) {
            val toolbarSeparator = rootView.findViewById<View>(R.id.toolbar_separator)
            toolbarSeparator.visibility = View.VISIBLE
        } else {
            val toolbarSeparator = rootView.findViewById<View>(R.id.toolbar_separator)
            toolbarSeparator.visibility = View.GONE
        }
    }

    /**
     * True when no entry is PERMISSION_DENIED, so an empty results array also gives true.
     */
    fun checkGrantedPermissions(grantResults: IntArray): Boolean {
        for (result in grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }

        return true
    }

    /**
     * Opens the system settings page for this app's package, where the user can grant permissions
     * by hand. The page starts in a new task, keeps no history and is excluded from recents. A
     * null activity does nothing.
     */
    fun startInstalledAppDetailsActivity(context: Activity?) {
        if (context == null) {
            return
        }

        val i = Intent()

        i.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        i.addCategory(Intent.CATEGORY_DEFAULT)
        i.data = Uri.parse("package:" + context.packageName)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        context.startActivity(i)
    }

    /**
     * Requests whichever of the write and read external storage permissions is still denied. The
     * request goes through the fragment, so the answer arrives in its onRequestPermissionsResult
     * with code STORAGE_PERMISSIONS. True means both are already granted. False means a request is
     * now pending and the caller should wait for that callback. fragment.activity must be
     * attached, or the not-null assertion throws.
     */
    fun checkStoragePermissions(fragment: ImagePager): Boolean {

        val writeStoragePermission = ContextCompat.checkSelfPermission(fragment.activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val readStoragePermission = ContextCompat.checkSelfPermission(fragment.activity!!, Manifest.permission.READ_EXTERNAL_STORAGE)


        val listPermissionsNeeded = ArrayList<String>()


        if (writeStoragePermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (readStoragePermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (listPermissionsNeeded.size > 0) {

            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), STORAGE_PERMISSIONS)
            return false
        }

        return true
    }

    /**
     * Same storage check as the ImagePager overload, for DetailFragment, with the same request
     * code and return rule.
     */
    fun checkStoragePermissions(fragment: DetailFragment): Boolean {

        val writeStoragePermission = ContextCompat.checkSelfPermission(fragment.activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val readStoragePermission = ContextCompat.checkSelfPermission(fragment.activity!!, Manifest.permission.READ_EXTERNAL_STORAGE)


        val listPermissionsNeeded = ArrayList<String>()


        if (writeStoragePermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (readStoragePermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (listPermissionsNeeded.size > 0) {

            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), STORAGE_PERMISSIONS)
            return false
        }

        return true
    }

    /**
     * Calendar variant: checks write and read calendar permissions, uses request code
     * CALENDAR_PERMISSIONS and follows the same return rule.
     */
    fun checkCalendarPermissions(fragment: Fragment): Boolean {

        val writeCalendarPermission = ContextCompat.checkSelfPermission(fragment.activity!!, Manifest.permission.WRITE_CALENDAR)
        val readCalendarPermission = ContextCompat.checkSelfPermission(fragment.activity!!, Manifest.permission.READ_CALENDAR)


        val listPermissionsNeeded = ArrayList<String>()


        if (writeCalendarPermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_CALENDAR)
        }
        if (readCalendarPermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.READ_CALENDAR)
        }

        if (listPermissionsNeeded.size > 0) {

            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), CALENDAR_PERMISSIONS)
            return false
        }

        return true
    }

    /**
     * Checks only fine location, using request code LOCATION_PERMISSIONS.
     */
    fun checkLocationPermissions(fragment: Fragment): Boolean {

        val locationPermission = ContextCompat.checkSelfPermission(fragment.activity!!, Manifest.permission.ACCESS_FINE_LOCATION)

        val listPermissionsNeeded = ArrayList<String>()

        if (locationPermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        if (listPermissionsNeeded.size > 0) {

            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), LOCATION_PERMISSIONS)
            return false
        }

        return true
    }

    /**
     * Scans the running services for one whose class name equals serviceClass.name. On Android O
     * and later, getRunningServices returns only the caller's own services, which still covers a
     * service belonging to this app.
     */
    fun isMyServiceRunning(activity: Activity, serviceClass: Class<*>): Boolean {
        val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Activity variant with a request code chosen by the caller, so the result reaches the
     * activity's own onRequestPermissionsResult with that code.
     */
    fun checkStoragePermissions(activity: Activity, code: Int): Boolean {
        val writeStoragePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val readStoragePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)


        val listPermissionsNeeded = ArrayList<String>()


        if (writeStoragePermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (readStoragePermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (listPermissionsNeeded.size > 0) {

            activity.requestPermissions(listPermissionsNeeded.toTypedArray(), code)
            return false
        }

        return true
    }

    /**
     * Checks camera plus fine location and sends the request with PHOTO_PERMISSIONS.
     * checkPhotoPermissions uses the same code, so a result handler cannot tell the two requests
     * apart by code alone.
     */
    fun checkCameraAndLocationPermissions(fragment: Fragment): Boolean {
        val cameraPermission = ContextCompat.checkSelfPermission(fragment.activity!!, Manifest.permission.CAMERA)
        val locationPermission = ContextCompat.checkSelfPermission(fragment.activity!!, Manifest.permission.ACCESS_FINE_LOCATION)

        val listPermissionsNeeded = ArrayList<String>()

        if (cameraPermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA)
        }
        if (locationPermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        if (listPermissionsNeeded.size > 0) {

            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), PHOTO_PERMISSIONS)
            return false
        }

        return true

    }

    /**
     * Checks camera plus both storage permissions and sends the request with PHOTO_PERMISSIONS.
     */
    fun checkPhotoPermissions(fragment: Fragment): Boolean {

        val cameraPermission = ContextCompat.checkSelfPermission(fragment.activity!!, Manifest.permission.CAMERA)
        val writeStoragePermission = ContextCompat.checkSelfPermission(fragment.activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val readStoragePermission = ContextCompat.checkSelfPermission(fragment.activity!!, Manifest.permission.READ_EXTERNAL_STORAGE)

        val listPermissionsNeeded = ArrayList<String>()

        if (cameraPermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA)
        }
        if (writeStoragePermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (readStoragePermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (listPermissionsNeeded.isNotEmpty()) {

            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), PHOTO_PERMISSIONS)
            return false
        }

        return true
    }

    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view = activity.currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun validEmail(email: String): Boolean {
        val p = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE)
        val m = p.matcher(email)
        return m.find()
    }

    /**
     * Checks the same three permissions as checkPhotoPermissions(fragment), but with a request
     * code chosen by the caller.
     */
    fun checkPhotoPermissions(fragment: Fragment, code: Int): Boolean {
        val cameraPermission = ContextCompat.checkSelfPermission(fragment.activity!!, Manifest.permission.CAMERA)
        val writeStoragePermission = ContextCompat.checkSelfPermission(fragment.activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val readStoragePermission = ContextCompat.checkSelfPermission(fragment.activity!!, Manifest.permission.READ_EXTERNAL_STORAGE)

        val listPermissionsNeeded = ArrayList<String>()

        if (cameraPermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA)
        }
        if (writeStoragePermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (readStoragePermission == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (listPermissionsNeeded.isNotEmpty()) {
            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), code)
            return false
        }

        return true
    }

    /**
     * Shows an image with a progress bar until it is ready. If a local file exists at image.path,
     * it is loaded as a Drawable. Otherwise sourceLink is downloaded as a Bitmap and shown, then
     * saved under the hash of its link, and the new path is stored in the database. Neither target
     * overrides the failure callback, so after a failed load the progress bar stays as it was.
     */
    fun loadImageGlide(imageView: ImageView, loading: ProgressBar, image: Image) {
        val showImage = object : SimpleTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                loading.visibility = View.GONE
                imageView.setImageDrawable(resource)
            }
        }

        // downloads the image, keeps a local copy and then shows it
        val saveAndShowImage = object : SimpleTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                loading.visibility = View.GONE
                imageView.setImageBitmap(resource)
                val savedPath = saveToInternalStorage(imageView.context, resource, image.sourceLink.hashCode().toString(), image.extension)
                image.path = savedPath
                App.instance.database.update(image)
            }
        }

        if (getImageFile(image.path) != null) {
            Glide.with(imageView.context).load(getImageFile(image.path))
                .apply(RequestOptions().placeholder(R.drawable.image_not_found))
                .into(showImage)
        } else {
            Glide.with(imageView.context)
                .asBitmap()
                .load(image.sourceLink)
                .apply(RequestOptions().placeholder(R.drawable.image_not_found))
                .into(saveAndShowImage)
        }

    }

    ///////////////////////////////////////////////////////////////////////////
    //                    BO REQUESTS
    ///////////////////////////////////////////////////////////////////////////

    fun performBackOfficeRequests(listener: Listener<Any>, theme: String) {

        // Every response from the three requests below increments the object-wide
        // receivedResponses counter, whether it succeeded or failed. The caller's listener is
        // called only by the response that brings the counter to exactly 3, the last one, and it
        // receives that response's own outcome. The counter starts again at 0 on each call.
        Utils.receivedResponses.set(0)
        val newListener = object : Listener<Any> {
            override fun requestOk() {
                if (Utils.receivedResponses.incrementAndGet() == 3)
                    listener.requestOk()
            }

            override fun requestError(error: String?, canRetry: Boolean, recoverFunction: ((Boolean) -> Unit)?) {
                Utils.success.set(false)
                if (Utils.receivedResponses.incrementAndGet() == 3) {
                    listener.requestError(error, canRetry, recoverFunction)
                }
            }

            override fun requestAuthenticationError(errorMessage: String?, userAction: Boolean?) {
                Utils.success.set(false)
                if (Utils.receivedResponses.incrementAndGet() == 3) {
                    listener.requestAuthenticationError(errorMessage, userAction)
                }
            }

            override fun softwareIsObsolete(value: Int) {
                Utils.success.set(false)
                if (Utils.receivedResponses.incrementAndGet() == 3) {
                    listener.softwareIsObsolete(value)
                }
            }

            override fun updateApplication(url: String) {
                Utils.success.set(true)
                if (Utils.receivedResponses.incrementAndGet() == 3) {
                    listener.updateApplication(url)
                }
            }

            override fun getActivity(): Activity {
                return listener.getActivity()
            }
        }

        App.instance.backOffice.getHighlights(newListener, null, 0, 100)
        App.instance.backOffice.getInfos(newListener, theme, 0, 100)
        App.instance.backOffice.getCalendar(newListener, 0, 100)
    }

    ///////////////////////////////////////////////////////////////////////////
    //                    LIKE REQUESTS
    ///////////////////////////////////////////////////////////////////////////

    fun showLoginNeededDialog(current: Fragment) {
        // Shows a non-cancelable notice with an OK button whose null listener just closes the
        // dialog. The fragment must be attached, so that current.activity and getString work.
        android.app.AlertDialog.Builder(current.activity)
            .setMessage(current.getString(R.string.login_needed))
            .setPositiveButton(current.getString(R.string.ok), null)
            .setCancelable(false)
            .show()
    }

    /**
     * Likes an item for the user whose id is saved under UserId_ plus the back office's current
     * issuer. An id of -1 means no user is saved, and the login dialog is shown instead. The heart
     * animation and filled icon are applied before the request, so the UI shows the like
     * immediately, whatever the server answers. The userLikesItem result is only logged.
     */
    fun likeItem(fragment: Fragment, likeIcon: ImageView, likesNum: TextView?, item: InfoItem) {
        val userId = App.instance.preferences.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1)

        if (userId == -1) {
            showLoginNeededDialog(fragment)

        } else {
            Log.d("userliked", "" + userLikesItem(item))
            val anim = AnimationUtils.loadAnimation(fragment.activity, R.anim.heart_pulse)
            likeIcon.startAnimation(anim)
            likeIcon.setImageResource(R.drawable.baseline_favorite_24px)

            App.instance.backOffice.postItemLike(
                object : Listener<Any> {
                    override fun requestOk() {
                        // Adds one to the displayed count. Text that is not a whole number counts
                        // as 0, so it becomes 1. A null likesNum skips the update.
                        likesNum?.text = ((likesNum?.text?.toString()?.toIntOrNull() ?: 0) + 1).toString()
                    }

                    override fun requestError(error: String?, canRetry: Boolean, recoverFunction: ((Boolean) -> Unit)?) {
                        // Errors are only logged; the icon that already switched stays filled.
                        Log.e("like", error ?: "")
                    }

                    override fun requestAuthenticationError(errorMessage: String?, userAction: Boolean?) {
                        showLoginNeededDialog(fragment)
                    }

                    override fun softwareIsObsolete(value: Int) {
                    }

                    override fun updateApplication(url: String) {
                    }

                    override fun getActivity(): Activity {
                        return fragment.requireActivity()
                    }
                }, userId, item
            )

        }
    }

    /**
     * Agenda version of likeItem, sent through postAgendaLike. It uses the same login check, the
     * same immediate icon change and the same count update.
     */
    fun likeAgenda(fragment: Fragment, likeIcon: ImageView, likesNum: TextView?, item: CalendarItem) {
        val userId = App.instance.preferences.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1)

        if (userId == -1) {
            showLoginNeededDialog(fragment)

        } else {
            Log.d("userliked", "" + userLikesItem(item))
            val anim = AnimationUtils.loadAnimation(fragment.activity, R.anim.heart_pulse)
            likeIcon.startAnimation(anim)
            likeIcon.setImageResource(R.drawable.baseline_favorite_24px)

            App.instance.backOffice.postAgendaLike(
                object : Listener<Any> {
                    override fun requestOk() {
                        likesNum?.text = ((likesNum?.text?.toString()?.toIntOrNull() ?: 0) + 1).toString()
                    }

                    override fun requestError(error: String?, canRetry: Boolean, recoverFunction: ((Boolean) -> Unit)?) {
                        Log.e("like", error ?: "")
                    }

                    override fun requestAuthenticationError(errorMessage: String?, userAction: Boolean?) {
                        showLoginNeededDialog(fragment)
                    }

                    override fun softwareIsObsolete(value: Int) {
                    }

                    override fun updateApplication(url: String) {
                    }

                    override fun getActivity(): Activity {
                        return fragment.requireActivity()
                    }
                }, userId, item
            )

        }
    }

    /**
     * The -1 check short-circuits, so no database query runs when no user is saved for the current
     * issuer.
     */
    fun userLikesItem(item: Item): Boolean {
        val userId = App.instance.preferences.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1)
        return (userId != -1) && App.instance.database.userLikesItem(item, userId)
    }

    /**
     * Calendar items go through the same database userLikesItem query as other items.
     */
    fun userLikesAgenda(item: CalendarItem): Boolean {
        val userId = App.instance.preferences.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1)
        return (userId != -1) && App.instance.database.userLikesItem(item, userId)
    }

    /**
     * Reports only the active network's state, not whether the internet is reachable. A network
     * that is still connecting already counts as online, and no active network gives false.
     * isInternetAvailable adds a real request on top of this check.
     */
    fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val networkInfo = cm.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnectedOrConnecting

    }

    /**
     * Encodes the bitmap as JPEG at quality 100, then at 85, 70 and so on in steps of 15, until
     * the bytes fit within MB_3. The result is returned as Base64 without line breaks. Each pass
     * uses a fresh stream, so only the last attempt is measured and encoded.
     */
    fun getImageBase64(bitmap: Bitmap): String {
        var baos = ByteArrayOutputStream()

        var quality = 100
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)


        // lower the quality until the encoded image fits the size limit
        while (baos.size() > MB_3) {
            baos = ByteArrayOutputStream()

            quality -=15
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        }

        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Writes the bitmap into the app-private imageDir directory as image_<name>.<extension>,
     * replacing any earlier file with that name. The extension png gives PNG; anything else gives
     * JPEG at quality 100. Write errors are only printed, and the absolute path is returned either
     * way.
     */
    fun saveToInternalStorage(context: Context, bitmapImage: Bitmap, name: String, extension: String): String {
        //prepare for temp save
        val cw = ContextWrapper(context)
        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)
        val path = "image_$name.$extension"
        val mypath = File(directory, path)

        var fos: FileOutputStream? = null
        try {

            fos = FileOutputStream(mypath, false)

            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(if (extension == "png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 100, fos)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
            } catch (e1: IOException) {
                e1.printStackTrace()
            }

        }

        return mypath.absolutePath
    }

    /**
     * Parameters are height first, then width. Example: a 200x100 source for 100x100 gives xScale
     * 0.5 and yScale 1.0, so scale is 1.0 and the scaled size is 200x100. left is -50, so the
     * middle 100 columns fill the output and 50 columns on each side are cut off. The output keeps
     * the source's config.
     */
    fun scaleCenterCrop(source: Bitmap, newHeight: Int, newWidth: Int): Bitmap {
        val sourceWidth = source.width
        val sourceHeight = source.height

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        val xScale = newWidth.toFloat() / sourceWidth
        val yScale = newHeight.toFloat() / sourceHeight
        val scale = Math.max(xScale, yScale)

        // Now get the size of the source bitmap when scaled
        val scaledWidth = scale * sourceWidth
        val scaledHeight = scale * sourceHeight

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        val left = (newWidth - scaledWidth) / 2
        val top = (newHeight - scaledHeight) / 2

        // The target rectangle for the new, scaled version of the source bitmap will now
        // be
        val targetRect = RectF(left, top, left + scaledWidth, top + scaledHeight)

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        val dest = Bitmap.createBitmap(newWidth, newHeight, source.config)
        val canvas = Canvas(dest)
        canvas.drawBitmap(source, null, targetRect, null)

        return dest
    }

    /**
     * Returns a copy clipped to a circle, with 4 pixels of transparent margin on every side and a
     * 1 dp white ring on the circle's edge. Example: a 100x60 bitmap gives a 108x68 output, with
     * the circle centred at 54,34 and radius 30. The filled circle is drawn first, then SRC_IN
     * keeps the bitmap only where the circle is. A null context leaves the ring colour unset, and
     * dpToPx returns 0 for the ring width.
     */
    fun getRoundedBitmap(context: Context?, bitmap: Bitmap): Bitmap {
        val imageWidth = bitmap.width
        val imageHeight = bitmap.height
        val borderWidthHalf = 4

        val radius = Math.min(imageHeight / 2, imageWidth / 2)
        val newBitmap = Bitmap.createBitmap(
        imageWidth + borderWidthHalf * 2,
            imageHeight + borderWidthHalf * 2,
                Bitmap.Config.ARGB_8888
        )
        val paint = Paint()
        paint.isAntiAlias = true
        val canvas = Canvas(newBitmap)
        canvas.drawARGB(0, 0, 0, 0)
        paint.style = Paint.Style.FILL
        canvas.drawCircle(
                imageWidth / 2 + borderWidthHalf.toFloat(),
                imageHeight / 2 + borderWidthHalf.toFloat(),
                radius.toFloat(), paint
        )
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, borderWidthHalf.toFloat(), borderWidthHalf.toFloat(), paint)
        // Clearing the transfer mode before drawing the ring makes the stroke paint over the image
        // instead of being masked by the circle.
        paint.xfermode = null
        paint.style = Paint.Style.STROKE
        if (context != null) {
            paint.color = context.resources.getColor(android.R.color.white)
        }
        paint.strokeWidth = dpToPx(1, context).toFloat()
        canvas.drawCircle(
                imageWidth / 2 + borderWidthHalf.toFloat(),
                imageHeight / 2 + borderWidthHalf.toFloat(),
                radius.toFloat(), paint
        )

        return newBitmap
    }

    /**
     * Coordinates are stored as strings. Both must be non-null and non-empty, but their content is
     * not parsed, so any non-empty text passes.
     */
    fun itemHasValidCoordinates(item: InterestPoint): Boolean {
        return item.latitude != null && item.latitude!!.isNotEmpty() && item.longitude != null && item.longitude!!.isNotEmpty()
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that exception
     * becomes false. The returned info is not used.
     */
    fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun resizeMaxWidth(image: Bitmap, maxImageWidth: Int, maxImageHeight: Int): Bitmap {
        var width = maxImageWidth
        var height = maxImageHeight
        var resultImage = image
        if (maxImageHeight > 0 && maxImageWidth > 0) {
            val ratioBitmap = image.width.toFloat() / image.height.toFloat()
            val ratioMax = width.toFloat() / height.toFloat()

            // Example: with max 800x600 a 500x1000 image is narrower in ratio than the limits, so it
            // gets width 600*0.5 = 300 and becomes 300x600. With max 600x800, or 800x600, a 1000x500
            // image is wider, so it gets height 600/2 = 300, or 800/2 = 400, and becomes 600x300, or
            // 800x400. Smaller images are scaled up, and non-positive limits return the input
            // unchanged.
            if (ratioMax > ratioBitmap) {
                width = (height.toFloat() * ratioBitmap).toInt()
            } else {
                height = (width.toFloat() / ratioBitmap).toInt()
            }
            resultImage = Bitmap.createScaledBitmap(image, width, height, true)
        }
        return resultImage
    }

    /**
     * Returns true only when Google Play services report SUCCESS. For errors the user can resolve,
     * the library's own dialog is shown with PLAY_SERVICES_RESOLUTION_REQUEST, and its result
     * arrives in the activity's onActivityResult. False is returned in every non-success case.
     */
    fun checkPlayServices(activity: Activity): Boolean {
        val instance = GoogleApiAvailability.getInstance()
        val resultCode = instance.isGooglePlayServicesAvailable(activity)

        if (resultCode != ConnectionResult.SUCCESS) {
            if (instance.isUserResolvableError(resultCode)) {
                instance.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show()
            }

            return false
        }

        return true
    }

    /**
     * Checks actual reachability. It first calls isOnline, then makes a blocking HTTP request to a
     * remote endpoint. The device counts as online only when that endpoint answers 204 with an
     * empty body. The connect timeout is 1.5 seconds, and any exception gives false.
     */
    fun isInternetAvailable(context: Context): Boolean {
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        val online = isOnline(context)
        if (!online)
            return false

        // check if internet is available
        try {
            val urlc = URL("http://clients3.google.com/generate_204").openConnection() as HttpURLConnection
            urlc.setRequestProperty("User-Agent", "Android")
            urlc.setRequestProperty("Connection", "close")
            urlc.connectTimeout = 1500
            urlc.connect()
            return urlc.responseCode == HttpURLConnection.HTTP_NO_CONTENT && urlc.contentLength == 0
        } catch (e: Exception) {

        }

        return false
    }

    /**
     * Formats epoch milliseconds with the object's hourFormat.
     */
    fun formatMyHour(time: Long): String {
        val netDate = Date(time)


        return hourFormat.format(netDate)
    }

    /**
     * Sets the shared dateFormat to UTC before parsing, so the zone stays UTC for every later use
     * of dateFormat too. A string that does not fit its pattern throws ParseException to the
     * caller.
     */
    @Throws(ParseException::class)
    fun formatMyDate(dateString: String): Date {
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return dateFormat.parse(dateString)
    }

    /**
     * Moves the view 150 pixels up over 500 ms, then sets it GONE. The animation moves only the
     * drawing, so the view keeps its layout position until the end callback removes it.
     */
    fun slideUp(view: View) {
        val animate = TranslateAnimation(0f, 0f, 0f, -150f)
        animate.duration = 500
        animate.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationRepeat(animation: Animation) {
                //ignore
            }

            override fun onAnimationEnd(animation: Animation) {
                view.visibility = View.GONE
            }

            override fun onAnimationStart(animation: Animation) {
                //ignore
            }
        })
        view.startAnimation(animate)
    }

    /**
     * Parses the string as UTC through formatMyDate, then writes the hour text, a space and the
     * day text using hourFormat and dayFormat.
     */
    @Throws(ParseException::class)
    fun formatMyLastUpdate(dateString: String): String {
        val date = formatMyDate(dateString)

        return hourFormat.format(date) + " " + dayFormat.format(date)
    }

    /**
     * Queries the MediaStore DATA column for contentUri through the activity's managed cursor, and
     * returns the file path from the first row.
     */
    fun getRealPathFromURI(contentUri: Uri, context: Activity): String {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = context.managedQuery(contentUri, proj, null, null, null)
        val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        return if (cursor != null) {
            cursor.getString(columnIndex)
        } else ""

    }

    /**
     * Builds a File object for a new photo without creating the file itself. It goes in a folder
     * named after app_name under the public Pictures directory, and that folder is created when
     * needed. Only type 1 is supported; it gives IMG_ plus a yyyyMMdd_HHmmss timestamp and .jpg.
     * Any other type, or a folder that cannot be created, gives null. Two calls within the same
     * second give the same name.
     */
    fun getOutputMediaFile(type: Int, context: Context): File? {

        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        val mediaStorageDir = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), context.resources.getString(R.string.app_name))

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("photo", "APP_PREFERENCES failed to create directory")
                return null
            }
        }

        // Create a media file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val mediaFile: File
        if (type == 1) {
            mediaFile = File(mediaStorageDir.path + File.separator + "IMG_" + timeStamp + ".jpg")
        } else {
            return null
        }

        return mediaFile
    }

    /**
     * Decodes the whole array. Data that BitmapFactory cannot decode gives null, and the not-null
     * assertion then throws NullPointerException.
     */
    fun convertToBitmap(data: ByteArray): Bitmap {
        return BitmapFactory.decodeByteArray(data, 0, data.size)!!
    }

    /**
     * Parses a timestamp in the pattern shown and reformats it as HH:mm, two spaces, then day,
     * short month and year. The trailing Z is matched as a literal letter and no zone is set, so
     * the time is read and written in the device's default zone without any shift. A parse failure
     * prints the stack trace and returns an empty string.
     */
    @Throws(ParseException::class)
    fun formatMyDateNotification(dateString: String): String {
        val df =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") //2018-09-12T23:00:00.000Z
        val df2 =
            SimpleDateFormat("HH:mm  dd MMM yyyy")

        try {
            val reportDate = df.parse(dateString)
            val cal = Calendar.getInstance()
            cal.time = reportDate
            val hour = cal.get(Calendar.HOUR_OF_DAY)
            val minutes = cal.get(Calendar.MINUTE)

            return df2.format(reportDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return ""
    }

    /**
     * Same parsing as formatMyDateNotification, but returns only HH:mm, or an empty string on
     * failure.
     */
    fun getHora(dateString: String): String {
        val df =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") //2018-09-12T23:00:00.000Z
        val df2 =
            SimpleDateFormat("HH:mm")

        try {
            val reportDate = df.parse(dateString)
            val cal = Calendar.getInstance()
            cal.time = reportDate
            val hour = cal.get(Calendar.HOUR_OF_DAY)
            val minutes = cal.get(Calendar.MINUTE)

            return df2.format(reportDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return ""
    }

    /**
     * Same parsing, but returns the two-digit day and the short month name in the default locale,
     * or an empty string on failure.
     */
    fun getDiaSemana(dateString: String): String {
        val df =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") //2018-09-12T23:00:00.000Z
        val df2 =
            SimpleDateFormat("dd MMM")

        try {
            val reportDate = df.parse(dateString)
            val calendar = Calendar.getInstance()
            calendar.time = reportDate
            val day = calendar.get(Calendar.DAY_OF_WEEK)
            val day2 = calendar.get(Calendar.DAY_OF_MONTH)

            return df2.format(reportDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return ""
    }

    /**
     * Builds the start and end dates, then the start and end times, in the form dd MMM yyyy - dd
     * MMM yyyy | HH:mm  - HH:mm with a trailing space. The HH:mm pattern's own trailing space
     * causes both the double space before the second dash and the trailing space. If either date
     * fails to parse, the whole result is an empty string.
     */
    fun getDataDetail(item: InfoItem): String{
        val df =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") //2018-09-12T23:00:00.000Z
        val df2 =
            SimpleDateFormat("dd MMM yyyy")

        val df3 =
            SimpleDateFormat("HH:mm ")

            try {
                val startDate = df.parse(item.startDate)
                val endDate = df.parse(item.endDate)

                return df2.format(startDate) + " - "+ df2.format(endDate) + " | " +
                        df3.format(startDate) + " - "+ df3.format(endDate)

        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Returns the short month and two-digit year of the start date only, or an empty string on
     * failure.
     */
    fun getDataTab(item: InfoItem): String{
        val df =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") //2018-09-12T23:00:00.000Z
        val df2 =
            SimpleDateFormat("MMM yy")

        try {
            val startDate = df.parse(item.startDate)

            return df2.format(startDate)

        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return ""
    }

    /**
     * Returns milliseconds since the epoch for the parsed time, read in the default zone. The
     * Calendar round trip gives the same value as the parsed Date. A parse failure gives 0.
     */
    fun dateToMiliseconds(dateString: String): Long {
        val df =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") //2018-09-12T23:00:00.000Z

        return try {
            val reportDate = df.parse(dateString)
            val cal = Calendar.getInstance()
            cal.time = reportDate

            cal.timeInMillis
        } catch (e: ParseException) {
            e.printStackTrace()
            0L
        }
    }

    /**
     * Derives a PBKDF2 key from userID followed by guid, where a null guid adds the text null. A
     * fresh random 24-byte salt is used, and the result is iterations:salt:key, with salt and key
     * in Base64 without line breaks. The salt changes on every call, so the same inputs give a
     * different string each time. The 1000 in the prefix is separate from the count inside
     * generateKey, so both must be changed together. Any exception gives an empty string.
     */
    fun hashGenerator(userID: String, guid: String?): String{
        try {
            val random = SecureRandom()
            val salt = ByteArray(24)
            random.nextBytes(salt)

            val iterations = 1000

            val key: SecretKey = generateKey((userID + guid).toCharArray(), salt)

            return iterations.toString() + ":" + Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(key.encoded, Base64.NO_WRAP)

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Runs PBKDF2 with HMAC-SHA1 over the given chars and salt for 1000 rounds, producing 192
     * bits. Those 24 bytes are what hashGenerator encodes as 32 Base64 characters.
     */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun generateKey(passphraseOrPin: CharArray, salt: ByteArray): SecretKey {
        // Number of PBKDF2 hardening rounds to use. Larger values increase
        // computation time. You should select a value that causes computation
        // to take >100ms.
        val iterations = 1000

        // Generate a 192-bit key
        val outputKeyLength = 24 * 8

        val secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        val keySpec = PBEKeySpec(passphraseOrPin, salt, iterations, outputKeyLength)
        return secretKeyFactory.generateSecret(keySpec)
    }

    /**
     * Rotates by orientation degrees with filtering. The new bitmap's bounds follow the rotated
     * shape, so 90 on a 400x300 image gives 300x400. Zero takes the scaled-bitmap path at the same
     * size instead of rotating.
     */
    fun rotateBitmap(bMap: Bitmap, orientation: Int): Bitmap {
        Log.d("Time", "Rotate init" + System.currentTimeMillis())

        val bMapRotate: Bitmap
        if (orientation != 0) {
            val matrix = Matrix()
            matrix.postRotate(orientation.toFloat())
            bMapRotate = Bitmap.createBitmap(
                bMap,
                0, 0,
                bMap.width,
                bMap.height,
                matrix,
                true
            )
        } else
            bMapRotate = Bitmap.createScaledBitmap(bMap, bMap.width, bMap.height, true)
        return bMapRotate
    }

    /**
     * Returns a non-cancelable, untitled dialog with a transparent window showing progresslayout.
     * It is not shown yet, so the caller must call show and later dismiss it. requestWindowFeature
     * has to come before setContentView, or the platform throws.
     */
    fun progressDialog(context: Context): Dialog{
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = dialog.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.progresslayout)
        return dialog
    }

    /**
     * Uses the SCREEN_HEIGHT preference; -1 means it was never stored, and nothing changes. The
     * status bar size comes from the framework's resources, and the bottom navigation size comes
     * from a resource looked up by name in this package. Either one, if missing, counts as 0.
     * Example: 2000 - 112 - 600 - 96 - 72 gives 1120 pixels. The change is posted to the main
     * looper, so it runs after the current main-thread work, even when called from another thread.
     */
    fun setContentWithLeftSpace(activity: Activity, view: View) {
        val screenHeight = App.instance.preferences.getInt("SCREEN_HEIGHT", -1)
        if (screenHeight != -1) {
            val sliderHeight = activity.resources.getDimension(R.dimen.slider_height_big).toInt()
            val tabHeight = activity.resources.getDimension(R.dimen.tab_dimen).toInt()
            val statusBarId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
            var statusBarHeight = 0
            if (statusBarId > 0) {
                statusBarHeight = activity.resources.getDimensionPixelSize(statusBarId)
            }
            val bottomNavigationId = activity.resources.getIdentifier("design_bottom_navigation_height", "dimen", activity.packageName)
            var bottomNavigationHeight = 0
            if (bottomNavigationId > 0) {
                bottomNavigationHeight = activity.resources.getDimensionPixelSize(bottomNavigationId)
            }
            // give the view the screen height left after the bars, slider and tabs
            Handler(Looper.getMainLooper()).post {
                view.layoutParams.height = screenHeight - bottomNavigationHeight - sliderHeight - tabHeight - statusBarHeight
                view.requestLayout()
            }
        }
    }

    /**
     * Same formula as setContentWithLeftSpace, but the height is returned instead of applied.
     * Returns -1 when SCREEN_HEIGHT was never stored.
     */
    fun getLeftSpace(activity: Activity, view: View): Int {
        val screenHeight = App.instance.preferences.getInt("SCREEN_HEIGHT", -1)
        if (screenHeight != -1) {
            val sliderHeight = activity.resources.getDimension(R.dimen.slider_height_big).toInt()
            val tabHeight = activity.resources.getDimension(R.dimen.tab_dimen).toInt()
            val statusBarId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
            val statusBarHeight = if (statusBarId > 0) activity.resources.getDimensionPixelSize(statusBarId) else 0
            val bottomNavigationId = activity.resources.getIdentifier("design_bottom_navigation_height", "dimen", activity.packageName)
            return screenHeight - (if (bottomNavigationId > 0) activity.resources.getDimensionPixelSize(bottomNavigationId) else 0) - sliderHeight - tabHeight - statusBarHeight
        }
        return -1
    }

    /**
     * Parses a colour string, adding a leading # when it is missing, so ff0000 and #ff0000 both
     * work. Null, or text that Color.parseColor rejects, falls back to back_row_color.
     */
    fun getColor(color: String?, context: Activity): Int {
        if (color != null) {
            val colorString = if (!color.startsWith("#")) "#$color" else color
            try {
                return Color.parseColor(colorString)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        return context.resources.getColor(R.color.back_row_color)
    }

    /**
     * Wraps listener in an object that forwards every callback unchanged, onResponse included. It
     * then starts the today's-highlights request with that wrapper.
     */
    fun performHighlightsRequests(listener: Listener<Any>) {
        val newListener = object : Listener<Any> {
            override fun onResponse(response: Any?) {
                listener.onResponse(response)
            }

            override fun requestOk() {
                listener.requestOk()
            }

            override fun requestError(error: String?, canRetry: Boolean, recoverFunction: ((Boolean) -> Unit)?) {
                listener.requestError(error, canRetry, recoverFunction)
            }

            override fun requestAuthenticationError(errorMessage: String?, userAction: Boolean?) {
                listener.requestAuthenticationError(errorMessage, userAction)
            }

            override fun softwareIsObsolete(value: Int) {
                listener.softwareIsObsolete(value)
            }

            override fun updateApplication(url: String) {
                listener.updateApplication(url)
            }

            override fun getActivity(): Activity {
                return listener.getActivity()
            }
        }

        App.instance.backOffice.getProductTodaysHighlights(newListener)
    }

    /**
     * With both coarse and fine location granted, returns the newer of the last GPS and network
     * fixes. A missing fix counts as time 0, and ties go to network. So GPS missing with network
     * present returns network, GPS alone returns GPS, and neither present returns null. Without
     * both permissions, it returns a new Location at latitude 0 and longitude 0, not null.
     */
    fun getLastKnownLocation(context: Context): Location? {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val gpsLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            val networkLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            // the most recent of both providers wins
            return if ((gpsLocation?.time ?: 0L) - (networkLocation?.time ?: 0L) <= 0L) networkLocation else gpsLocation
        }
        val location = Location("")
        location.longitude = 0.0
        location.latitude = 0.0
        return location
    }

}
