/*
 * Hosts the app's navigation in a single container. onCreate restores a saved basket for a
 * logged-in user, installs MainMenu in main_container and wires the top-bar and bottom-menu
 * buttons. Most buttons build a fragment with a Bundle of arguments and hand it to
 * performTransaction, which puts it on the back stack and shows or hides the bottom navigation,
 * top bar and banner area; onBackPressed undoes this according to back-stack depth. showBanners
 * and stopBanners share bannerTimer and mAdView to rotate active publicity records or show an
 * AdView. The basket flow goes showBasket, then chooseAddress, then chooseTime, sharing
 * selectedAddress, shippingFee, order and progressDialog, with MainMenu's static orderList and
 * subtotalPrice as the basket store.
 */
package pt.aldalor.apic

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.braintreepayments.api.interfaces.BraintreeCancelListener

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

import java.sql.SQLException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import pt.aldalor.apic._libraries.ContextWrapper
import pt.aldalor.apic._libraries.augmented_reality.ARActivity
import pt.aldalor.apic.calendar.CalendarDetailFragment
import pt.aldalor.apic.lists.AddressAdapter
import pt.aldalor.apic.lists.CarrinhoAdapter
import pt.aldalor.apic.lists.DetailedList
import pt.aldalor.apic.lists.showInfoSearch
import pt.aldalor.apic.lists.small_rows_list.CardListFragment
import pt.aldalor.apic.lists.small_rows_list.CreateOrEditAddressDialog
import pt.aldalor.apic.lists.small_rows_list.DateTimerPickerDialog
import pt.aldalor.apic.lists.small_rows_list.DetailFragment
import pt.aldalor.apic.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.apic.lists.small_rows_list.SearchFragment
import pt.aldalor.apic.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.apic.main_menu.MainMenu
import pt.aldalor.apic.main_menu.More
import pt.aldalor.apic.map.MapDetailFragment
import pt.aldalor.apic.map.Maps
import pt.aldalor.apic.notifications.NotificationsHistory
import pt.aldalor.apic.photos.gallery.ImageGrid
import pt.aldalor.apic.photos.selfie.PhotoAddSticker
import pt.aldalor.apic.photos.selfie.PhotoGallery
import pt.aldalor.apic.photos.selfie.TakeAPhoto
import pt.aldalor.apic.selfie.ImagePager
import pt.aldalor.apic.social_feed.SocialFeed
import pt.aldalor.apic.social_networks.Twitter
import pt.aldalor.apic.user_profile.UserProfile
import pt.aldalor.apic.user_profile.UserRegister
import pt.aldalor.backend.database.tables.Address
import pt.aldalor.backend.database.tables.Addresses
import pt.aldalor.backend.database.tables.Order
import pt.aldalor.backend.database.tables.Product
import pt.aldalor.backend.database.tables.WorkingHours
import pt.aldalor.backend.services.Listener

/**
 * UNCHECKED_CAST covers the cast of the working-hours response to List<WorkingHours> in
 * chooseTime, which cannot be checked at runtime because generic types are erased.
 */
@Suppress("UNCHECKED_CAST")
/**
 * MainActivity:
 *
 * Main class where everything happens
 */
class MainActivity : AppCompatActivity(), BraintreeCancelListener {

    /**
     * These themes are read by position when the activity is constructed, so
     * THEMES_ARRAY_NOT_PARSED needs at least three entries or construction throws. The line1_bt6
     * handler also reads a fourth entry when it is clicked.
     */
    val APIC_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
    val CAMPANHA_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[1]
    val SPONSORS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[2]

    /**
     * Set by showBasket from PARAMS_DELIVERYFEE_<issuer> and read by chooseTime when it builds the
     * order, so the fee charged is the one the basket last displayed.
     */
    private var shippingFee: Float = 0.toFloat()
    private val TIME_INTERVAL = 2000 // # milliseconds, desired time passed between two back presses.
    /**
     * Time of the last back press at the root, compared against TIME_INTERVAL in onBackPressed; 0
     * means no press has been recorded yet.
     */
    private var mBackPressed: Long = 0

    private lateinit var preferences: SharedPreferences
    /**
     * Non-null exactly while own banners rotate. showBanners creates a timer only when this is
     * null and stopBanners cancels and clears it, so repeated showBanners calls never start a
     * second rotation.
     */
    private var bannerTimer: Timer? = null
    /**
     * Created lazily by showBanners, only hidden by stopBanners, and removed and destroyed when
     * own banners take over the banner area.
     */
    private var mAdView: AdView? = null
    /**
     * Decides the basket's address label, whether its edit button shows, and whether checkout goes
     * to chooseAddress or chooseTime. Nothing in this class assigns it.
     */
    var selectedAddress: Address? = null
    /**
     * Rebuilt by every chooseTime call and handed to DateTimerPickerDialog.
     */
    private var order: Order? = null

    private var alertFlow: String = ""

    /**
     * Created in onCreate. Shown before each back office request and dismissed in the response
     * listener or in onCancel; the `!!` uses assume onCreate has run.
     */
    private var progressDialog: Dialog? = null
    /**
     * Holds the picker built by the last successful chooseTime.
     */
    private var hoursAlert: DateTimerPickerDialog? = null

