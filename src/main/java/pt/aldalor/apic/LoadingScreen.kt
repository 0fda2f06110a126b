/*
 * Runs the splash screen. On launch it records the app version and language, then chooses by first
 * run, language change and Wi-Fi: it either asks the user to confirm a download or starts the
 * back-office requests at once. performBackOfficeRequests asks for the token first; its answer may
 * show an update dialog, or else performUpdates fires the data requests, whose answers all feed
 * one listener that turns them into a percentage. When every expected answer has arrived, or a
 * failure occurs outside a first run or language change, checkPublicity shows a rotating
 * interstitial or starts the next activity. The success flag, the response counter and the pass
 * number are shared by these callbacks, and a retry resets them before a new pass begins.
 */
package pt.aldalor.apic

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.firebase.messaging.FirebaseMessaging
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import pt.aldalor.apic._libraries.ContextWrapper
import pt.aldalor.backend.database.tables.ChildEvent
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.services.Listener

class LoadingScreen : Activity() {

    /**
     * True whenever the key is present, whatever its value; startMainActivity removes the key.
     */
    private val changingLanguage : Boolean
        get() = preferences.contains("ChangingLanguage")

    /**
     * Set when the banner is tapped, so onResume moves on once the user comes back from the opened
     * link.
     */
    private var bannerClick = false
    lateinit var preferences : SharedPreferences
    /**
     * Cleared by the first failing answer, so later answers of the same pass are ignored; in this
     * class only the retry button sets it back to true.
     */
    val success = AtomicBoolean(true)
    /**
     * Answers counted toward numberOfServices. It is bumped from back-office callbacks and reset
     * to 0 before each retry pass.
     */
    val receivedResponses = AtomicInteger(0)
    /**
     * Counts the passes of requests; answers to an earlier pass, still due after a retry, are
     * ignored.
     */
    private var passes = 0
    /**
     * Read from FIRST_TIME in onCreate. It decides whether a confirmation dialog and the
     * percentage text appear.
     */
    var firstTime = true

    /**
     * Looks only at the Wi-Fi network, so a device on mobile data alone counts as not connected.
     */
    private fun isWifiConnected() : Boolean
    {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        return info.isConnected
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        preferences = App.instance.preferences
        val editor = preferences.edit()

        // Any change of version code sets FIRST_TIME again. For example, stored 7 and now 8 means
        // the download prompt shows after the upgrade.
        val lastVersionCode = preferences.getInt("VERSION_CODE", 1)
        val versionCode = Utils.getVersionCode(this)

        if(lastVersionCode != versionCode)
            editor.putBoolean("FIRST_TIME", true)

        // The stored token and its date are dropped on every launch, so none survives from a
        // previous run.
        editor.remove("MY_TOKEN")
        editor.remove("MY_TOKEN_DATE")

        editor.putInt("VERSION_CODE", versionCode)
        editor.apply()

        // Read after apply(), whose changes are visible in memory at once, so a version change
        // gives true here.
        firstTime = preferences.getBoolean("FIRST_TIME", true)
        checkLanguageSettings()

        printKeyHash(this)

        setContentView(R.layout.splashscreen)

        // There are three cases. Without Wi-Fi on a first run or language change, the Wi-Fi
        // warning shows. An ordinary launch loads at once, even without Wi-Fi. A first run or
        // language change on Wi-Fi asks before downloading. Both dialogs start the same requests
        // on Continue.
        if ((!isWifiConnected() && (firstTime || changingLanguage)))
        {
            showDialogBeforeContinuing(getString(R.string.wifi_is_recommended))
        }
        else if (!firstTime && !changingLanguage) {
            performBackOfficeRequests(true)
        }
        else
        {
            showDialogBeforeContinuing(getString(R.string.content_will_be_downloaded))
        }
    }

