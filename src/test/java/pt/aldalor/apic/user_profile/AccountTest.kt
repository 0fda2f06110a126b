/*
 * Covers signing in, registering, editing the profile, logging out, deleting the account and the
 * settings screen, all under Robolectric against the test server. The event tests first enter the
 * congress through MainActivity's carousel and its loading screen, then open the profile through
 * bar item bt7. profile waits until the UserProfile fragment shows the view that marks a state,
 * with its loading bar hidden: submit for the sign-in form, logout for a signed-in profile. signIn
 * and forgotPassword fill the form and tap; forgotPassword also confirms and returns the answer
 * dialog's text. Preferences keyed per issuer, such as UserId_congress-2019, tell which account
 * the device holds.
 */
package pt.aldalor.apic.user_profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.apic.App
import pt.aldalor.apic.AppTest
import pt.aldalor.apic.ChildEventLoadingScreen
import pt.aldalor.apic.ChildEventMainActivity
import pt.aldalor.apic.LoadingScreen
import pt.aldalor.apic.MainActivity
import pt.aldalor.apic.PlayVideoActivity
import pt.aldalor.apic.R
import pt.aldalor.apic.WebviewSimple
import pt.aldalor.apic.main_menu.More
import pt.aldalor.backend.services.idleUntil
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration

class AccountTest : AppTest() {

    /** Jobs 39 and 41: the event's profile button opens the login form: its checks in order, a wrong password, password resets, then the right password. */
    @Test
    fun logInChecksTheFormResetsAPasswordAndSignsIn() {
        val child = enterCongress()
        child.findViewById<View>(R.id.line1_bt7).performClick()
        // The submit view marks the sign-in form.
        val v = profile(child, R.id.submit)
        val error = v.findViewById<TextView>(R.id.error)
        val password = v.findViewById<EditText>(R.id.form_password)
        // Returns the error text shown after the tap.
        fun submit(email: String, pw: String): String {
            v.findViewById<EditText>(R.id.form_email).setText(email); password.setText(pw)
            v.findViewById<View>(R.id.submit).performClick()
            idleUntil { error.visibility == View.VISIBLE }
            return error.text.toString()
        }
        // Clearing the active network makes the first submit fail on connectivity before the
        // e-mail is even checked; the saved info restores the network afterwards.
        val network = shadowOf(child.getSystemService(ConnectivityManager::class.java))
        val online = child.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        network.setActiveNetworkInfo(null)
        assertEquals(child.getString(R.string.no_internet), submit("ana.sousa@example", ""))
        network.setActiveNetworkInfo(online)
        // The checks come in this order: network, e-mail format, empty password, then the server's
        // answer to a wrong password.
        assertEquals(child.getString(R.string.invalid_email), submit("ana.sousa@example", ""))
        assertEquals(child.getString(R.string.no_password), submit("ana.sousa@example.pt", ""))
        assertEquals(child.getString(R.string.dados_invalidos), submit("ana.sousa@example.pt", "ana-2018"))

        // Pressing the eye drops the password transformation so the text shows; releasing it hides
        // the text again.
        touch(v.findViewById(R.id.show_hide_pw), MotionEvent.ACTION_DOWN)
        assertNull(password.transformationMethod)
        touch(v.findViewById(R.id.show_hide_pw), MotionEvent.ACTION_UP)
        assertTrue(password.transformationMethod is PasswordTransformationMethod)

        // Job 41: a reset of the e-mail typed in the form, then of an unknown one
        assertEquals(child.getString(R.string.forgot_password_sent), forgotPassword(v, "bruno.costa@example.pt"))
        // The back office holds exactly one reset, for the e-mail typed.
        assertEquals("bruno.costa@example.pt", server.state.passwordResets.single()["email"].asString)
        assertEquals(child.getString(R.string.forgot_password_error), forgotPassword(v, "bruno@example.pt"))

        signIn(v, "ana.sousa@example.pt", "ana-2019")
        // The right password switches the profile to the signed-in layout, found by its logout
        // view.
        val signedIn = profile(child, R.id.logout)
        assertEquals("Ana Sousa", signedIn.findViewById<TextView>(R.id.username).text.toString())
        assertEquals("912345678", signedIn.findViewById<TextView>(R.id.phoneNumber).text.toString())
    }