    /**
     * Wraps the base context in the locale stored under "Language" (default "pt") before any
     * resource is resolved, so every getString here uses that language. It reads
     * App.instance.preferences because the preferences field is only set later, in onCreate.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "pt"))))
    }

    /**
     * on create main activity
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Utils.progressDialog below receives the activity through this field, so this assignment
        // must come first.
        App.instance.mainActivity = this

        val menu = findViewById<FrameLayout>(R.id.bottom_navigation) // bottom menu
        menu.visibility = View.VISIBLE

        // Looks up the scroll view and arrows, so it has to run after setContentView.
        setScrollArrows()

        // lateinit field; the basket restore and every click handler below read it, and an access
        // before this assignment would throw.
        preferences = App.instance.preferences

        progressDialog = Utils.progressDialog(App.instance.mainActivity)

        // The saved basket is restored only for a logged-in user (UserId_<iss> other than -1). Each
        // JSON array element is read as a Pair<Int, Product>, and the restored list replaces what
        // MainMenu.orderList holds.
        if (preferences.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1) != -1) {
            val shoppingListString = preferences.getString("shoppingList", "")!!
            if (shoppingListString != "") {
                val gson = Gson()
                val parser = JsonParser()
                val array = parser.parse(shoppingListString).asJsonArray

                MainMenu.orderList.clear()
                for (element in array) {
                    // The anonymous TypeToken subclass keeps the generic type Pair<Int, Product>
                    // available at runtime, so Gson rebuilds each element as a quantity and a
                    // Product rather than as generic maps.
                    MainMenu.orderList.add(gson.fromJson(element, object : TypeToken<Pair<Int, Product>>() {

                    }.type))
                }

                // The subtotal is restored as stored, not recomputed; setInBasket always writes
                // the list and the subtotal together, so they match.
                MainMenu.subtotalPrice = preferences.getFloat("shoppingList_subtotal", 0.0f)
            }
        }

        // MainMenu replaces the container's content without a back-stack entry, so it is the root:
        // a back-stack count of 0 means it is showing, which onBackPressed relies on.
        supportFragmentManager.beginTransaction().replace(R.id.main_container, MainMenu()).commitAllowingStateLoss()

        val topBar = findViewById<LinearLayout>(R.id.topbar)
        topBar.visibility = View.VISIBLE

        // APIC_THEME list without a NavbarTitle; the sponsors button below passes the same
        // fragment type with a title.
        findViewById<LinearLayout>(R.id.line1_bt1).setOnClickListener {
            val args = Bundle()
            args.putString("INFO_THEME", APIC_THEME)

            val detailedList = DetailedList()
            detailedList.arguments = args
            performTransaction(detailedList)
        }
        findViewById<LinearLayout>(R.id.line1_bt_informacoes).setOnClickListener { performTransaction(Informacoes()) }
        findViewById<LinearLayout>(R.id.topButton_search).setOnClickListener { showInfoSearch(this) }
        findViewById<LinearLayout>(R.id.line1_bt2).setOnClickListener {
            // Link buttons follow one pattern: read PARAMS_<NAME>_<currentIssuer>. A missing key
            // yields the default "", which shows the not_available toast; any other value opens
            // WebviewSimple with it as the "URL" argument. Because the key depends on
            // currentIssuer, the link comes from whichever issuer is current when the button is
            // tapped.
            if (preferences.getString("PARAMS_SOCIOSLINK_" + App.instance.backOffice.currentIssuer, "") == "") {
                Toast.makeText(this@MainActivity, getString(R.string.not_available), Toast.LENGTH_SHORT).show()
            } else {
                val args = Bundle()
                args.putString("URL", preferences.getString("PARAMS_SOCIOSLINK_" + App.instance.backOffice.currentIssuer, ""))

                val webViewSimple = WebviewSimple()
                webViewSimple.arguments = args
                performTransaction(webViewSimple)
            }

        }
        findViewById<LinearLayout>(R.id.line1_bt3).setOnClickListener {
            if (preferences.getString("PARAMS_NOTICIASLINK_" + App.instance.backOffice.currentIssuer, "") == "") {
                Toast.makeText(this@MainActivity, getString(R.string.not_available), Toast.LENGTH_SHORT).show()
            } else {
                val args = Bundle()
                args.putString("URL", preferences.getString("PARAMS_NOTICIASLINK_" + App.instance.backOffice.currentIssuer, ""))

                val webViewSimple = WebviewSimple()
                webViewSimple.arguments = args
                performTransaction(webViewSimple)
            }
        }


        findViewById<LinearLayout>(R.id.line1_bt4).setOnClickListener {
            val args = Bundle()
            args.putString("INFO_THEME", SPONSORS_THEME)
            args.putString("NavbarTitle", getString(R.string.apic_sponsors))

            val sponsors = DetailedList()
            sponsors.arguments = args
            performTransaction(sponsors)
        }

        findViewById<LinearLayout>(R.id.line1_bt5).setOnClickListener {
            if (preferences.getString("PARAMS_NOTICIASAPICLINK_" + App.instance.backOffice.currentIssuer, "") == "") {
                Toast.makeText(this@MainActivity, getString(R.string.not_available), Toast.LENGTH_SHORT).show()
            } else {
                val args = Bundle()
                args.putString("URL", preferences.getString("PARAMS_NOTICIASAPICLINK_" + App.instance.backOffice.currentIssuer, ""))
                val webViewSimple = WebviewSimple()
                webViewSimple.arguments = args
                performTransaction(webViewSimple)
            }
        }

        // Uses the fourth theme of THEMES_ARRAY_NOT_PARSED, which has no named field above.
        findViewById<LinearLayout>(R.id.line1_bt6).setOnClickListener {

            val args = Bundle()
            args.putString("INFO_THEME", BuildConfig.THEMES_ARRAY_NOT_PARSED[3])
            val investigadores = ViewPagerWithList()
            investigadores.arguments = args

            performTransaction(investigadores)
        }
        findViewById<LinearLayout>(R.id.line1_bt7).setOnClickListener {
            if (preferences.getString("PARAMS_CODIFICACAOK_" + App.instance.backOffice.currentIssuer, "") == "") {
                Toast.makeText(this@MainActivity, getString(R.string.not_available), Toast.LENGTH_SHORT).show()
            } else {
                val args = Bundle()
                args.putString("URL", preferences.getString("PARAMS_CODIFICACAOK_" + App.instance.backOffice.currentIssuer, ""))
                val webViewSimple = WebviewSimple()
                webViewSimple.arguments = args
                performTransaction(webViewSimple)
            }
        }
        findViewById<LinearLayout>(R.id.line1_bt_gallery).setOnClickListener { performTransaction(ImageGrid()) }
        findViewById<LinearLayout>(R.id.line1_bt_360).setOnClickListener { Utils.startListFragmentImage360(this) }
        findViewById<LinearLayout>(R.id.line1_bt8).setOnClickListener {
            performTransaction(More())
        }
        // The social buttons below use the same empty-link check and WebviewSimple pattern as the
        // menu links above.
        val facebookBt = findViewById<LinearLayout>(R.id.topButton_facebook)
        facebookBt.setOnClickListener {
            if (preferences.getString("PARAMS_FACEBOOKLINK_" + App.instance.backOffice.currentIssuer, "").equals("")) {
                Toast.makeText(this@MainActivity, getString(R.string.not_available), Toast.LENGTH_SHORT).show()
            } else {

                val args = Bundle()
                args.putString("URL", preferences.getString("PARAMS_FACEBOOKLINK_" + App.instance.backOffice.currentIssuer, ""))
                val webViewSimple = WebviewSimple()
                webViewSimple.arguments = args
                performTransaction(webViewSimple)
            }
        }
        val instaBt = findViewById<LinearLayout>(R.id.topButton_instagram)
        instaBt.setOnClickListener {
            if (preferences.getString("PARAMS_INSTAGRAMLINK_" + App.instance.backOffice.currentIssuer, "").equals("")) {
                Toast.makeText(this@MainActivity, getString(R.string.not_available), Toast.LENGTH_SHORT).show()
            } else {
                val args = Bundle()
                args.putString("URL", preferences.getString("PARAMS_INSTAGRAMLINK_" + App.instance.backOffice.currentIssuer, ""))
                val webViewSimple = WebviewSimple()
                webViewSimple.arguments = args
                performTransaction(webViewSimple)
            }
        }
        val youtubeBt = findViewById<LinearLayout>(R.id.topButton_youtube)
        youtubeBt.setOnClickListener {
            if (preferences.getString("PARAMS_YOUTUBELINK_" + App.instance.backOffice.currentIssuer, "").equals("")) {
                Toast.makeText(this@MainActivity, getString(R.string.not_available), Toast.LENGTH_SHORT).show()
            } else {
                val args = Bundle()
                args.putString("URL", preferences.getString("PARAMS_YOUTUBELINK_" + App.instance.backOffice.currentIssuer, ""))
                val webViewSimple = WebviewSimple()
                webViewSimple.arguments = args
                performTransaction(webViewSimple)

            }
        }
        val linkedinBt = findViewById<LinearLayout>(R.id.topButton_linkedin)
        linkedinBt.setOnClickListener {
            if (preferences.getString("PARAMS_LINKEDINLINK_" + App.instance.backOffice.currentIssuer, "").equals("")) {
                Toast.makeText(this@MainActivity, getString(R.string.not_available), Toast.LENGTH_SHORT).show()
            } else {
                val args = Bundle()
                args.putString("URL", preferences.getString("PARAMS_LINKEDINLINK_" + App.instance.backOffice.currentIssuer, ""))
                val webViewSimple = WebviewSimple()
                webViewSimple.arguments = args
                performTransaction(webViewSimple)
            }
        }
        val notifBt = findViewById<LinearLayout>(R.id.topButton_notification)
        notifBt.setOnClickListener {
            val args = Bundle()
            // The localized notifications label is passed as INFO_THEME.
            args.putString("INFO_THEME", getString(R.string.notifications))
            val notifHistory = NotificationsHistory()
            notifHistory.arguments = args

            performTransaction(notifHistory)
        }
        // The shop's tabs: product search, the categories and the Take-Away products.
        findViewById<LinearLayout>(R.id.line1_bt9).setOnClickListener { performTransaction(SearchFragment()) }
        findViewById<LinearLayout>(R.id.line1_bt10).setOnClickListener { Utils.startSeeAllCategoriesFragment(this) }
        findViewById<LinearLayout>(R.id.line1_bt11).setOnClickListener { Utils.startSeeAllFragment(this, "Take-Away", "TAKEAWAY") }
        findViewById<LinearLayout>(R.id.topButton_settings).setOnClickListener {
            Utils.startConfigurationFragment(this, getString(R.string.settings_label))
        }
        // The points of interest; the tweets found by the TwitterHashtag search.
        findViewById<LinearLayout>(R.id.line1_bt12).setOnClickListener { Utils.startMapFragment(this) }
        findViewById<LinearLayout>(R.id.topButton_twitter).setOnClickListener { performTransaction(Twitter()) }

        // A notification or AR launch opens its detail now. Its transaction is committed after the
        // MainMenu replace above, so it is stacked on top of the menu and back returns to it.
        startDetailViewWithIntent(intent)

        // Written after every creation, so FIRST_TIME is true only until the first creation of
        // this activity completes.
        App.instance.preferences.edit().putBoolean("FIRST_TIME", false).apply()
    }

    /**
     * on resume class main activity
     *
     */
    override fun onResume() {
        super.onResume()
        // Calls onResume on the fragment in main_container only when it is MainMenu or
        // WebviewSimple.
        val main = this.supportFragmentManager.findFragmentById(R.id.main_container) as? MainMenu
        main?.onResume()

        val web = this.supportFragmentManager.findFragmentById(R.id.main_container) as? WebviewSimple
        web?.onResume()
        // Every resume resets the current issuer and KID to the main ones. All PARAMS_* and
        // UserId_* keys are suffixed with currentIssuer, so lookups after a return read the main
        // issuer's values.
        App.instance.backOffice.currentIssuer = App.instance.backOffice.mainIssuer
        App.instance.backOffice.currentKID = App.instance.backOffice.mainKID
    }