    override fun attachBaseContext(newBase: Context) {

        // This runs before onCreate, so it reads App.instance.preferences directly, because the
        // lateinit field is not yet set; the saved language, "pt" by default, is passed to
        // ContextWrapper.wrap.
        val newContext = ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "pt")))
        super.attachBaseContext(newContext)
    }

    override fun onResume() {
        super.onResume()

        // On return from the browser opened by a banner tap, the screen moves on instead of
        // waiting for the timer or the close button.
        if (bannerClick)
            startMainActivity()
    }

    private fun checkLanguageSettings() {
        val defaultLanguage = Locale.getDefault().language

        // The device language is only the fallback when no language is saved.
        var language = preferences.getString("Language", defaultLanguage)

        // The language is stored as LanguageOriginal before it is narrowed, so an unsupported
        // choice is still kept there.
        if (firstTime) {
            preferences.edit().putString("LanguageOriginal", language).apply()
            getScreenMetrics()
        }

        // Only pt, en and es are kept; a saved or device language "fr", for example, becomes "en".
        if (language != "pt" && language != "en" && language != "es") {
            language = "en"
        }
        preferences.edit().putString("Language", language).apply()
    }

    @Suppress("DEPRECATION")
    private fun getScreenMetrics() {
        val displayMetrics = DisplayMetrics()
        // Pixel size of the default display, stored once, on a first run.
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels

        preferences.edit().putInt("SCREEN_HEIGHT", height).apply()
        preferences.edit().putInt("SCREEN_WIDTH", width).apply()
    }

    /**
     * Issues the requests that report to the shared listener: publicity, subcategories and infos
     * for each theme, params, and child events. Notification token and user likes run alongside
     * but are not counted. With n themes that makes 3 + 2n counted answers, which matches
     * numberOfServices if each request answers once.
     */
    fun performUpdates(listOfThemes : Array<String>, listener : Listener<Any?>) {
        // Update others' data
        App.instance.backOffice.getPublicity(listener, 0, 100)

        for (theme in listOfThemes) {
            App.instance.backOffice.getSubcategories(listener, theme, 0, 100)
            App.instance.backOffice.getInfos(listener, theme, 0, 100)
        }

        App.instance.backOffice.getParamsItem(listener)
        // The device token is saved and posted whenever Firebase answers, independently of the
        // progress count.
        if (FirebaseMessaging.getInstance() != null) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val deviceToken = task.result

                    if (deviceToken != null) {
                        Log.d("NOTIFICATIONS", deviceToken)
                        val editor = App.instance.preferences.edit()
                        editor.putString("NotificationCode", deviceToken).apply()

                        App.instance.backOffice.postNotificationToken(deviceToken)
                    }
                }

            }
        }

        // Turns the raw answer into null, which is counted, or an error string for the shared
        // listener.
        App.instance.backOffice.getChildEvents(object : Listener<Any?> {
            override fun onResponse(response: Any?) {
                // An empty list (also what a failed fetch answers) is a sync error like any other.
                if (response is List<*>) {
                    // Refilled in place: a carousel already shown holds this list.
                    childEvents.clear()
                    childEvents.addAll(response as List<ChildEvent>)
                    if (childEvents.size > 0) {
                        listener.onResponse(null)
                    } else {
                        listener.onResponse("Error loading")
                    }
                } else {
                    // A non-list answer restarts the whole request sequence, including the token
                    // check. The other answers of this pass came first, so the count starts again
                    // from 0.
                    receivedResponses.set(0)
                    performBackOfficeRequests(true)
                }
            }
        })

        if (firstTime) {
            val editor = preferences.edit()
            // On a first run LastHighlights is seeded from LastInfoNoticias, or from a fixed
            // fallback timestamp when that key is unset.
            editor.putString("LastHighlights", preferences.getString("LastInfoNoticias", "2004-02-11T00:00:00.000Z")).apply()
        }

        // The key is per issuer; -1 means no user id is stored for the current issuer, so likes
        // are not fetched.
        val userID = preferences.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1)
        if (userID != -1)
            App.instance.backOffice.getUserLikes(userID)
    }

    /**
     * showDialog is false only after the user chose to continue past a normal update, so the
     * update dialog is not shown a second time.
     */
    private fun performBackOfficeRequests(showDialog: Boolean) {
        // First we check if we have the correct version of the app available
        val listOfThemes = BuildConfig.THEMES_ARRAY_NOT_PARSED
        val header_number = 3
        val total_presets = listOfThemes.size * 2
        // For example, with 4 themes 3 + 4 * 2 = 11 answers are needed; the 3 cover publicity,
        // params and child events.
        val numberOfServices = header_number + total_presets

        Log.d("Loading", "Num of services needed: $numberOfServices")

        val bar = findViewById<ProgressBar>(R.id.loading)
        bar.visibility = View.VISIBLE

        if (firstTime || changingLanguage) {
            val progress = findViewById<TextView>(R.id.downloading_progress)
            progress.visibility = View.VISIBLE
        }

        // Each call starts a new pass; the listener captures its number, so answers from an
        // earlier pass are dropped.
        val pass = ++passes
        val listener: Listener<Any?> = object : Listener<Any?> {
            override fun onResponse(response: Any?) {
                if (success.get() && pass == passes) {
                    if (response == null) {
                        // For example, 5 of 11 answers gives 45.45, which the line below shows as
                        // "45%".
                        val percentage = receivedResponses.incrementAndGet().toFloat() / numberOfServices * 100

                        val progress = findViewById<TextView>(R.id.downloading_progress)
                        progress.text = percentage.toInt().toString() + "%"

                        // Got everything, go home!
                        if (receivedResponses.get() == numberOfServices) {
                            // Equality holds once, when the last expected answer is counted.
                            checkPublicity()
                        }

                    } else {
                        // Outside a first run or language change, a failure shows no dialog and
                        // loading moves on to checkPublicity as if finished.
                        if (!firstTime && !preferences.contains("ChangingLanguage")) {
                            success.set(false)
                            checkPublicity()
                        } else {
                            success.set(false)
                            // The dialog is built on the UI thread and only while the activity is
                            // not finishing.
                            if (!isFinishing) {
                                this@LoadingScreen.runOnUiThread { showErrorLoadingDialog() }
                            }
                        }
                    }
                    Log.d("Loading", "Num of services received: " + receivedResponses.get())
                } else {
                    // We already got an error! Do nothing!
                }

            }
        }

        // No listener is passed, so nothing here waits on this call.
        App.instance.backOffice.getStoreLink()

        App.instance.backOffice.getToken(object : Listener<Any?> {
            override fun onResponse(response: Any?) {
                if (!isFinishing) {
                    // Keeps the last saved priority when the answer is not an Int, so an update
                    // noticed earlier is still honoured.
                    var updatePriority = preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)

                    if (response != null && response is Int) {
                        updatePriority = response
                        preferences.edit().putInt("UPDATE_PRIORITY", updatePriority).apply()
                    }

                    // When showUpdateDialog shows a dialog, performUpdates is skipped and the
                    // dialog's buttons decide what happens next.
                    if (updatePriority != UPDATE_DISABLED && showDialog) {
                        // We have an update to perform. If the dialog is being shown, acknowledge it and don't update infos or proceed.
                        if (showUpdateDialog(updatePriority))
                            return
                    }

                    // No update, proceed with business as usual.
                    this@LoadingScreen.performUpdates(listOfThemes, listener)
                }
            }
        })

        // Unused images are cleared in the background alongside the requests and are not counted
        // in the progress.
        object : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg voids: Void?): Void? {
                App.instance.database.clearUnusedImages()
            return null
            }
        }.execute()

    }

    internal fun checkPublicity() {
        val list = App.instance.database.queryForActivePublicityWithType(PUB_INTERSTITIAL, -1)

        if (list.isNotEmpty()) {

            // INTER_ORDER walks the active interstitials in turn. With 3 banners and INTER_ORDER
            // at 3, it wraps to 0, the first is shown, and showFullScreenBanner then stores 1.
            if (preferences.getInt("INTER_ORDER", 0) >= list.size) {
                preferences.edit().putInt("INTER_ORDER", 0).apply()
            }

            val pub = list[preferences.getInt("INTER_ORDER", 0)]

            // Something to show? Show it
            this@LoadingScreen.runOnUiThread { showFullScreenBanner(pub) }
        } else {
            // With no active interstitial the screen moves on at once.
            startMainActivity()
        }
    }

    private fun startMainActivity() {
        // Removing ChangingLanguage ends the language-change state, so the next launch is ordinary
        // unless the key is set again.
        preferences.edit().remove("ChangingLanguage").apply()
        // The extras of a tapped notification go on to MainActivity.
        startActivity(Intent(this, PlayVideoActivity::class.java).putExtras(intent).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
        // Finishing removes this screen, so going back from the next activity does not return
        // here.
        finish()
    }

    /**
     * Back is ignored, so the screen can be left only through a dialog's exit button or by
     * finishing loading.
     */
    override fun onBackPressed() {
        // Do nothing
    }

    internal fun showErrorLoadingDialog() {
        val onDownloadDialogClick = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_NEGATIVE -> finish()
                DialogInterface.BUTTON_POSITIVE -> {
                    // Retry clears the failure flag and the count, then starts a fresh pass; the
                    // pass number drops late answers of the failed one.
                    success.set(true)
                    receivedResponses.set(0)
                    performBackOfficeRequests(true)
                }
            }
            dialog.dismiss()
        }

        AlertDialog.Builder(this)
                .setMessage(getString(R.string.failed_to_download))
                .setNegativeButton(getString(R.string.exit), onDownloadDialogClick)
                .setPositiveButton(getString(R.string.try_again), onDownloadDialogClick)
                .setCancelable(false)
                .create()
                .show()
    }

    /**
     * Returns true when a dialog was shown, which tells the caller to stop; it returns false only
     * for UPDATE_DISABLED.
     */
    private fun showUpdateDialog(updateValue : Int) : Boolean {
        if (updateValue == UPDATE_DISABLED) return false

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.updates_dialog))
                .setPositiveButton(getString(R.string.update), DialogInterface.OnClickListener { _, _ ->
                    Utils.goToGoogleStore(this@LoadingScreen)
                    finish()
                })

        // A normal update can be skipped: Continue runs the requests again with showDialog false.
        // Any other non-disabled value offers only update or exit.
        if (updateValue == UPDATE_NORMAL) {
            builder.setMessage(getString(R.string.updates_normal))
            builder.setNegativeButton(getString(R.string.continue_string), DialogInterface.OnClickListener { _dialog, _which ->
                performBackOfficeRequests(false)
            })
        } else {
            builder.setMessage(getString(R.string.updates_forced))
            builder.setNegativeButton(getString(R.string.exit), DialogInterface.OnClickListener { _dialog, _which ->
                finish()
            })
        }

        builder.setCancelable(false).create().show()
        return true
    }

    private fun showDialogBeforeContinuing(message: String) {
        // Both buttons dismiss the dialog; exit finishes the activity and continue starts the
        // first pass.
        val onDownloadDialogClick = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_NEGATIVE -> finish()
                DialogInterface.BUTTON_POSITIVE -> performBackOfficeRequests(true)
            }
            dialog.dismiss()
        }

        AlertDialog.Builder(this)
                .setMessage(message)
                .setNegativeButton(getString(R.string.exit), onDownloadDialogClick)
                .setPositiveButton(getString(R.string.continue_string), onDownloadDialogClick)
                .setCancelable(false)
                .create()
                .show()
    }

    /**
     * Shows one interstitial. The print count and the rotation advance as soon as it is filled,
     * before any tap.
     */
    private fun showFullScreenBanner(pub: Publicity) {
        val dialog = Dialog(this, R.style.AppTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.fullscreenbanner)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        if (!isFinishing) {
            dialog.show()
        }

        val banner = dialog.findViewById<ImageButton>(R.id.fullScreenBanner)
        val closeButton = dialog.findViewById<ImageView>(R.id.closeFullScreenBanner)

        Utils.fillPublicity(this, banner, pub, false)
        // The print is counted and saved, and INTER_ORDER moves on, so the next call shows the
        // next banner in the list.
        pub.numberOfPrints += 1
        App.instance.database.publicityDao.createOrUpdate(pub)

        val editor = preferences.edit()
        editor.putInt("INTER_ORDER", preferences.getInt("INTER_ORDER", 0) + 1).apply()

        // Detect clicks to the banner
        banner.setOnClickListener {
            try {
                pub.numberOfClicks += 1
                App.instance.database.publicityDao.createOrUpdate(pub)
                // The link opens only when Utils.canOpenLink accepts it; any exception in this
                // handler moves straight on to the next activity.
                if (Utils.canOpenLink(pub.url)) {
                    dialog.dismiss()
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(pub.url))
                    startActivity(browserIntent)
                }
                bannerClick = true
            } catch (e: Exception) {
                e.printStackTrace()
                startMainActivity()
            }
        }

        // With auto close the close button is hidden. isAutoCloseTime is in seconds, so 5 gives a
        // 5000 ms delay before dismissing and moving on.
        if (pub.isAutoClose) {
            closeButton.visibility = View.GONE

            // A return from the banner's link may have gone on already.
            Handler().postDelayed(Runnable {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                if (!isFinishing) startMainActivity()
            }, pub.isAutoCloseTime * 1000L)
        } else {
            // Without auto close, only the close button or a banner tap leaves the banner.
            closeButton.visibility = View.VISIBLE

            // Detect clicks to the close button on the banner
            closeButton.setOnClickListener {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                startMainActivity()
            }
        }
    }

    /**
     * Logs a Base64 SHA digest of each certificate the package is signed with, along with the
     * package name.
     */
    fun printKeyHash(context: Activity) {
        val packageInfo: PackageInfo
        try {
            packageInfo = context.packageManager.getPackageInfo(context.applicationContext.packageName, PackageManager.GET_SIGNATURES)
            Log.e("Package Name=", context.applicationContext.packageName)

            for (signature in packageInfo.signatures) {
                val md: MessageDigest
                // "SHA" names SHA-1 in the standard Java providers.
                md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                // Base64.DEFAULT appends a newline to the logged hash.
                val key = String(Base64.encode(md.digest(), Base64.DEFAULT))
                Log.e("Key Hash=", key)
            }
        } catch (e1: PackageManager.NameNotFoundException) {
            Log.e("Name not found", e1.toString())
        } catch (e: NoSuchAlgorithmException) {
            Log.e("No such an algorithm", e.toString())
        } catch (e: Exception) {
            Log.e("Exception", e.toString())
        }
    }

    companion object {
        /**
         * Shared by every instance and by any code that reads LoadingScreen.childEvents;
         * performUpdates refills it in place.
         */
        var childEvents: MutableList<ChildEvent> = ArrayList()
    }
}