    /** Job 39: Google opens its sign-in screen, Facebook comes back cancelled and lets the person go on, the privacy link opens the event's policy. */
    @Test
    fun socialSignInsRunAsFarAsTheirServicesAndThePrivacyLinkOpens() {
        val child = enterCongress()
        child.findViewById<View>(R.id.line1_bt7).performClick()
        val v = profile(child, R.id.submit)
        // Looked up by the UserProfile tag so its loading bar can be read.
        val fragment = child.supportFragmentManager.findFragmentByTag("UserProfile") as UserProfile

        v.findViewById<View>(R.id.google_login).performClick()
        // The tap starts an activity for result whose class name ends in SignInHubActivity.
        val google = shadowOf(child).nextStartedActivityForResult.intent
        assertTrue(google.component!!.className.endsWith("SignInHubActivity"))
        // Without Play services on this device the answer is dropped, and the wait bar goes
        shadowOf(child).receiveResult(google, Activity.RESULT_CANCELED, null)
        // The wait bar is hidden even though the result came back cancelled.
        assertFalse(fragment.loadingBar!!.isShowing)

        v.findViewById<View>(R.id.fb_login).performClick()
        // This sign-in shows the bar at once; once it is hidden, no congress user id has been
        // stored.
        assertTrue(fragment.loadingBar!!.isShowing)
        idleUntil { !fragment.loadingBar!!.isShowing }
        assertFalse(App.instance.preferences.contains("UserId_congress-2019"))

        v.findViewById<View>(R.id.private_policy).performClick()
        var page: WebviewSimple? = null
        // Assigning inside the condition keeps the found fragment for after the wait.
        idleUntil { page = child.supportFragmentManager.fragments.filterIsInstance<WebviewSimple>().firstOrNull(); page != null }
        // The policy page gets a URL argument pointing at a file on the test server.
        assertEquals(server.url + "files/privacidade.html", page!!.requireArguments().getString("URL"))
    }

    /** Job 40: the register form checks the name, refuses a registered e-mail, creates the account on the back office and signs it in. */
    @Test
    fun registerCreatesTheAccountAndSignsIn() {
        val child = enterCongress()
        child.findViewById<View>(R.id.line1_bt7).performClick()
        profile(child, R.id.submit).findViewById<View>(R.id.register).performClick()
        var register: UserRegister? = null
        // Waits until the register fragment exists and has its view.
        idleUntil { register = child.supportFragmentManager.fragments.filterIsInstance<UserRegister>().firstOrNull(); register?.view != null }
        val r = register!!.requireView()
        val error = r.findViewById<TextView>(R.id.error)
        fun submit(name: String, email: String): String {
            r.findViewById<EditText>(R.id.form_name).setText(name)
            r.findViewById<EditText>(R.id.form_email).setText(email)
            r.findViewById<EditText>(R.id.form_password).setText("diana-2019")
            // Hidden before each submit, so the wait below sees this submit's error rather than
            // the previous one.
            error.visibility = View.INVISIBLE
            r.findViewById<View>(R.id.submit).performClick()
            // A successful submit removes the register fragment and shows no error, so the wait
            // also ends once no UserRegister remains.
            idleUntil { error.visibility == View.VISIBLE || child.supportFragmentManager.fragments.none { it is UserRegister } }
            return error.text.toString()
        }
        // Spaces around a two-letter name do not pass the name check.
        assertEquals(child.getString(R.string.name_minimum), submit(" Di ", "diana.reis@example.pt"))
        // An e-mail already on the server is refused with register_error.
        assertEquals(child.getString(R.string.register_error), submit("Diana Reis", "ana.sousa@example.pt"))

        submit("Diana Reis", "diana.reis@example.pt")
        val signedIn = profile(child, R.id.logout)
        assertEquals("Diana Reis", signedIn.findViewById<TextView>(R.id.username).text.toString())
        // The new account exists on the server with the typed password, and its id is saved as the
        // congress user id.
        val user = server.state.users.single { it["email"].asString == "diana.reis@example.pt" }
        assertEquals("diana-2019", user["password"].asString)
        assertEquals(user["user_id"].asInt, App.instance.preferences.getInt("UserId_congress-2019", -1))
    }