    /**
     * on pause main activity
     *
     */
    override fun onPause() {
        // Mirrors onResume, calling onPause on those two fragment types before the activity's own
        // onPause.
        val main = this.supportFragmentManager.findFragmentById(R.id.main_container) as? MainMenu
        main?.onPause()

        val web = this.supportFragmentManager.findFragmentById(R.id.main_container) as? WebviewSimple
        web?.onPause()

        super.onPause()
    }

    /**
     * opens the detail view referenced by the intent extras, if the item exists
     *
     * @param intent
     */
    private fun startDetailViewWithIntent(intent: Intent) {
        // An extra of -1 means absent. The when checks the info id, then the calendar id, then the
        // AR id, and only the first match opens. Each id must also exist in the local database, or
        // nothing opens. Example: no info id and Notification_CalendarId 42 with a stored row
        // leads to startDetailViewFromIntent with a null category, which opens
        // CalendarDetailFragment for 42. The info branch always passes a non-null category, so it
        // opens InfoDetailFragment.
        val newsCat = intent.getStringExtra("Notification_Category")
        val infoId = intent.getIntExtra("Notification_InfoId", -1)
        val calendarId = intent.getIntExtra("Notification_CalendarId", -1)
        val arInfoId = intent.getIntExtra("AR_InfoId", -1)
        when {
            (infoId != -1 && App.instance.database.infoDao.queryForId(infoId) != null) -> startDetailViewFromIntent("id", infoId, newsCat
                    ?: getString(R.string.notifications))
            (calendarId != -1 && App.instance.database.calendarDao.queryForId(calendarId) != null) -> startDetailViewFromIntent("id", calendarId, null)
            (arInfoId != -1 && App.instance.database.interestPointsDao.queryForId(arInfoId) != null) -> {
                val map = MapDetailFragment()
                val args = Bundle()
                args.putString("theme", getString(R.string.map))
                args.putInt("id", arInfoId)
                map.arguments = args
                performTransaction(map)
            }
        }

    }

