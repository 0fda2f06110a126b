/*
 * Hosts the event app's single-activity screen. onCreate restores a saved shopping list into
 * MainMenu's static order list, puts ChildEventMainMenu into main_container as the root, wires the
 * horizontally scrolling bottom menu and opens any detail screen named by the launching intent.
 * Every later screen is pushed through performTransaction, which adds the fragment to the back
 * stack and decides whether the bottom bar or the publicity banner shows; onBackPressed reverses
 * that, re-running onResume on the uncovered fragment and starting or stopping banners to match.
 * showBanners and stopBanners share a Timer and an AdView, and onStart and onStop pair them around
 * visibility.
 */
package pt.aldalor.apic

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
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

import java.sql.SQLException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import pt.aldalor.apic._libraries.ContextWrapper
import pt.aldalor.apic._libraries.augmented_reality.ARActivity
import pt.aldalor.apic.calendar.CalendarDetailFragment
import pt.aldalor.apic.calendar.CalendarDayList
import pt.aldalor.apic.calendar.CalendarMain
import pt.aldalor.apic.lists.DetailedList
import pt.aldalor.apic.lists.small_rows_list.CardListFragment
import pt.aldalor.apic.lists.small_rows_list.DateTimerPickerDialog
import pt.aldalor.apic.lists.small_rows_list.DetailFragment
import pt.aldalor.apic.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.apic.lists.small_rows_list.SearchFragment
import pt.aldalor.apic.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.apic.main_menu.ChildEventMainMenu
import pt.aldalor.apic.main_menu.MainMenu
import pt.aldalor.apic.main_menu.More
import pt.aldalor.apic.map.MapDetailFragment
import pt.aldalor.apic.map.Maps
import pt.aldalor.apic.networking.Networking
import pt.aldalor.apic.photos.selfie.PhotoAddSticker
import pt.aldalor.apic.photos.selfie.PhotoGallery
import pt.aldalor.apic.photos.selfie.TakeAPhoto
import pt.aldalor.apic.selfie.ImagePager
import pt.aldalor.apic.social_feed.PreSocialFeed
import pt.aldalor.apic.social_feed.SocialFeed
import pt.aldalor.apic.user_profile.UserProfile
import pt.aldalor.apic.user_profile.UserRegister
import pt.aldalor.backend.database.tables.Address
import pt.aldalor.backend.database.tables.Order
import pt.aldalor.backend.database.tables.Product

class ChildEventMainActivity : AppCompatActivity() {
    companion object {
        /**
         * Assigned in onCreate, so reading it before the first onCreate throws; afterwards it
         * points at the most recently created instance.
         */
        lateinit var instance: ChildEventMainActivity
    }

    private val TIME_INTERVAL: Int = 2000 // # milliseconds, desired time passed between two back presses
    /**
     * Time in milliseconds of the last back press on the bare root menu. Example: a press at 10000
     * stores 10000, and a second press at 11500 passes the check 10000 + 2000 > 11500 and exits.
     */
    private var mBackPressed: Long = 0

    var selectedAddress: Address? = null
    private var shippingFee: Float = 0F

    private var order: Order? = null

    /**
     * Non-null only while the publicity rotation runs. showBanners creates it only when null, so
     * repeated calls never stack timers, and stopBanners cancels and clears it so the next
     * showBanners starts a fresh one.
     */
    private var bannerTimer: Timer? = null
    /**
     * Assigned in onCreate from the App preferences; any use before onCreate throws.
     */
    private lateinit var preferences: SharedPreferences

    private var hoursAlert: DateTimerPickerDialog? = null

    private var progressDialog: Dialog? = null
    /**
     * AdMob view created lazily by showBanners when no publicity image is shown. It is removed and
     * destroyed once the publicity images take the banner layout.
     */
    private var mAdView: AdView? = null

    private var alertFlow : String = ""

    /**
     * Runs before onCreate, so it reads App.instance.preferences directly rather than the lateinit
     * field. It wraps the base context in the "Language" locale, default "pt", so every getString
     * below resolves in that language.
     */
    override fun attachBaseContext(newBase: Context) {
        val language = App.instance.preferences.getString("Language", "pt")
        super.attachBaseContext(
           ContextWrapper.wrap(
               newBase,
               Locale(language)
           )
       )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.child_event_activity_main)
        instance = this
        preferences = App.instance.preferences
        // The dialog is built on App.instance.mainActivity, not on this activity.
        progressDialog = Utils.progressDialog(App.instance.mainActivity)