    /** Job 42: the profile shows the back office's user, refuses a short name and a bad e-mail, saves an edit and uploads a new photo. */
    @Test
    fun profileRefreshesSavesAnEditAndUploadsAPhoto() {
        val child = enterCongress()
        child.findViewById<View>(R.id.line1_bt7).performClick()
        signIn(profile(child, R.id.submit), "ana.sousa@example.pt", "ana-2019")
        // The signed-in layout must show before the server's copy is changed.
        profile(child, R.id.logout)
        // Changed on the back office meanwhile: the profile opened again shows it
        val ana = server.state.users[0]
        // Changing the phone on the server after sign-in shows whether reopening the profile
        // fetches the user again.
        ana.addProperty("phone", "934000000")
        child.onBackPressed()
        child.findViewById<View>(R.id.line1_bt7).performClick()
        val v = profile(child, R.id.logout)
        val phone = v.findViewById<TextView>(R.id.phoneNumber)
        // The new phone may show only after the fetch, so the test waits for it.
        idleUntil { phone.text.toString() == "934000000" }

        // Back while editing the profile, the only screen on the event's stack, ends the editing there
        v.findViewById<View>(R.id.editInfo).performClick()
        child.onBackPressed()
        // Back restores the name label and leaves the profile on top.
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.username).visibility)
        assertTrue(child.supportFragmentManager.findFragmentById(R.id.main_container) is UserProfile)
        v.findViewById<View>(R.id.editInfo).performClick()
        val name = v.findViewById<EditText>(R.id.usernameEdit)
        val email = v.findViewById<EditText>(R.id.emailEdit)
        name.setText("Al ")
        // While editing, the logout view acts as save; a name of three characters counting the
        // trailing space is refused through a toast.
        v.findViewById<View>(R.id.logout).performClick()
        assertEquals(child.getString(R.string.name_minimum), ShadowToast.getTextOfLatestToast())
        name.setText("Ana Sousa Lima")
        // An address with no top-level part after the domain fails the e-mail check.
        email.setText("ana.lima@example")
        v.findViewById<View>(R.id.logout).performClick()
        assertEquals(child.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast())
        email.setText("ana.lima@example.pt")
        v.findViewById<View>(R.id.logout).performClick()
        // Saving ends edit mode, which shows as the name label becoming visible again; the
        // server's user then has the new name and e-mail.
        idleUntil { v.findViewById<TextView>(R.id.username).visibility == View.VISIBLE }
        assertEquals("Ana Sousa Lima", v.findViewById<TextView>(R.id.username).text.toString())
        assertEquals("Ana Sousa Lima", ana["name"].asString)
        assertEquals("ana.lima@example.pt", ana["email"].asString)

        // A photo from the gallery
        shadowOf(child.application).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        v.findViewById<View>(R.id.browse_photo).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val pick = shadowOf(child).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        val photo = Uri.parse("content://media/external/images/media/7")
        // A real 8 by 8 PNG is registered under the URI, so the upload gets image bytes.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(child.contentResolver).registerInputStream(photo, ByteArrayInputStream(png.toByteArray()))
        shadowOf(child).receiveResult(pick, Activity.RESULT_OK, Intent().setData(photo))
        // The picture becomes an uploaded file's URL, and its last path part must be a key in the
        // server's files.
        idleUntil { ana["picture"].asString.contains("/files/upload-") }
        assertTrue(server.state.files.containsKey(ana["picture"].asString.substringAfterLast('/')))
    }

    /** Job 43: in MainActivity (More's login button) logging out ends the session on the device and on the back office; deleting the account removes it. */
    @Test
    fun logOutAndDeleteTheAccountFromMainActivity() {
        val main = launch()
        // More is shown directly, and its login button opens the profile.
        main.performTransaction(More())
        idleUntil { main.supportFragmentManager.fragments.any { it is More && it.view != null } }
        main.findViewById<View>(R.id.login_bt).performClick()
        signIn(profile(main, R.id.submit), "carla.mendes@example.pt", "carla-2019")
        var v = profile(main, R.id.logout)
        val carla = server.state.users.single { it["user_id"].asInt == 3 }
        // A guid on the server's user marks an open session.
        assertTrue(carla.has("guid"))

        // The profile opened again asks the back office for the user; its answer comes after the logout tap
        synchronized(server.state) {
            // Both calls run while this thread holds server.state's monitor, so any code
            // synchronizing on it waits until the block ends.
            main.startUserProfileFrag()
            profile(main, R.id.logout).findViewById<View>(R.id.logout).performClick()
        }
        // The logout toast shows at once, while the server drops the guid later.
        assertEquals(main.getString(R.string.logout_efetuado), ShadowToast.getTextOfLatestToast())
        idleUntil { !carla.has("guid") }
        shadowOf(Looper.getMainLooper()).idle()
        v = profile(main, R.id.submit)
        // Logging out removes both the user id and the guid stored under the association issuer.
        assertFalse(App.instance.preferences.contains("UserId_association"))
        assertFalse(App.instance.preferences.contains("GUID_association"))

        signIn(v, "carla.mendes@example.pt", "carla-2019")
        v = profile(main, R.id.logout)
        v.findViewById<View>(R.id.delete_account).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.deleted_sucessfully) }
        assertTrue(server.state.users.none { it["user_id"].asInt == 3 })
        // The profile returns to the sign-in form, and the association user id is gone.
        profile(main, R.id.submit)
        assertFalse(App.instance.preferences.contains("UserId_association"))
    }

    /** Job 44: the settings item of the top bar turns notifications off and switches to English, which the next start downloads again and shows. */
    @Test
    fun settingsTurnOffNotificationsAndRestartInEnglish() {
        val main = launch()
        main.findViewById<View>(R.id.topButton_settings).performClick()
        var settings: ConfigurationFragment? = null
        idleUntil { settings = main.supportFragmentManager.fragments.filterIsInstance<ConfigurationFragment>().firstOrNull(); settings?.view != null }
        val v = settings!!.requireView()
        v.findViewById<View>(R.id.notifications_switch).performClick()
        // The switch writes UseNotifications as false at once.
        assertFalse(App.instance.preferences.getBoolean("UseNotifications", true))

        v.findViewById<View>(R.id.language_en).performClick()
        // Choosing English stores the language and starts LoadingScreen again.
        assertEquals("en", App.instance.preferences.getString("Language", null))
        val loading = next(main, LoadingScreen::class.java)
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // The Wi-Fi prompt already shows in English, so the language takes effect before the
        // download.
        assertEquals("A Wi-Fi connection is recommended to download the content.", shadowOf(dialog).message.toString())
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        synced(loading)
        val video = next(loading, PlayVideoActivity::class.java)
        // Calling the video's completion listener directly moves on to MainActivity.
        shadowOf(video.findViewById<android.widget.VideoView>(R.id.video_view)).onCompletionListener.onCompletion(null)
        val english = next(video, MainActivity::class.java)
        // The settings button's first child is its label, now in English.
        assertEquals("Settings", (english.findViewById<android.view.ViewGroup>(R.id.topButton_settings).getChildAt(0) as TextView).text.toString())
        // ChangingLanguage is gone once the restart has finished.
        assertFalse(App.instance.preferences.contains("ChangingLanguage"))
    }

    /** MainActivity -> the first carousel card (the congress) -> its loading screen, its interstitial run out -> the event. */
    private fun enterCongress(): ChildEventMainActivity {
        val main = launch()
        val carousel = main.findViewById<RecyclerView>(R.id.recycler_view_child_events)
        // Laid out by hand so the carousel's first card exists as a child.
        carousel.measure(0, 0); carousel.layout(0, 0, 1080, 1920)
        // Counts the dialogs already shown, so the wait below looks only at ones opened after the
        // card is tapped.
        val shown = ShadowDialog.getShownDialogs().size
        carousel.getChildAt(0).findViewById<View>(R.id.child_event_image).performClick()
        val loading = next(main, ChildEventLoadingScreen::class.java)
        // The banner dialog, recognised by its close button, must be showing before time is
        // advanced.
        idleUntil { ShadowDialog.getShownDialogs().drop(shown).any { it.isShowing && it.findViewById<View>(R.id.closeFullScreenBanner) != null } }
        // Three seconds of looper time let the banner run out and the event start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return next(loading, ChildEventMainActivity::class.java)
    }

    /** The view of the profile on top once it shows the layout holding the given view. */
    private fun profile(host: FragmentActivity, id: Int): View {
        var view: View? = null
        idleUntil {
            view = (host.supportFragmentManager.findFragmentByTag("UserProfile") as UserProfile?)?.view
            // Re-read on each poll, since the fragment can be replaced. Comparing with false
            // rather than testing for not-showing means a null loading bar never satisfies the
            // wait.
            view?.findViewById<View>(id) != null && (host.supportFragmentManager.findFragmentByTag("UserProfile") as UserProfile).loadingBar?.isShowing == false
        }
        return view!!
    }

    private fun signIn(v: View, email: String, password: String) {
        v.findViewById<EditText>(R.id.form_email).setText(email)
        v.findViewById<EditText>(R.id.form_password).setText(password)
        v.findViewById<View>(R.id.submit).performClick()
    }

    private fun forgotPassword(v: View, email: String): String {
        v.findViewById<EditText>(R.id.form_email).setText(email)
        v.findViewById<View>(R.id.forgot_password).performClick()
        // The first dialog asks for confirmation; the answer comes in a different AlertDialog.
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits until a newer AlertDialog has replaced the confirmation.
        idleUntil { ShadowDialog.getLatestDialog().let { it !== ask && it is AlertDialog } }
        val answer = ShadowDialog.getLatestDialog() as AlertDialog
        return answer.findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    /**
     * Down and up events at 0,0 with zero times; only the action differs between calls.
     */
    private fun touch(view: View, action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
}