    /**
     * method to start a new intent
     *
     * @param classe
     */
    fun startNewIntent(classe: Class<*>) {
        // Explicit intent with no flags or extras.
        startActivity(Intent(this, classe))
    }

    /**
     * Notifications delivered while the activity is running go through the same routing as the
     * launch intent. getIntent keeps returning the original intent unless setIntent is called.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        startDetailViewWithIntent(intent)
    }

    /**
     *  dynamic on back pressed behavior
     */
    override fun onBackPressed() {
        // While an ARActivity instance exists, back brings it forward with REORDER_TO_FRONT, which
        // reuses that instance instead of creating one. The current fragment is popped 500 ms
        // later, after the switch.
        if (ARActivity.getInstance() != null) {
            Handler().postDelayed({ supportFragmentManager.popBackStackImmediate() }, 500)

            // Open the ARActivity again
            val intent = Intent(this, ARActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)

        } else {
            // The first branch tests this saved count, while the second reads backStackEntryCount
            // again. Branches are tried in order: last entry, root double-press exit, profile in
            // edit mode, then ordinary pop.
            val count = this.supportFragmentManager.backStackEntryCount


            when {
                // Popping the last entry returns to the root MainMenu, so the bottom navigation
                // and top bar are shown again and banners stop. popBackStackImmediate makes
                // findFragmentById return the revealed fragment on the next line. A profile being
                // edited ends its editing first, below.
                count == 1 && !(this.supportFragmentManager.findFragmentById(R.id.main_container) is UserProfile && App.instance.preferences.getBoolean("EDITING_PROFILE", false)) -> {
                    val menu = findViewById<FrameLayout>(R.id.bottom_navigation)
                    menu.visibility = View.VISIBLE
                    val bar = findViewById<View>(R.id.topbar)
                    bar.visibility = View.VISIBLE

                    supportFragmentManager.popBackStackImmediate()

                    val more = supportFragmentManager.findFragmentById(R.id.main_container) as? More
                    more?.onResume()

                    val detail = supportFragmentManager.findFragmentById(R.id.main_container) as? DetailFragment
                    detail?.onResume()

                    stopBanners()
                }
                // Double press to exit. A first press at time 10000 stores 10000. A second press
                // at 11500 exits because 10000 + 2000 > 11500; at 12500 the toast shows again and
                // the time is stored again.
                this.supportFragmentManager.backStackEntryCount == 0 -> if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                    super.onBackPressed()
                } else {
                    Toast.makeText(this, getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show()
                    mBackPressed = System.currentTimeMillis()
                }
                (this.supportFragmentManager.findFragmentById(R.id.main_container) is UserProfile) && App.instance.preferences.getBoolean("EDITING_PROFILE", false) -> {
                    val profile = this.supportFragmentManager.findFragmentById(R.id.main_container) as UserProfile
                    profile.goBack()
                }
                else -> {
                    // After the pop, the fragment now in main_container gets onResume if it is one
                    // of the four types below, and then decides whether banners show.
                    super.onBackPressed()
                    val baseFrag = this.supportFragmentManager.findFragmentById(R.id.main_container)

                    val detail = baseFrag as? DetailFragment
                    detail?.onResume()

                    val selfie = baseFrag as? TakeAPhoto
                    selfie?.onResume()

                    val more = baseFrag as? More
                    more?.onResume()

                    val feedFragment = baseFrag as? SocialFeed
                    feedFragment?.onResume()

                    val f = this.supportFragmentManager.findFragmentById(R.id.main_container)
                    if (!isFragmentWithBanner(f!!)) {
                        stopBanners()
                    } else {
                        showBanners()
                    }


                }
            }
        }
    }

