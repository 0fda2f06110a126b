/*
 * Runs the loading screen for a child event. It takes the key id, issuer and name from the
 * launching intent, clears that issuer's cached token, stores language and screen settings, and
 * may warn about a missing Wi‑Fi connection. It then fetches a token and may show an update
 * dialog. After that it fires a batch of back-office requests that share one listener, which
 * counts successful replies and shows download progress. When every reply has arrived it shows a
 * stored interstitial banner, or goes straight to ChildEventMainActivity. A failed reply on a
 * first run or a language change offers a retry; otherwise loading goes on at once.
 */
package pt.aldalor.apic

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import pt.aldalor.apic._libraries.ContextWrapper
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener

class ChildEventLoadingScreen : Activity() {
    lateinit var kid: String// Key Id
    lateinit var issuer: String // Owner
    private lateinit var preferences: SharedPreferences

    /**
     * True while the "ChangingLanguage" key is present in preferences; startMainActivity removes
     * it.
     */
    private val changingLanguage: Boolean
        get() = preferences.contains("ChangingLanguage")

    private val isWifiConnected: Boolean
        get() {
            // Checks only the Wi‑Fi network type, so a device online over mobile data still counts
            // as not connected.
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            return networkInfo.isConnected
        }

    /**
     * Turns false on the first failed reply, so every reply that comes after it in the same pass
     * is ignored; only the retry dialog sets it back to true.
     */
    private val success = AtomicBoolean(true)
    /**
     * Counts successful replies in the current pass, and the atomic increment keeps the count
     * right if callbacks come in on several threads.
     */
    private val receivedResponses = AtomicInteger(0)
    /**
     * Counts the passes of requests; answers to an earlier pass, still due after a retry, are
     * ignored.
     */
    private var passes = 0
    /**
     * Replaced in onCreate by the stored FIRST_TIME flag; it decides whether progress is shown and
     * whether a failure stops loading.
     */
    private var firstTime = true
    /**
     * Set after a banner click, so that coming back from the browser in onResume leads on to the
     * main activity.
     */
    private var bannerClick: Boolean = false