        // The shopping list is only restored when a user id other than the -1 default is stored
        // for the current issuer.
        if (preferences.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1) != -1) {
            /* Get Shopping list */
            val shoppingListString = preferences.getString("shoppingList", "")!!

            // An empty string means no list was saved; in that case MainMenu.orderList and
            // subtotalPrice keep whatever they already held.
            if (shoppingListString != "") {
                val gson = Gson()
                val shoppingListElements = JsonParser().parse(shoppingListString)
                // asJsonArray throws if the stored JSON is not an array, and nothing here catches
                // it.
                val shoppingListArray: JsonArray = shoppingListElements.asJsonArray
                // The restored list replaces what MainMenu.orderList holds.
                MainMenu.orderList.clear()
                for (element in shoppingListArray) {
                    // Each array element is read as a Pair<Int, Product>.
                    MainMenu.orderList.add(gson.fromJson<Pair<Int, Product>>(element, object : TypeToken<Pair<Int, Product>>() {}.type))
                }
                // The subtotal lives under its own key and falls back to 0 when absent,
                // independent of the list contents.
                MainMenu.subtotalPrice = preferences.getFloat("shoppingList_subtotal", 0.0f)
            }
            /* End of shopping list */
        }

        // The root is added with replace and no back stack entry, which is what lets onBackPressed
        // treat a count of 0 as being on the root. commitAllowingStateLoss keeps the commit from
        // throwing if state was already saved.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.main_container, ChildEventMainMenu())
            .commitAllowingStateLoss()

        initBottomMenus()
        // Once, as the scroll listener it adds stays for the activity's life.
        setScrollArrows()

        // Runs after the root is in place, so a notification or AR detail is pushed above the menu
        // and back returns to it.
        startDetailViewWithIntent(intent)

        // Cleared once the main screen has been created at least once.
        App.instance.preferences.edit().putBoolean("FIRST_TIME", false).apply()

    }

    override fun onResume() {
        super.onResume()

        // Besides the callbacks the FragmentManager already delivers, the root MainMenu or a
        // WebviewSimple in the container gets an explicit onResume here.
        val mainFragment = supportFragmentManager.findFragmentById(R.id.main_container)
        val mainMenu = mainFragment as? MainMenu
        mainMenu?.onResume()
        val webview = mainFragment as? WebviewSimple
        webview?.onResume()

    }

    override fun onPause() {
        // Mirrors onResume, and the forwarding happens before super.onPause.
        val mainFragment = supportFragmentManager.findFragmentById(R.id.main_container)
        val mainMenu = mainFragment as? MainMenu
        mainMenu?.onPause()
        val webview = mainFragment as? WebviewSimple
        webview?.onPause()
        super.onPause()
    }

    /**
     * Each bottom button is either hidden with GONE when its setting or content is absent, or
     * given a listener that pushes a fragment through performTransaction. The conditions are
     * checked once, at creation, so later preference or database changes do not re-run them.
     * Hidden buttons also shrink the width that scrollArrowLogic counts.
     */
    private fun initBottomMenus() {
        val line1bt1 = findViewById<LinearLayout>(R.id.line1_bt1)
        val line1bt2 = findViewById<LinearLayout>(R.id.line1_bt2)
        val line1bt3 = findViewById<LinearLayout>(R.id.line1_bt3)
        val line1bt4 = findViewById<LinearLayout>(R.id.line1_bt4)
        val line1bt5 = findViewById<LinearLayout>(R.id.line1_bt5)
        val line1bt6 = findViewById<LinearLayout>(R.id.line1_bt6)
        val line1bt7 = findViewById<LinearLayout>(R.id.line1_bt7)
        val line1bt8 = findViewById<LinearLayout>(R.id.line1_bt8)
        val line1bt9 = findViewById<LinearLayout>(R.id.line1_bt9)
        val line1bt10 = findViewById<LinearLayout>(R.id.line1_bt10)
        val line1bt11 = findViewById<LinearLayout>(R.id.line1_bt11)
        val line1bt12 = findViewById<LinearLayout>(R.id.line1_bt12)
        val line1bt13 = findViewById<LinearLayout>(R.id.line1_bt13)
        val line1bt14 = findViewById<LinearLayout>(R.id.line1_bt14)
        val line1bt15 = findViewById<LinearLayout>(R.id.line1_bt15)
        val line1btQuiz = findViewById<LinearLayout>(R.id.line1_bt_quiz)

        val countCalendarUpdates = preferences.getInt("CalendarUpdates",0)

        Log.d("Elementos: ", "$countCalendarUpdates  --- issuer--- ${App.instance.backOffice.currentIssuer}")

        // A zero (or missing) CalendarUpdates count hides the calendar button.
        if (countCalendarUpdates == 0) {
            line1bt1.visibility = View.GONE
        } else {
            line1bt1.setOnClickListener {
                performTransaction(CalendarMain())
            }
        }

        // The per-issuer link is checked here, but the listener re-reads it on each tap, so a
        // value changed later is the one opened.
        if (preferences.getString("PARAMS_LIVELINK_" + App.instance.backOffice.currentIssuer, "") == "") {
            line1bt3.visibility = View.GONE
        } else {
            line1bt3.setOnClickListener {
                val bundle = Bundle()
                bundle.putString("URL", preferences.getString("PARAMS_LIVELINK_" + App.instance.backOffice.currentIssuer, ""))
                val webviewFrag = WebviewSimple()
                webviewFrag.arguments = bundle
                performTransaction(webviewFrag)
            }
        }

        var theme = BuildConfig.CHILD_EVENT_THEMES_ARRAY_NOT_PARSED[2]
        // hasInfo decides visibility from whether the theme has any stored items.
        if (!hasInfo(theme)) {
            line1bt5.visibility = View.GONE
        } else {
            line1bt5.setOnClickListener {
                val bundle = Bundle()
                bundle.putString("INFO_THEME", BuildConfig.CHILD_EVENT_THEMES_ARRAY_NOT_PARSED[2])

                val innerFrag = ViewPagerWithList()
                innerFrag.arguments = bundle
                performTransaction(innerFrag)
            }
        }

        // The day calendar button is never hidden.
        findViewById<LinearLayout>(R.id.line1_bt_calendar).setOnClickListener { performTransaction(CalendarDayList()) }

        // Always shown: no sync stores the highlights, the list fetches them when it opens.
        findViewById<LinearLayout>(R.id.line1_bt_highlights).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", getString(R.string.highlights_label))
            val innerFrag = ViewPagerWithList()
            innerFrag.arguments = bundle
            performTransaction(innerFrag)
        }

        // A missing key defaults to "false" and hides the button; any other value, in any case,
        // shows it.
        if (preferences.getString("PARAMS_ENABLEFEED_" + App.instance.backOffice.currentIssuer, "false").equals("false", ignoreCase = true)) {
            line1bt6.visibility = View.GONE
        } else {
            line1bt6.setOnClickListener {
                performTransaction(PreSocialFeed())
            }
        }

        // Counts the items of the category at theme index 0, ordered by orderValue; zero items
        // hides the sponsors button.
        val sponsorItems =
            App.instance.database.getInfoItemsFiltered(App.instance.backOffice.currentIssuer, "category", BuildConfig.CHILD_EVENT_THEMES_ARRAY_NOT_PARSED[0],
                -1, "orderValue", true)
        if (sponsorItems.size == 0) {
            line1bt4.visibility = View.GONE
        } else {
            line1bt4.setOnClickListener {
                val bundle = Bundle()
                bundle.putString("INFO_THEME", BuildConfig.CHILD_EVENT_THEMES_ARRAY_NOT_PARSED[0])
                bundle.putString("NavbarTitle", getString(R.string.apic_sponsors))
                val listdetailFrag = DetailedList()
                listdetailFrag.arguments = bundle
                performTransaction(listdetailFrag)
            }
        }

        // The same ENABLELOGIN flag controls both the profile button and, below, the networking
        // button.
        if (preferences.getString("PARAMS_ENABLELOGIN_" + App.instance.backOffice.currentIssuer, "false").equals("false", ignoreCase = true)) {
            line1bt7.visibility = View.GONE
        } else {
            line1bt7.setOnClickListener { performTransaction(UserProfile()) }
        }
        if (preferences.getString("PARAMS_ENABLELOGIN_" + App.instance.backOffice.currentIssuer, "false").equals("false", ignoreCase = true)) {
            line1bt13.visibility = View.GONE
        } else {
            line1bt13.setOnClickListener { performTransaction(Networking()) }
        }
        theme = BuildConfig.CHILD_EVENT_THEMES_ARRAY_NOT_PARSED[1]
        if (!hasInfo(theme)) {
            line1bt8.visibility = View.GONE
        } else {
            line1bt8.setOnClickListener {
                // The permission check is made against the first fragment in the manager;
                // TakeAPhoto is pushed only when the check returns true, otherwise this tap opens
                // nothing.
                if (Utils.checkPhotoPermissions(supportFragmentManager.fragments[0])) {
                    performTransaction(TakeAPhoto())
                }
            }
        }

        // The suggestions button needs a non-empty per-issuer email parameter.
        if (preferences.getString("PARAMS_EMAILPARAM_" + App.instance.backOffice.currentIssuer, "") == "") {
            line1bt11.visibility = View.GONE
        } else {
            line1bt11.setOnClickListener { performTransaction(Sugestions()) }
        }

        if (preferences.getString("PARAMS_INSCRICOESLINK_" + App.instance.backOffice.currentIssuer, "") == "") {
            line1bt2.visibility = View.GONE
        } else {
            line1bt2.setOnClickListener {
                val bundle = Bundle()
                bundle.putString("URL", preferences.getString("PARAMS_INSCRICOESLINK_" + App.instance.backOffice.currentIssuer, ""))

                val innerFrag = WebviewSimple()
                innerFrag.arguments = bundle
                performTransaction(innerFrag)
            }
        }

        theme = BuildConfig.CHILD_EVENT_THEMES_ARRAY_NOT_PARSED[3]
        if (!hasInfo(theme)) {
            line1bt9.visibility = View.GONE
        } else {
            line1bt9.setOnClickListener {
                val bundle = Bundle()
                bundle.putString("INFO_THEME", BuildConfig.CHILD_EVENT_THEMES_ARRAY_NOT_PARSED[3])
                bundle.putString("NavbarTitle", getString(R.string.comissao_organizadora))
                val innerFrag = DetailedList()
                innerFrag.arguments = bundle
                performTransaction(innerFrag)
            }
        }

        theme = BuildConfig.CHILD_EVENT_THEMES_ARRAY_NOT_PARSED[4]
        if (!hasInfo(theme)) {
            line1bt10.visibility = View.GONE
        } else {
            line1bt10.setOnClickListener {
                val bundle = Bundle()
                bundle.putString("INFO_THEME", BuildConfig.CHILD_EVENT_THEMES_ARRAY_NOT_PARSED[4])
                val innerFrag = ViewPagerWithList()
                innerFrag.arguments = bundle
                performTransaction(innerFrag)
            }
        }

        theme = BuildConfig.CHILD_EVENT_THEMES_ARRAY_NOT_PARSED[5]
        if (!hasInfo(theme)) {
            line1bt12.visibility = View.GONE
        } else {
            line1bt12.setOnClickListener {
                val bundle = Bundle()
                bundle.putString("INFO_THEME", BuildConfig.CHILD_EVENT_THEMES_ARRAY_NOT_PARSED[5])
                val innerFrag = ViewPagerWithList()
                innerFrag.arguments = bundle
                performTransaction(innerFrag)
            }
        }

        theme = BuildConfig.CHILD_EVENT_THEMES_ARRAY_NOT_PARSED[6]
        if (!hasInfo(theme)) {
            line1bt14.visibility = View.GONE
        } else {
            line1bt14.setOnClickListener {
                val bundle = Bundle()
                bundle.putString("INFO_THEME", BuildConfig.CHILD_EVENT_THEMES_ARRAY_NOT_PARSED[6])
                val innerFrag = DetailedList()
                innerFrag.arguments = bundle
                performTransaction(innerFrag)
            }
        }

        // Visibility comes from theme index 7, while the form itself receives the questionnaire
        // label as its INFO_THEME.
        theme = BuildConfig.CHILD_EVENT_THEMES_ARRAY_NOT_PARSED[7]
        if (!hasInfo(theme)) {
            line1btQuiz.visibility = View.GONE
        } else {
            line1btQuiz.setOnClickListener {
                val bundle = Bundle()
                bundle.putString("INFO_THEME", getString(R.string.questionario_label))
                val form = BOForm()
                form.arguments = bundle
                performTransaction(form)
            }
        }

        if (preferences.getString("PARAMS_SITELINK_" + App.instance.backOffice.currentIssuer, "") == "") {
            line1bt15.visibility = View.GONE
        } else {
            line1bt15.setOnClickListener {
                val bundle = Bundle()
                bundle.putString("URL", preferences.getString("PARAMS_SITELINK_" + App.instance.backOffice.currentIssuer, ""))
                val webview = WebviewSimple()
                webview.arguments = bundle
                performTransaction(webview)
            }
        }
    }

    /**
     * Extras are tried in a fixed order (info, then calendar, then AR point), and the first one
     * that is set and still found in the database wins. Example: info id 5 missing from the
     * database and calendar id 9 present opens the calendar detail. Ids absent from the database
     * open nothing.
     */
    private fun startDetailViewWithIntent(intent : Intent) {
        val intentCategory = intent.getStringExtra("Notification_Category")
        val intentInfoId = intent.getIntExtra("Notification_InfoId", -1)
        val intentCalendarId = intent.getIntExtra("Notification_CalendarId", -1)
        val intentARId = intent.getIntExtra("AR_InfoId", -1)

        if (intentInfoId != -1 && App.instance.database.getInfoDao().queryForId(intentInfoId) != null) {
            // A missing category falls back to the notifications label, which still routes to
            // InfoDetailFragment.
            startDetailViewFromIntent("id", intentInfoId, intentCategory ?: getString(R.string.notifications))
        } else if (intentCalendarId != -1 && App.instance.database.getCalendarDao().queryForId(intentCalendarId) != null) {
            // A null type routes startDetailViewFromIntent to CalendarDetailFragment.
            startDetailViewFromIntent("id", intentCalendarId, null)
        } else if (intentARId != -1 && App.instance.database.getInterestPointsDao().queryForId(intentARId) != null) {
            // AR points open a map detail directly rather than going through
            // startDetailViewFromIntent.
            val frag: Fragment = MapDetailFragment()
            val bundle = Bundle()
            bundle.putString("theme", getString(R.string.map))
            bundle.putInt("id", intentARId)
            frag.arguments = bundle
            performTransaction(frag)
        }

    }

    /**
     * Starts the given activity class with no extras or flags.
     */
    fun startNewIntent(classe: Class<out Any>) {
        val intent = Intent(this, classe)
        startActivity(intent)
    }

    /**
     * Routes a new intent delivered to the running activity the same way as the first one.
     * getIntent() keeps the old intent because setIntent is not called.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        startDetailViewWithIntent(intent)
    }

    /**
     * Back follows one of three paths: return to a live AR activity, pop the last entry back to
     * the root, or pop or exit from deeper levels.
     */
    override fun onBackPressed() {
        val bottomBar = this@ChildEventMainActivity.findViewById<FrameLayout>(pt.aldalor.apic2020.R.id.bottom_navigation)
        // With an AR activity alive, back brings it to the front with REORDER_TO_FRONT and drops
        // the top fragment 500 ms later, after the switch. The return skips all other handling.
        if(ARActivity.getInstance() != null){
            val handler = Handler()
            handler.postDelayed({
               this.supportFragmentManager.popBackStackImmediate()
            }, 500)
            val arIntent = Intent(this, ARActivity::class.java)
            arIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(arIntent)
            return;
        } else{
            val count = this.supportFragmentManager.backStackEntryCount
            // The root menu was added with replace and no back stack entry, so popping the last
            // entry returns to it: the bottom bar comes back and banners stop. A profile being
            // edited ends its editing first, below.
            if (count == 1 && !(supportFragmentManager.findFragmentById(R.id.main_container) is UserProfile && App.instance.preferences.getBoolean("EDITING_PROFILE",false))) {
                bottomBar.visibility = View.VISIBLE
                supportFragmentManager.popBackStackImmediate()
                var mainFragment = supportFragmentManager.findFragmentById(R.id.main_container)
                var more = mainFragment as? More
                more?.onResume()
                var detail = mainFragment as? DetailFragment
                detail?.onResume()
                this.stopBanners()
            } else {
                // An empty back stack means the root menu is showing, so back needs a second press
                // within TIME_INTERVAL to exit.
                if (this.supportFragmentManager.backStackEntryCount == 0) {
                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                        super.onBackPressed()
                    } else {
                        Toast.makeText(this, getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show()
                        mBackPressed = System.currentTimeMillis()
                    }
                } else {
                    // A profile in edit mode handles back itself through goBack instead of being
                    // popped.
                    if (supportFragmentManager.findFragmentById(R.id.main_container) is UserProfile && App.instance.preferences.getBoolean("EDITING_PROFILE",false)) {
                        var mainFragment = supportFragmentManager.findFragmentById(R.id.main_container)
                        (mainFragment as UserProfile).goBack()
                    } else {
                        // Fragments pushed with add stay resumed underneath and get no new
                        // callback when the top one is popped, so the uncovered fragment's
                        // onResume is called by hand to refresh it.
                        super.onBackPressed()
                        var mainFragment = supportFragmentManager.findFragmentById(R.id.main_container)
                        var detail = mainFragment as? DetailFragment
                        detail?.onResume()
                        var selfie = mainFragment as? TakeAPhoto
                        selfie?.onResume()
                        var more = mainFragment as? More
                        more?.onResume()
                        var feedFragment = mainFragment as? SocialFeed
                        feedFragment?.onResume()
                        // At least one entry remained before this pop, so the container is not
                        // expected to be empty here. The banner then follows the uncovered screen.
                        if (!isFragmentWithBanner(mainFragment!!)) {
                            this.stopBanners()
                        } else {
                            this.showBanners()
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns false only for the listed screens and true for every other fragment type, so a new
     * screen type shows banners unless it is added here.
     */
    fun isFragmentWithBanner(frag: Fragment): Boolean {
        return if (frag is ImagePager ||
            frag is Maps ||
            frag is More ||
            frag is PhotoAddSticker ||
            frag is PhotoGallery ||
            frag is TakeAPhoto ||
            frag is WebviewSimple ||
            frag is UserProfile ||
            frag is UserRegister ||
            frag is Sugestions) {
            false
        } else {
            true
        }

    }

    /**
     * Pushes a fragment on top of the container and then sets the bottom bar and banner for it.
     * Activity.runOnUiThread runs the block at once when already on the UI thread and posts it
     * otherwise.
     */
    fun performTransaction(frag: Fragment) {

        // On the UI thread, like every other use of the fragment manager.
        val push = Runnable {
            val bottomBar = this@ChildEventMainActivity.findViewById<FrameLayout>(pt.aldalor.apic2020.R.id.bottom_navigation)
            val transaction = supportFragmentManager.beginTransaction()

            when (frag) {
                is PhotoGallery -> {
                    // The tag lets PhotoGallery be found with findFragmentByTag.
                    transaction.add(R.id.main_container, frag, "PhotoGallery")
                    transaction.addToBackStack(null)
                }
                is UserProfile -> {
                    transaction.add(R.id.main_container, frag, "UserProfile")
                    // The named back stack entry is what startUserProfileFrag pops by name.
                    transaction.addToBackStack("UserProfile")
                }
                else -> {
                    // add rather than replace keeps the previous fragment alive under the new one,
                    // so back reveals it without recreating it.
                    transaction.add(R.id.main_container, frag)
                    transaction.addToBackStack(null)
                }
            }

            transaction.commitAllowingStateLoss()

            /*
             * View changes are made on the UI thread
             */
            this@ChildEventMainActivity.runOnUiThread {

                val args = frag.arguments
                // Only these screens keep the bottom bar, including a CardListFragment whose theme
                // is exactly "Take-Away"; they never show banners. Every other screen hides the
                // bar.
                if (frag is MainMenu || frag is Maps || frag is More || frag is SearchFragment || (frag is CardListFragment && args?.getString("theme", "") == "Take-Away")) {
                    bottomBar.visibility = View.VISIBLE
                    this@ChildEventMainActivity.stopBanners()
                } else {
                    bottomBar.visibility = View.GONE
                    if (this@ChildEventMainActivity.isFragmentWithBanner(frag)) {
                        this@ChildEventMainActivity.showBanners()
                    } else {
                        // For banner-free screens only the banner layout is hidden here.
                        this@ChildEventMainActivity.findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.GONE
                    }
                }

            }


        }
        runOnUiThread(push)
    }

    /**
     * Pops the "UserProfile" entry and everything above it, if present, so the stack holds a
     * single profile, then pushes a fresh one. With no such entry nothing is popped.
     */
    fun startUserProfileFrag(){
        supportFragmentManager.popBackStackImmediate("UserProfile", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        performTransaction(UserProfile())
    }

    /**
     * A null or blank type means a calendar item, shown with the calendar label as theme; any
     * other type opens an info detail themed with that string. The id is stored under idKey.
     */
    private fun startDetailViewFromIntent(idKey: String, id: Int, type: String?) {
        val frag: Fragment
        val bundle = Bundle()
        if (type == null || type.isBlank()) {
            frag = CalendarDetailFragment()
            bundle.putString("theme", getString(R.string.calendar_label))
        } else {
            frag = InfoDetailFragment()
            bundle.putString("theme", type)
        }
        bundle.putInt(idKey, id)
        frag.arguments = bundle
        performTransaction(frag)
    }

    /**
     * The forwarding mirrors onResume and onPause for the root MainMenu or a WebviewSimple.
     */
    override fun onDestroy() {

        super.onDestroy()
        var mainFragment = supportFragmentManager.findFragmentById(R.id.main_container)
        var mainMenu = mainFragment as? MainMenu
        mainMenu?.onDestroy()
        var webview = mainFragment as? WebviewSimple
        webview?.onDestroy()

        // The stored token and its date are removed when the activity is destroyed, so they are
        // not found on a later creation.
        val edit = App.instance.preferences.edit()
        edit.remove("MY_TOKEN")
        edit.remove("MY_TOKEN_DATE")
        edit.apply()
    }

    /**
     * Banners restart only when something sits above the root, because the root menu never shows
     * them.
     */
    override fun onStart() {
        super.onStart()
        if (supportFragmentManager.backStackEntryCount >= 1) {
            val mainFragment = supportFragmentManager.findFragmentById(R.id.main_container)!!
            if (isFragmentWithBanner(mainFragment)) {
                this.showBanners()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // The banner timer stops with the screen; onStart starts it again.
        stopBanners()
    }

    /**
     * Rotates active banner publicity in the banner layout every 5 seconds. The position
     * (ID_LISTA) and the ticks spent on the current item (WEIGHT_CONTROL) are kept in preferences,
     * so the rotation resumes where it stopped. With no active publicity it falls back to an AdMob
     * banner when the build has AdMob.
     */
    fun showBanners() {
        try {
            val pubList = App.instance.database.queryForActivePublicityWithType(PUB_BANNER, -1)
            val publicityBanner = findViewById<ImageButton>(R.id.mainActivityBanner)

            Log.d("PUB", "----- VOU MOSTRAR BANNERS ----" )

            // Clamps a stale index after the list shrank. Example: ID_LISTA 4 with 3 items resets
            // to 0; an empty list also resets it to 0.
            if (preferences.getInt("ID_LISTA", 0) >= pubList.size) {
                preferences.edit().putInt("ID_LISTA", 0).apply()
            }
            // The rotation starts only when the layout is hidden, so calling this while banners
            // already show does not restart it. An empty list goes to the AdMob branch.
            if (pubList.size != 0 && (findViewById<View>(R.id.mainActivityBannerLayout).visibility == View.INVISIBLE || findViewById<View>(R.id.mainActivityBannerLayout).visibility == View.GONE)) {

                findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.VISIBLE

                // Show  the panels
                if (BuildConfig.HAS_ADMOB) {
                    // Detaches and destroys the AdMob view so the publicity image has the banner
                    // layout alone; a later AdMob turn creates a new one.
                    if (mAdView != null) {
                        val parent: LinearLayout = mAdView!!.parent as LinearLayout
                        parent.removeView(mAdView)
                        mAdView!!.destroy()
                        mAdView = null
                    }
                }
                findViewById<View>(R.id.mainActivityBanner).visibility = View.VISIBLE

                // The timer is created only when none is running.
                if (bannerTimer == null) {
                    bannerTimer = Timer()
                    val bannerTimerTask: TimerTask = object : TimerTask() {
                        override fun run() {
                            //update the UI thread with the new information
                            this@ChildEventMainActivity.runOnUiThread {

                                // Ticks queued after the activity started finishing do nothing.
                                if (!isFinishing) {
                                    var id_lista = preferences.getInt("ID_LISTA", 0)
                                    // pubList is the list read when the timer started, so
                                    // publicity added or removed later is not seen until
                                    // stopBanners and showBanners run again.
                                    val pub = pubList[id_lista]
                                    Utils.fillPublicity(this@ChildEventMainActivity, publicityBanner, pub, false)
                                    pub.numberOfPrints = pub.numberOfPrints + 1
                                    App.instance.database.publicityDao.createOrUpdate(pub)

                                    val editor = preferences.edit()
                                    // apply updates the in-memory preferences at once, so the read
                                    // below already sees this increment.
                                    editor.putInt("WEIGHT_CONTROL", preferences.getInt("WEIGHT_CONTROL", 0) + 1)
                                    editor.apply()

                                    // An item stays for weight ticks. Example: weight 3 increments
                                    // the counter to 1, then 2, then 3; at 3 >= 3 the index
                                    // advances and the counter resets, so the item stayed 15
                                    // seconds. A weight of 0 or 1 advances every tick.
                                    if (pub.weight <= 1 || preferences.getInt("WEIGHT_CONTROL", 0) >= pub.weight) {
                                        id_lista++
                                        if (id_lista < pubList.size) {
                                            val editor = preferences.edit()
                                            editor.putInt("ID_LISTA", id_lista)
                                            editor.putInt("WEIGHT_CONTROL", 0)
                                            editor.apply()
                                        } else {
                                            val editor = preferences.edit()
                                            editor.putInt("ID_LISTA", 0)
                                            editor.putInt("WEIGHT_CONTROL", 0)
                                            editor.apply()
                                        }
                                    }

                                    // The listener is replaced on every tick, so a tap counts and
                                    // opens the item currently shown.
                                    publicityBanner.setOnClickListener {
                                        try {
                                            pub.numberOfClicks = pub.numberOfClicks + 1
                                            App.instance.database.publicityDao.createOrUpdate(pub)
                                            if (Utils.canOpenLink(pub.url)) {
                                                var url = pub.url

                                                if (!url.startsWith("http://") && !url.startsWith("https://"))
                                                    url = "http://$url"

                                                val i = Intent(Intent.ACTION_VIEW)
                                                i.data = Uri.parse(url)
                                                startActivity(i)
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                }

                            }
                        }
                    }
                    // First run at once, then every 5000 ms on the Timer's own thread, which is
                    // why the task posts to the UI thread.
                    bannerTimer!!.scheduleAtFixedRate(bannerTimerTask, 0, 5000L)
                }
            }
            else{
                // Runs whenever the branch above does not. The AdView is created and loaded only
                // once; later calls reuse it as is.
                if(BuildConfig.HAS_ADMOB){
                    findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.VISIBLE
                    findViewById<View>(R.id.mainActivityBanner).visibility = View.GONE
                    if (mAdView == null) {
                        mAdView = AdView(this)
                        mAdView!!.setAdSize(AdSize.SMART_BANNER)
                        mAdView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
                        val adRequestBuilder = AdRequest.Builder()
                        val parentLayout = findViewById<LinearLayout>(R.id.mainActivityBannerLayout)
                        parentLayout.addView(mAdView)
                        mAdView!!.adListener = object : AdListener(){
                            override fun onAdLoaded() {
                                // Code to be executed when an ad finishes loading.
                                mAdView!!.visibility = View.VISIBLE
                                Log.e("ADS", "onAdLoaded")

                            }

                            override fun onAdFailedToLoad(errorCode: Int) {
                                // Code to be executed when an ad request fails.
                                Log.e("ADS", "onAdFailedToLoad errorCode $errorCode")
                                mAdView!!.visibility = View.GONE

                            }

                            override fun onAdOpened() {
                                // Code to be executed when an ad opens an overlay that
                                // covers the screen.
                                Log.e("ADS", "onAdOpened")
                            }

                            override fun onAdLeftApplication() {
                                // Code to be executed when the user has left the app.
                                Log.e("ADS", "onAdLeftApplication")
                            }

                            override fun onAdClosed() {
                                // Code to be executed when when the user is about to return
                                // to the app after tapping on an ad.
                                Log.e("ADS", "onAdClosed")
                            }
                        }
                        mAdView!!.loadAd(adRequestBuilder.build())
                    }
                }
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }
    }

    /**
     * Clears the timer so the next showBanners starts a new one. The AdView is hidden but kept, so
     * a later AdMob turn shows it again without a new request.
     */
    fun stopBanners() {
        Log.d("PUB", "----- VOU PARAR BANNERS ----" )
        if (bannerTimer != null) {
            bannerTimer!!.cancel()
            bannerTimer = null
        }
        findViewById<View>(R.id.mainActivityBannerLayout).visibility = View.GONE
        if(BuildConfig.HAS_ADMOB){
            if(mAdView != null) {
                mAdView!!.visibility = View.GONE
            }
        }
    }

    /**
     * Registered once from onCreate. The 1-pixel scroll triggers a scroll change so the arrows are
     * set before the user scrolls.
     */
    private fun setScrollArrows(){
        val scrollView = findViewById<HorizontalScrollView>(R.id.bottom_navigation_list)
        scrollView.viewTreeObserver.addOnScrollChangedListener { scrollArrowLogic() }
        scrollView.smoothScrollBy(1,1)
    }

    /**
     * Content width is estimated as menu_size_width times the visible children of first_row, not
     * measured. Example: 6 visible items at 100 px give 600; with a 400 px view at scrollX 0,
     * maxScroll is 200, so the left arrow hides and the right arrow shows. At scrollX 200,
     * maxScroll is 0, so the right arrow hides.
     */
    private fun scrollArrowLogic(){
        val leftArrow: View = findViewById(R.id.left_arrow)
        val rightArrow: View = findViewById(R.id.right_arrow)
        val scrollView = findViewById<HorizontalScrollView>(R.id.bottom_navigation_list)
        val firstRow = findViewById<LinearLayout>(R.id.first_row)
        val menuSizeWidth = resources.getDimension(R.dimen.menu_size_width).toInt()
        var menuItemsNumber = 0
        val numberOfChildren = findViewById<ViewGroup>(R.id.first_row).childCount

        for (i in 0 until numberOfChildren) {
            val child = findViewById<ViewGroup>(R.id.first_row).getChildAt(i)
            if (child.visibility == View.VISIBLE) {
                menuItemsNumber++
            }
        }
        val menusSize = menuSizeWidth * menuItemsNumber

        val maxScroll = menusSize - ( scrollView.width + scrollView.scrollX )
        val scrollX = scrollView.scrollX

        // A 10-pixel tolerance counts the end as reached.
        if(maxScroll < 10){
            rightArrow.visibility = View.GONE
        }
        if (scrollX <= 1) {
            leftArrow.visibility = View.GONE
            // The right arrow appears only when the menu is wider than the view.
            if (scrollView.width < menusSize) {
                rightArrow.visibility = View.VISIBLE
            }
        } else {
            if (maxScroll < 10) {
                rightArrow.visibility = View.GONE
            } else {
                leftArrow.visibility = View.VISIBLE
                rightArrow.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Chooses the query by theme: the first entry of THEMES_ARRAY_NOT_PARSED by creation date, the
     * highlights label through getHighlights, and any other theme by orderValue. Only emptiness
     * matters for the result, so the sort order never changes the answer.
     */
    private fun hasInfo(theme: String): Boolean {
        val infoMenu = if (theme == BuildConfig.THEMES_ARRAY_NOT_PARSED[0]) {
            App.instance.database.getInfoItemsFiltered(App.instance.backOffice.currentIssuer, "category", theme, -1, "createdOn", false)
        } else if (theme == getString(R.string.highlights_label)) {
            App.instance.database.getHighlights(-1)
        } else {
            App.instance.database.getInfoItemsFiltered(App.instance.backOffice.currentIssuer, "category", theme, -1, "orderValue", true)
        }
        return infoMenu.isNotEmpty()
    }
}