    /**
     * method to know if visible fragment need a top banner
     *
     * @param frag
     * @return
     */
    fun isFragmentWithBanner(frag: Fragment): Boolean {
        // A deny-list: any fragment type not listed gets banners, so a new fragment class shows
        // them unless it is added here. Example: DetailFragment returns true, Maps returns false.
        return (frag !is ImagePager
                && frag !is Maps
                && frag !is More
                && frag !is PhotoAddSticker
                && frag !is PhotoGallery
                && frag !is TakeAPhoto
                && frag !is WebviewSimple
                && frag !is UserProfile
                && frag !is UserRegister
                && frag !is Sugestions)
    }

    /**
     * perform fragment transaction
     *
     * @param frag
     */
    fun performTransaction(frag: Fragment) {

        // The transaction is built on the UI thread, like every other use of the fragment manager.
        // commitAllowingStateLoss only schedules it, so the view changes below can run before the
        // fragment is attached.
        val t = object : Runnable {
            override fun run() {
                val transaction = supportFragmentManager.beginTransaction()
                // add, not replace, keeps the fragment below in the container. PhotoGallery and
                // UserProfile get tags, and UserProfile also gets the back-stack name
                // "UserProfile", which startUserProfileFrag pops by name.
                if (frag is PhotoGallery) {
                    transaction.add(R.id.main_container, frag, "PhotoGallery")
                    transaction.addToBackStack(null)
                } else if (frag is UserProfile) {
                    transaction.add(R.id.main_container, frag, "UserProfile")
                    transaction.addToBackStack("UserProfile")
                } else {
                    transaction.add(R.id.main_container, frag)
                    transaction.addToBackStack(null)
                }
                transaction.commitAllowingStateLoss()

                runOnUiThread(object : Runnable {
                    override fun run() {
                        // MainMenu, Maps, More, SearchFragment and a CardListFragment whose
                        // "theme" argument is exactly "Take-Away" keep the bottom navigation and
                        // stop banners. Any other fragment hides the navigation and top bar, then
                        // shows banners or hides the banner area. Example: a DetailFragment gets
                        // banners; a WebviewSimple gets no banner area.
                        val args = frag.arguments
                        if (frag is MainMenu || frag is Maps || frag is More || frag is SearchFragment || (frag is CardListFragment && args?.getString("theme", "") == "Take-Away")) {
                            val menu = findViewById<FrameLayout>(R.id.bottom_navigation)
                            menu.visibility = View.VISIBLE
                            stopBanners()
                        } else {
                            val menu = findViewById<FrameLayout>(R.id.bottom_navigation)
                            menu.visibility = View.GONE
                            val bar = findViewById<View>(R.id.topbar)
                            bar.visibility = View.GONE
                            if (isFragmentWithBanner(frag)) {
                                showBanners()
                            } else {
                                val bannerLayout = findViewById<View>(R.id.mainActivityBannerLayout)
                                bannerLayout.visibility = View.GONE
                            }
                        }
                        // Only MainMenu restores the top bar; the other navigation-keeping
                        // fragments leave it as it was.
                        if (frag is MainMenu) {
                            val bar = findViewById<View>(R.id.topbar)
                            bar.visibility = View.VISIBLE
                        }
                    }
                })
            }
        }
        runOnUiThread(t)
    }