    companion object {
        /**
         * Both are static and lateinit, so reading either one before it is assigned throws;
         * child_background_url is set only when the background request returns a list.
         */
        lateinit var name: String
        lateinit var child_background_url: String
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        kid = intent.getStringExtra("KID")
        issuer = intent.getStringExtra("ISS")
        name = intent.getStringExtra("NAME")

        App.getInstance().backOffice.currentIssuer = issuer
        App.getInstance().backOffice.currentKID = kid

        preferences = App.getInstance().preferences!!

        val mEditor = preferences.edit()

        // Defaults to 1, so a first install whose version code is not 1 is also treated as an
        // update.
        val lastVersionCode = preferences.getInt("VERSION_CODE", 1)
        val versionCode = Utils.getVersionCode(this)
        if (lastVersionCode != versionCode) {
            mEditor.putBoolean("FIRST_TIME", true)// Force re-fetch
        }

        mEditor.remove("MY_TOKEN_" + issuer)
        mEditor.remove("MY_TOKEN_DATE_" + issuer) // Force token Re-fetch with issuer

        mEditor.putInt("VERSION_CODE", versionCode)
        mEditor.apply()

        // apply() updates the in-memory preferences at once, so a FIRST_TIME value just written
        // above is already seen here.
        firstTime = preferences.getBoolean("FIRST_TIME", true)
        // After firstTime is read, so the original language and screen metrics are saved only on
        // a first run or after an update.
        checkLanguageSettings()

        printKeyHash(this)

        setContentView(R.layout.child_event_splashscreen)

        // The Wi‑Fi warning comes only when a full download is expected, that is on a first run or
        // a language change; otherwise the requests start directly.
        if (!isWifiConnected && (firstTime || changingLanguage)) {
            //Alert message to recommend wifi connection
            val message = getString(R.string.wifi_is_recommended)
            showDialogBeforeContinuing(message)
        } else {
            performBackOfficeRequests(true)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Runs before onCreate, so it uses the language saved on an earlier launch, with "pt" as
        // the default; checkLanguageSettings only affects later context wraps.
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.getInstance().preferences!!.getString("Language", "pt"))))
    }

    override fun onResume() {
        super.onResume()
        if (bannerClick) {
            startMainActivity()
        }
    }

    /**
     * Back is ignored, so loading can only be left through the dialogs or by reaching the main
     * activity.
     */
    override fun onBackPressed() {}

    private fun checkLanguageSettings() {
        val locale = Locale.getDefault()
        // A language saved earlier wins over the device locale.
        val defaultLanguage = preferences.getString("Language", locale.language)

        if (firstTime) {
            preferences.edit().putString("LanguageOriginal", defaultLanguage).apply()//Save original language
            getScreenMetrics()
        }

        var language: String? = defaultLanguage

        // Any language other than pt, es or en is stored as "en"; for example, a device locale
        // "fr" with nothing saved becomes "en".
        when (language) {
            "pt" -> {
            }
            "es" -> {
            }
            "en" -> {
            }
            else -> language = "en"
        }

        preferences.edit().putString("Language", language).apply()
    }

    //Use only once after installation/update to save screen's settings
    private fun getScreenMetrics() {
        // The saved size is later sent with the background request in performUpdates, which falls
        // back to 1920×1080 if nothing was saved.
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels

        preferences.edit().putInt("SCREEN_HEIGHT", height).apply()
        preferences.edit().putInt("SCREEN_WIDTH", width).apply()
    }

    private fun performBackOfficeRequests(showUpdates: Boolean) {
        val listOfThemes = BuildConfig.CHILD_EVENT_THEMES_ARRAY_NOT_PARSED
        // Matches the counted replies in performUpdates: publicity, calendar, params and
        // background make 4, and each theme adds subcategories and infos. With 3 themes, 10
        // replies are needed.
        val numberOfServices = 4 + listOfThemes.size * 2

        Log.d("Loading", "Num of services needed: $numberOfServices")

        // Each call starts a new pass, and this listener keeps its own pass number, so replies to
        // an earlier pass still arriving after a retry are dropped.
        val pass = ++passes
        val listener = object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (success.get() && pass == passes) {
                    // A null reply means success. For example, the 4th of 10 replies shows "40%".
                    if (response == null) {
                        val percentage = (receivedResponses.incrementAndGet().toFloat() / numberOfServices * 100).toInt()
                        findViewById<TextView>(R.id.downloading_progress).text = "$percentage%"

                        // The pass ends only when the count reaches exactly numberOfServices.
                        if (receivedResponses.get() == numberOfServices) {
                            checkPublicity()
                        }
                    } else {
                        // Any non-null reply is a failure. On a first run or a language change
                        // loading cannot continue without the data, so a retry dialog is shown.
                        if (firstTime || preferences.contains("ChangingLanguage")) {
                            success.set(false)
                            runOnUiThread { showErrorLoadingDialog() }
                        } else {
                            // On other runs a failure stops the counting and moves straight to the
                            // banner check, without waiting for the remaining replies.
                            success.set(false)
                            checkPublicity()
                        }
                    }

                    Log.d("Loading", "Num of services received: " + receivedResponses.get())
                }
            }
        }

        findViewById<View>(R.id.loading)!!.visibility = View.VISIBLE

        if (firstTime || changingLanguage) {
            findViewById<View>(R.id.downloading_progress).visibility = View.VISIBLE
        }

        App.getInstance().backOffice.getToken(kid, issuer, object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // Skips all further work if the activity is already closing by the time the token
                // reply arrives.
                if (!isFinishing) {
                    var updateValue = preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)

                    // An Int reply is taken as the new update priority and saved; any other reply
                    // leaves the last saved value, which defaults to UPDATE_DISABLED.
                    if (response != null && response is Int) {
                        updateValue = response
                        preferences.edit().putInt("UPDATE_PRIORITY", updateValue).apply()
                    }

                    // showUpdates is false when the user has already chosen Continue in the update
                    // dialog, so the dialog is not shown twice.
                    if (updateValue == UPDATE_DISABLED || !showUpdates) {
                        performUpdates(listOfThemes, listener)
                    } else {
                        // If a dialog is shown, the requests wait for the user's choice made in
                        // it.
                        if (!showUpdateDialog(updateValue)) {
                            performUpdates(listOfThemes, listener)
                        }
                    }
                }
            }
        })
    }

    /**
     * Only the requests given the shared listener are counted; the user-likes requests at the end
     * are not part of the count.
     */
    fun performUpdates(listOfThemes: Array<String>, listener: Listener<Any>) {
        App.getInstance().backOffice.getPublicity(listener, 0, 100)
        for (theme in listOfThemes) {
            App.getInstance().backOffice.getSubcategories(listener, theme, 0, 100)
            App.getInstance().backOffice.getInfosChild(listener, theme, 0, 100)
        }
        App.getInstance().backOffice.getCalendar(listener, 0, 100)
        App.getInstance().backOffice.getParamsItem(listener)
        val height = preferences.getInt("SCREEN_HEIGHT", 1920)
        val width = preferences.getInt("SCREEN_WIDTH", 1080)
        App.getInstance().backOffice.getChildBackground(height, width, object : Listener<Any> {
            override fun onResponse(response: Any?) {
                val url: String
                // A reply that is not a list is passed on as "", which the shared listener counts
                // as a failure.
                if (response !is ArrayList<*>) {
                    listener.onResponse("")
                } else {
                    // Responses are backgrounds
                    val backgroundsResponses = response as ArrayList<APIInterface.Background>
                    if (backgroundsResponses.isEmpty()) {
                        // An empty list still counts as success, with "noURL" stored as the URL.
                        url = "noURL"
                    } else {
                        // Uses the first background and throws if its image or URL is null.
                        url = backgroundsResponses[0].backgroundImage!!.imageUrl!!
                    }
                    child_background_url = url
                    listener.onResponse(null)
                }
            }
        })

        // On a first run, LastHighlights starts from the stored LastInfoNoticias date, or from the
        // fixed default if none is stored.
        if (firstTime) {
            val editor = preferences.edit()
            editor.putString("LastHighlights", preferences.getString("LastInfoNoticias", "2004-02-11T00:00:00.000Z")).apply()           // Init Highlights date
        }

        // -1 means no user id has been stored for this issuer, so the like requests are skipped.
        val userId = preferences.getInt("UserId_" + issuer, -1)
        if (userId != -1) {
            App.getInstance().backOffice.getUserLikes(userId)
            App.getInstance().backOffice.getAgendaUserLikes(userId)
        }
    }

    fun checkPublicity() {
        // This can be reached from request callbacks, which is why the banner itself is shown
        // through runOnUiThread.
        val publicity = App.getInstance().database!!.queryForActivePublicityWithType(PUB_INTERSTITIAL, -1)

        if (publicity.isEmpty()) {
            // No Banner
            startMainActivity()
        } else {
            // INTER_ORDER walks through the active interstitials in turn and wraps to 0 once it
            // passes the end. For example, with 3 banners a stored 3 is reset to 0, banner 0 is
            // shown, and showFullScreenBanner then stores 1.
            val nextPublicity = preferences.getInt("INTER_ORDER", 0)
            if (nextPublicity >= publicity.size) {
                preferences.edit().putInt("INTER_ORDER", 0).apply()
            }

            val item = publicity[preferences.getInt("INTER_ORDER", 0)]

            runOnUiThread { showFullScreenBanner(item) }
        }
    }

    private fun startMainActivity() {
        // Clearing the flag ends language-change mode, so the next launch acts as a normal start.
        preferences.edit().remove("ChangingLanguage").apply()
        startActivity(Intent(this, ChildEventMainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
        finish()
    }

    fun showErrorLoadingDialog() {
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // The flag and the counter must be reset before the new pass; otherwise its
                    // replies would be ignored or the count would start from the old total.
                    success.set(true)
                    receivedResponses.set(0)
                    performBackOfficeRequests(true)
                }
                DialogInterface.BUTTON_NEGATIVE -> finish()
            }
            dialog.dismiss()
        }
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.failed_to_download)).setNegativeButton(getString(R.string.exit), dialogClickListener)
                .setPositiveButton(getString(R.string.try_again), dialogClickListener).setCancelable(false).create().show()
    }

    private fun showUpdateDialog(updateValue: Int): Boolean {
        // Returns true only when a dialog was shown, so the caller knows it should not start the
        // requests itself.
        if (updateValue == UPDATE_DISABLED) return false

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.updates_dialog))
                .setPositiveButton(getString(R.string.update)) { _, _ ->
                    Utils.goToGoogleStore(this)
                    finish()
                }

        if (updateValue == UPDATE_NORMAL) {
            builder.setMessage(getString(R.string.updates_normal))
            // Continue starts a new pass with showUpdates false, which fetches the token again but
            // skips this dialog.
            builder.setNegativeButton(getString(R.string.continue_string)) { _, _ -> performBackOfficeRequests(false) }
        } else { // Disabled was already handled above - so the value is either NORMAL or FORCE
            builder.setMessage(getString(R.string.updates_forced))
            builder.setNegativeButton(getString(R.string.exit)) { _, _ -> finish() }
        }

        builder.setCancelable(false).create().show()

        return true
    }

    private fun showDialogBeforeContinuing(message: String) {
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> performBackOfficeRequests(true)
                DialogInterface.BUTTON_NEGATIVE -> finish()
            }
            dialog.dismiss()
        }
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message).setNegativeButton(getString(R.string.exit), dialogClickListener)
                .setPositiveButton(getString(R.string.continue_string), dialogClickListener).setCancelable(false).create().show()
    }

    private fun showFullScreenBanner(item: Publicity) {
        val dialog = Dialog(this, R.style.AppTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.fullscreenbanner)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // The dialog is shown only while the activity is still active, but the view setup and
        // counters below run in either case.
        if (!isFinishing) {
            dialog.show()
        }

        val banner = dialog.findViewById<ImageButton>(R.id.fullScreenBanner)
        val closeButton = dialog.findViewById<ImageView>(R.id.closeFullScreenBanner)

        Utils.fillPublicity(this, banner, item, false)
        // Each display adds one to the print count in the database and moves INTER_ORDER on to the
        // next banner.
        item.numberOfPrints = item.numberOfPrints + 1
        App.getInstance().database!!.publicityDao!!.createOrUpdate(item)

        val editor = preferences.edit()
        editor.putInt("INTER_ORDER", preferences.getInt("INTER_ORDER", 0) + 1).apply()

        banner.setOnClickListener(View.OnClickListener {
            try {
                item.numberOfClicks = item.numberOfClicks + 1
                App.getInstance().database!!.publicityDao!!.createOrUpdate(item)
                // When the link can be opened, the dialog closes and the browser opens.
                // bannerClick then lets onResume go to the main activity after the user comes
                // back.
                if (Utils.canOpenLink(item.url)) {
                    dialog.dismiss()
                    val browserIntent = Intent(Intent.ACTION_VIEW)
                    browserIntent.data = Uri.parse(item.url)
                    startActivity(browserIntent)
                }
                bannerClick = true
            } catch (e: Exception) {
                e.printStackTrace()
                startMainActivity()
            }
        })

        if (item.isAutoClose) {
            closeButton.visibility = View.GONE
            // isAutoCloseTime is in seconds. For example, 5 gives a 5000 ms delay. A return from
            // the banner's link may have gone on already.
            Handler().postDelayed({
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                if (!isFinishing) startMainActivity()
            }, item.isAutoCloseTime * 1000L)
        } else {
            // Without auto close, only the close button leads on to the main activity.
            closeButton.visibility = View.VISIBLE
            closeButton.setOnClickListener(View.OnClickListener {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                startMainActivity()
            })
        }
    }

    /**
     * Get Key Hash from Android
     *
     * @param context Activity context
     */
    fun printKeyHash(context: Activity) {
        try {
            // Also logs the package name. Every exception is caught, so the logging can never stop
            // onCreate.
            val info = context.packageManager.getPackageInfo(context.applicationContext.packageName, PackageManager.GET_SIGNATURES)
            Log.e("Package Name=", context.applicationContext.packageName)

            // Logs the Base64 of each signing certificate's SHA digest. Base64.DEFAULT adds a line
            // break.
            for (signature in info.signatures) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                val hashKey = String(Base64.encode(md.digest(), Base64.DEFAULT))
                Log.e("Key Hash=", hashKey)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("Name not found", e.toString())
        } catch (e: NoSuchAlgorithmException) {
            Log.e("No such an algorithm", e.toString())
        } catch (e: Exception) {
            Log.e("Exception", e.toString())
        }

    }
}