    /**
     * start user profile
     *
     */
    fun startUserProfileFrag() {
        // Pops the entry named "UserProfile" and everything above it, or nothing if it is absent.
        // At most one profile is stacked, and it sits on top.
        supportFragmentManager.popBackStackImmediate("UserProfile", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        performTransaction(UserProfile())
    }

    /**
     * start detail view from id in intent
     *
     * @param idKey
     * @param id
     * @param newsCat
     */
    private fun startDetailViewFromIntent(idKey: String, id: Int, newsCat: String?) {
        val args = Bundle()

        // A null or blank category selects the calendar detail with the calendar label as theme.
        // Otherwise the info detail uses the category as its theme. Both callers pass "id" as
        // idKey.
        var frag: Fragment = InfoDetailFragment()
        if (newsCat.isNullOrBlank()) {
            frag = CalendarDetailFragment()
            args.putString("theme", getString(R.string.calendar_label))
        } else {
            args.putString("theme", newsCat)
        }
        args.putInt(idKey, id)
        frag.arguments = args
        performTransaction(frag)
    }

    /**
     * on destroy
     *
     */
    override fun onDestroy() {
        super.onDestroy()
        // Calls onDestroy on MainMenu or WebviewSimple if one is in the container. It then removes
        // MY_TOKEN and MY_TOKEN_DATE every time the activity is destroyed, so the next creation
        // starts without them.
        val main = this.supportFragmentManager.findFragmentById(R.id.main_container) as? MainMenu
        main?.onDestroy()

        val web = this.supportFragmentManager.findFragmentById(R.id.main_container) as? WebviewSimple
        web?.onDestroy()

        val settings = App.instance.preferences
        settings.edit().remove("MY_TOKEN").remove("MY_TOKEN_DATE").apply()
    }

    /**
     * on start
     *
     */
    override fun onStart() {
        super.onStart()
        // Banners restart only when a fragment is stacked above the root and it allows banners.
        // onStop always stops them, so the timer does not run while the activity is not visible.
        if (this.supportFragmentManager.backStackEntryCount >= 1) {
            val f = this.supportFragmentManager.findFragmentById(R.id.main_container)
            if (isFragmentWithBanner(f!!)) {
                showBanners()
            }
        }
    }

    /**
     * on stop
     *
     */
    override fun onStop() {
        super.onStop()
        stopBanners()
    }

    /**
     * show banners top
     *
     */
    fun showBanners() {
        try {
            // The timer task captures this list, so publicity added or removed later is not seen
            // until the timer is recreated.
            val publicity = App.instance.database.queryForActivePublicityWithType(PUB_BANNER, -1)
            val publicityBanner = findViewById<ImageButton>(R.id.mainActivityBanner)
            Log.d("PUB", "----- VOU MOSTRAR BANNERS ----")
            // Wraps the stored position when the list has shrunk. Example: ID_LISTA 3 with two
            // records becomes 0. An empty list also resets it to 0.
            if (preferences.getInt("ID_LISTA", 0) >= publicity.size) {
                preferences.edit().putInt("ID_LISTA", 0).apply()
            }
            // own banners are started only when the banner area is hidden; otherwise AdMob is used
            if (publicity.size != 0 && (findViewById<View>(R.id.mainActivityBannerLayout).visibility == View.INVISIBLE || findViewById<View>(R.id.mainActivityBannerLayout).visibility == View.GONE)) {
                val bannerLayout = findViewById<View>(R.id.mainActivityBannerLayout)
                bannerLayout.visibility = View.VISIBLE
                // When switching to own banners, the AdView is removed from its parent and
                // destroyed; a later AdMob turn creates a new one.
                if (BuildConfig.HAS_ADMOB && mAdView != null) {
                    val adLayout = mAdView!!.parent as LinearLayout
                    adLayout.removeView(mAdView)
                    mAdView!!.destroy()
                    mAdView = null
                }
                val publicyBanner = findViewById<View>(R.id.mainActivityBanner)
                publicyBanner.visibility = View.VISIBLE
                if (bannerTimer == null) {
                    bannerTimer = Timer()
                    // Fires at once and then every 5000 ms on the timer's thread; the work is
                    // posted to the UI thread. Each tick shows publicity[ID_LISTA], counts a print
                    // and increments WEIGHT_CONTROL. apply updates the in-memory values at once,
                    // so the weight check below sees the new count. Example with weight 3: ticks 1
                    // and 2 keep the banner, tick 3 advances and resets the count, so the banner
                    // stays for 15 s. A weight of 1 or less advances every tick.
                    bannerTimer!!.scheduleAtFixedRate(object : TimerTask() {
                        override fun run() {
                            this@MainActivity.runOnUiThread(object : Runnable {
                                override fun run() {
                                    // Skips ticks that arrive while the activity is finishing.
                                    if (!this@MainActivity.isFinishing) {
                                        val id_lista = preferences.getInt("ID_LISTA", 0)
                                        val pub = publicity[id_lista]
                                        Utils.fillPublicity(this@MainActivity, publicityBanner, pub, false)
                                        pub.numberOfPrints = pub.numberOfPrints + 1
                                        App.instance.database.publicityDao.createOrUpdate(pub)
                                        val editor = preferences.edit()
                                        editor.putInt("WEIGHT_CONTROL", preferences.getInt("WEIGHT_CONTROL", 0) + 1)
                                        editor.apply()

                                        if (pub.weight <= 1 || preferences.getInt("WEIGHT_CONTROL", 0) >= pub.weight) {

                                            // Moves to the next record, or wraps to the first
                                            // after the last.
                                            if (id_lista + 1 < publicity.size) {
                                                val editor = preferences.edit()
                                                editor.putInt("ID_LISTA", id_lista + 1)
                                                editor.putInt("WEIGHT_CONTROL", 0)
                                                editor.apply()
                                            } else {
                                                val editor = preferences.edit()
                                                editor.putInt("ID_LISTA", 0)
                                                editor.putInt("WEIGHT_CONTROL", 0)
                                                editor.apply()
                                            }
                                        }

                                        // Set again on every tick, so a tap counts and opens the
                                        // banner currently displayed.
                                        publicityBanner.setOnClickListener(object : View.OnClickListener {
                                            override fun onClick(v: View) {
                                                try {
                                                    pub.numberOfClicks = pub.numberOfClicks + 1
                                                    App.instance.database.publicityDao.createOrUpdate(pub)
                                                    if (Utils.canOpenLink(pub.url)) {
                                                        var url = pub.url
                                                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                                                            url = "http://$url"
                                                        }
                                                        val intent = Intent(Intent.ACTION_VIEW)
                                                        intent.data = Uri.parse(url)
                                                        startActivity(intent)
                                                    }
                                                } catch (e: Exception) {
                                                    e.printStackTrace()
                                                }

                                            }
                                        })
                                    }

                                }
                            })
                        }

                    }, 0, 5000)
                }
            } else if (BuildConfig.HAS_ADMOB) {
                // Reached when there is no active publicity or when the banner area is already
                // visible, and only in builds with HAS_ADMOB.
                val bannerArea = findViewById<View>(R.id.mainActivityBannerLayout)
                bannerArea.visibility = View.VISIBLE
                val publicyBanner = findViewById<View>(R.id.mainActivityBanner)
                publicyBanner.visibility = View.GONE

                // The AdView is created and loaded once, and again after own banners destroyed
                // it. Later calls rely on stopBanners having merely hidden it.
                if (mAdView == null) {
                    // The SMART_BANNER AdView is added to the banner layout. Its listener shows it
                    // once an ad loads and hides it if loading fails.
                    mAdView = AdView(this)
                    mAdView!!.setAdSize(AdSize.SMART_BANNER)
                    mAdView!!.adUnitId = "YOUR_ADMOB_BANNER_UNIT_ID"
                    val adRequest = AdRequest.Builder().build()

                    val bannerLayout = findViewById<LinearLayout>(R.id.mainActivityBannerLayout)
                    bannerLayout.addView(mAdView)
                    mAdView!!.adListener = object : AdListener() {
                        override fun onAdLoaded() {
                            mAdView!!.visibility = View.VISIBLE
                            Log.e("ADS", "onAdLoaded")
                        }

                        override fun onAdFailedToLoad(errorCode: Int) {
                            Log.e("ADS", "onAdFailedToLoad errorCode $errorCode")
                            mAdView!!.visibility = View.GONE
                        }

                        override fun onAdOpened() {
                            Log.e("ADS", "onAdOpened")
                        }

                        override fun onAdLeftApplication() {
                            Log.e("ADS", "onAdLeftApplication")
                        }

                        override fun onAdClosed() {
                            Log.e("ADS", "onAdClosed")
                        }
                    }
                    mAdView!!.loadAd(adRequest)
                }
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }

    }

    /**
     * stop banners
     *
     */
    fun stopBanners() {
        // The timer is cleared so a later showBanners can restart it. ID_LISTA and WEIGHT_CONTROL
        // stay in preferences, so the rotation continues where it stopped. The AdView is only
        // hidden and is reused.
        Log.d("PUB", "----- VOU PARAR BANNERS ----")
        if (bannerTimer != null) {
            bannerTimer!!.cancel()
            bannerTimer = null
        }
        val bannerLayout = findViewById<View>(R.id.mainActivityBannerLayout)
        bannerLayout.visibility = View.GONE

        if (BuildConfig.HAS_ADMOB && mAdView != null) {
            mAdView!!.visibility = View.GONE
        }
    }

    /**
     * Puts quantity of product in the basket (0 takes it out) and keeps the subtotal. For a
     * signed-in user both are saved where onCreate restores them.
     */
    fun setInBasket(product: Product, quantity: Int) {
        // Matching by product id leaves at most one entry per product, and the new entry goes to
        // the end of the list.
        MainMenu.orderList.removeAll { it.second.id == product.id }
        if (quantity > 0) MainMenu.orderList.add(Pair(quantity, product))
        // Recomputed from the whole list. Example: (2, price 3.5) and (1, price 4.0) give 2 × 3.5
        // + 1 × 4.0 = 11.0. Signed-out users keep the basket in memory only.
        MainMenu.subtotalPrice = MainMenu.orderList.fold(0F) { sum, pair -> sum + pair.first * pair.second.price }
        if (preferences.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1) != -1) {
            preferences.edit().putString("shoppingList", Gson().toJson(MainMenu.orderList))
                .putFloat("shoppingList_subtotal", MainMenu.subtotalPrice).apply()
        }
    }

    /**
     * The basket: its products (a tap opens one, where its quantity changes), the subtotal, the
     * delivery fee (the back office's DELIVERYFEE), the total and the delivery address. Checkout
     * asks for an address if none is chosen, then for the delivery time.
     */
    fun showBasket() {
        // A missing fee counts as 0. A stored value that is not a number makes toFloat throw.
        shippingFee = preferences.getString("PARAMS_DELIVERYFEE_" + App.instance.backOffice.currentIssuer, null)?.toFloat() ?: 0F
        val view = layoutInflater.inflate(R.layout.basket_layout, null)
        val alert = AlertDialog.Builder(this).setView(view).create()
        view.findViewById<View>(R.id.close_btn).setOnClickListener { alert.dismiss() }
        view.findViewById<RecyclerView>(R.id.order_container).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            // The adapter receives the dialog so it can close it.
            adapter = CarrinhoAdapter(MainMenu.orderList, alert)
        }
        // Prices are plain Float text. Example: subtotal 11.0 and fee 2.5 show "11.0€", "2.5€" and
        // "13.5€".
        view.findViewById<TextView>(R.id.subtotal_price).text = "${MainMenu.subtotalPrice}€"
        view.findViewById<TextView>(R.id.delivery_fee_price).text = "$shippingFee€"
        view.findViewById<TextView>(R.id.total_price).text = "${MainMenu.subtotalPrice + shippingFee}€"
        val address = view.findViewById<TextView>(R.id.selected_address)
        address.text = selectedAddress?.let { it.friendlyName + ": " + it.streetAddress } ?: getString(R.string.choose_address)
        // Every action closes the basket first. Choosing an address reopens it through the address
        // dialog's dismiss listener.
        address.setOnClickListener { alert.dismiss(); chooseAddress() }
        val edit = view.findViewById<View>(R.id.edit_address)
        // Hidden while no address is chosen, so from here the edit dialog only ever receives an
        // existing address.
        edit.visibility = if (selectedAddress == null) View.GONE else View.VISIBLE
        edit.setOnClickListener { alert.dismiss(); CreateOrEditAddressDialog(selectedAddress) }
        view.findViewById<View>(R.id.add_address).setOnClickListener { alert.dismiss(); CreateOrEditAddressDialog(null) }
        view.findViewById<View>(R.id.checkout_btn).setOnClickListener {
            alert.dismiss()
            if (selectedAddress == null) chooseAddress() else chooseTime()
        }
        alert.show()
    }

    /**
     * The signed-in user's addresses from the back office, kept in MainMenu.addressList. A tap
     * chooses one (AddressAdapter); closing the list goes back to the basket.
     */
    fun chooseAddress() {
        // -1 means no user is signed in for the current issuer.
        val userId = preferences.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1)
        if (userId == -1) {
            Toast.makeText(this, getString(R.string.login_needed), Toast.LENGTH_SHORT).show()
            return
        }
        progressDialog!!.show()
        App.instance.backOffice.getUserAddresses(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                progressDialog!!.dismiss()
                // The string "error" signals failure. Any other response is cast to Addresses, and
                // progressDialog is dismissed in both cases.
                if (response == "error") {
                    Toast.makeText(this@MainActivity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                    return
                }
                MainMenu.addressList = response as Addresses
                val list = RecyclerView(this@MainActivity)
                val alert = AlertDialog.Builder(this@MainActivity).setTitle(R.string.choose_address).setView(list).create()
                list.layoutManager = LinearLayoutManager(this@MainActivity)
                // toMutableList gives the adapter its own list, separate from the stored
                // Addresses.
                list.adapter = AddressAdapter(MainMenu.addressList!!.addresses!!.toMutableList(), alert)
                // Runs however the dialog closes, so the basket always reappears with the current
                // selectedAddress.
                alert.setOnDismissListener { showBasket() }
                alert.show()
            }
        }, userId)
    }

    /**
     * The order of the basket, for delivery (deliveryMethod 0) at the back office's opening hours:
     * DateTimerPickerDialog takes its time and asks for the payment.
     */
    private fun chooseTime() {
        order = Order()
        // apply mutates the Product objects held in orderList, setting each one's quantity from
        // its pair, rather than copying them.
        order!!.products = MainMenu.orderList.map { pair -> pair.second.apply { quantity = pair.first } }
        order!!.deliveryFee = shippingFee
        // Example: subtotal 11.0 and fee 2.5 give a total of 13.5.
        order!!.total = MainMenu.subtotalPrice + shippingFee
        progressDialog!!.show()
        App.instance.backOffice.getWorkingHours(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                progressDialog!!.dismiss()
                // A String response signals an error. Anything else is cast unchecked to
                // List<WorkingHours>.
                if (response is String) {
                    Toast.makeText(this@MainActivity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                } else {
                    hoursAlert = DateTimerPickerDialog(order!!, progressDialog!!, response as List<WorkingHours>)
                }
            }
        })
    }

    /**
     * The payment service's answer when no payment was made (PaypalPayment): the order is not
     * paid.
     */
    override fun onCancel(requestCode: Int) {
        // Closes the progress dialog left open by the payment step.
        progressDialog!!.dismiss()
        Toast.makeText(this, getString(R.string.payment_not_made), Toast.LENGTH_LONG).show()
    }

    /**
     * navigate arrows management
     *
     */
    private fun setScrollArrows() {
        val scrollview = findViewById<HorizontalScrollView>(R.id.bottom_navigation_list)
        val leftArrow = findViewById<View>(R.id.left_arrow)
        val rightArrow = findViewById<View>(R.id.right_arrow)
        // Layouts without arrows get no scroll listener.
        if (leftArrow != null && rightArrow != null) {
            scrollview.viewTreeObserver.addOnScrollChangedListener {
                val scrollButtonSize = resources.getDimension(R.dimen.menu_size_width).toInt()
                // Content width minus the right edge of the visible window. Example: 10 buttons of
                // 100 px make 1000; with width 400 and scrollX 590 this is 10, so both arrows
                // show; at scrollX 600 it is 0 and the right arrow hides. The first matching case
                // wins, so at scrollX 0 only the left arrow changes.
                val allScrollSize = scrollButtonSize * findViewById<ViewGroup>(R.id.first_row).childCount - (scrollview.width + scrollview.scrollX)
                when {
                    scrollview.scrollX == 0 -> leftArrow.visibility = View.GONE
                    allScrollSize < 10 -> rightArrow.visibility = View.GONE
                    else -> {
                        leftArrow.visibility = View.VISIBLE
                        rightArrow.visibility = View.VISIBLE
                    }

                }
            }
        }

    }

}
