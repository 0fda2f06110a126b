/*
 * Robolectric tests of the forms and networking screens inside an event: the questionnaire, the
 * suggestion e-mail, the networking menu, the attendee list and the QR contact round trip. Each
 * test enters an event by its card's title, which runs the loading screen's sync, then opens a
 * screen from the event bar with open. Results are read from the server's stored forms, from the
 * intents the activity started, or from the views of the screen that opens.
 */
package pt.aldalor.apic

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.apic.networking.Networking
import pt.aldalor.apic.networking.NetworkingList
import pt.aldalor.apic.networking.QRreader
import pt.aldalor.apic.networking.UserDetail
import pt.aldalor.apic.user_profile.UserProfile
import pt.aldalor.backend.services.idleUntil

/** Jobs 23-27: questionnaire, suggestion form, networking, attendees, QR contacts; all inside an event. */
class FormsAndNetworkingTest : AppTest() {

    /** MainActivity -> the event's card -> ChildEventLoadingScreen (its sync and interstitial) -> the event. */
    private fun enter(main: MainActivity, name: String): ChildEventMainActivity {
        // Lays the carousel out so its cards exist; first() throws if no card has that title.
        val carousel = main.findViewById<RecyclerView>(R.id.recycler_view_child_events)
        carousel.measure(0, 0); carousel.layout(0, 0, 1080, 1920)
        (0 until carousel.childCount).map { carousel.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.titulo).text == name }.findViewById<View>(R.id.child_event_image).performClick()
        val loading = next(main, ChildEventLoadingScreen::class.java)
        synced(loading)
        return next(loading, ChildEventMainActivity::class.java)
    }

    /**
     * Taps the button, waits until main_container holds a fragment of type T, and returns it.
     */
    private inline fun <reified T : Fragment> ChildEventMainActivity.open(button: View): T {
        button.performClick()
        idleUntil { supportFragmentManager.findFragmentById(R.id.main_container) is T }
        return supportFragmentManager.findFragmentById(R.id.main_container) as T
    }

    /**
     * Fails the test if the bar button is hidden, before anything taps it.
     */
    private fun ChildEventMainActivity.bar(id: Int): View = findViewById<View>(id).also { assertEquals(View.VISIBLE, it.visibility) }

    /**
     * Reads the message text of the latest dialog.
     */
    private fun latestDialogText() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    /** Job 23, and its rules: nothing answered, an unanswered question, the Other answer, unticking the first box, an option inside another. */
    @Test
    fun questionnaireShowsTheEventsQuestionsAndTheBackOfficeStoresTheAnswers() {
        // Option 1 of question 274 gets a list in which "Redes" is also part of "Redes sociais".
        server.state.issuers[1].getAsJsonArray("infos").map { it.asJsonObject }.first { it["id"].asInt == 274 }
            .getAsJsonArray("options")[1].asJsonObject.addProperty("value", "Email;Redes sociais;Redes;Colegas")
        val main = launch()
        // Entering the course first puts its questions in the database too, so the list below can
        // show that they are left out.
        enter(main, "Curso de Primavera 2019")
        val event = enter(main, "Congresso Anual 2019")
        val form = event.open<BOForm>(event.bar(R.id.line1_bt_quiz))
        // Every child of the container except the last one is a question.
        val questions = form.requireView().findViewById<LinearLayout>(R.id.container).let { c -> (0 until c.childCount - 1).map { c.getChildAt(it) } }
        // Only this event's questions, not the course's one
        assertEquals(listOf("Como avalia o congresso?", "Que temas gostaria de ver?", "Qual a sessão preferida?", "Como soube do congresso?"),
            questions.map { it.findViewById<TextView>(R.id.title).text.toString() })

        val submit = form.requireView().findViewById<View>(R.id.submit)
        // Submitting with no answers is refused with minimum_questions.
        submit.performClick()
        assertEquals(form.getString(R.string.minimum_questions), ShadowToast.getTextOfLatestToast())

        questions[0].findViewById<View>(R.id.smile_3).performClick()
        questions[2].findViewById<View>(R.id.radio_other).performClick()
        questions[2].findViewById<EditText>(R.id.other).setText("Workshop")
        val boxes = questions[3].findViewById<ViewGroup>(R.id.check_group).let { g -> (0 until g.childCount).map { g.getChildAt(it) as CheckBox } }
        // Email is ticked, Colegas is ticked, then Email is unticked, which leaves Colegas.
        boxes.first { it.text == "Email" }.performClick()
        boxes.first { it.text == "Colegas" }.performClick()
        boxes.first { it.text == "Email" }.performClick()
        // "Redes" lies inside "Redes sociais": each is ticked and unticked on its own
        listOf("Redes sociais", "Redes", "Redes").forEach { o -> boxes.first { it.text == o }.performClick() }
        submit.performClick()
        // The form posts to the back office, and the success dialog shows once the answer arrives.
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }

        // single() checks that exactly one form reached the server.
        val sent = server.state.forms.single()
        assertEquals("congress-2019", sent["iss"].asString)
        assertEquals("Resp_Questionario", sent["type"].asString)
        // Each question is a paragraph with its answer between [WIT] markers; the unanswered one
        // gets "(Não respondido)" and no closing marker; the boxes join in the order they were
        // ticked, with semicolons.
        assertEquals("<p>Como avalia o congresso?[WIT]3[WIT]</p><p>Que temas gostaria de ver?[WIT](Não respondido)</p>" +
            "<p>Qual a sessão preferida?[WIT]Workshop[WIT]</p><p>Como soube do congresso?[WIT]Colegas;Redes sociais[WIT]</p>", sent["content"].asString)
        assertEquals(form.getString(R.string.avaliacao_success), latestDialogText())
    }

    /** Job 24: the suggestion goes by e-mail to the event's address, with the signed-in user's name; empty fields are refused. */
    @Test
    fun suggestionFormOpensAnEmailToTheEventsAddress() {
        val event = enter(launch(), "Congresso Anual 2019")
        // Signing in after entering the event gives the form a name to fill in.
        signIn("ana.sousa@example.pt", "ana-2019")
        val form = event.open<Sugestions>(event.bar(R.id.line1_bt11))
        val view = form.requireView()
        assertEquals("Ana Sousa", view.findViewById<EditText>(R.id.nomeEdit).text.toString())

        view.findViewById<View>(R.id.submit).performClick()
        assertEquals(form.getString(R.string.fill_form), ShadowToast.getTextOfLatestToast())
        // A refused form starts no activity.
        assertEquals(null, shadowOf(event).peekNextStartedActivity())

        view.findViewById<EditText>(R.id.sugestaoEdit).setText("Mais casos clínicos")
        view.findViewById<View>(R.id.submit).performClick()
        // The mail intent is sent inside a chooser, started for a result, and the intent itself
        // travels in EXTRA_INTENT.
        val chooser = shadowOf(event).nextStartedActivityForResult.intent
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("mailto:congresso@example.pt", email.dataString)
        // The body is "Nome: " and the name, a blank line, then "Sugestão: " and the text.
        assertEquals("Nome: Ana Sousa\n\nSugestão: Mais casos clínicos", email.getStringExtra(Intent.EXTRA_TEXT))

        // Back from the mail app, the form closes
        shadowOf(event).receiveResult(chooser, Activity.RESULT_OK, null)
        idleUntil { event.supportFragmentManager.findFragmentById(R.id.main_container) !is Sugestions }
    }

    /** Job 25: the networking menu opens from the event's bar; the attendee list asks for a login; the profile and the QR reader open. */
    @Test
    fun networkingMenuNeedsALoginForTheAttendees() {
        val event = enter(launch(), "Congresso Anual 2019")
        val menu = event.open<Networking>(event.bar(R.id.line1_bt13))
        // With no one signed in, the attendee list shows no_login, and the menu stays in place.
        menu.requireView().findViewById<View>(R.id.rede).performClick()
        assertEquals(menu.getString(R.string.no_login), latestDialogText())
        assertTrue(event.supportFragmentManager.findFragmentById(R.id.main_container) is Networking)

        // With these permissions already granted, the QR tap starts QRreader without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        menu.requireView().findViewById<View>(R.id.qrcode).performClick()
        assertEquals(QRreader::class.java.name, shadowOf(event).nextStartedActivity.component!!.className)
        event.open<UserProfile>(menu.requireView().findViewById(R.id.perfil))
    }

    /** Job 26: the other public users; a row opens the dialer, the mail chooser and the attendee's profile. */
    @Test
    fun attendeeListShowsTheOtherUsersAndContactsThem() {
        val event = enter(launch(), "Congresso Anual 2019")
        signIn("ana.sousa@example.pt", "ana-2019")
        val menu = event.open<Networking>(event.bar(R.id.line1_bt13))
        val list = event.open<NetworkingList>(menu.requireView().findViewById(R.id.rede)).listView
        // The list fills in once the back office answers.
        idleUntil { list.adapter.count > 0 }
        // Lays the list out again on each call, so the row read is the current view after every
        // tap.
        fun row(): View { list.measure(0, 0); list.layout(0, 0, 1080, 1920); return list.getChildAt(0) }
        // getView with no convertView builds every row whether or not it is on screen; only the
        // other user is listed.
        assertEquals(listOf("Bruno Costa"), (0 until list.adapter.count).map { (list.adapter.getView(it, null, list).findViewById<TextView>(R.id.title)).text })

        // A tap on the row expands it and shows its child panel with the contact buttons.
        list.performItemClick(row(), 0, 0)
        assertEquals(View.VISIBLE, row().findViewById<View>(R.id.child).visibility)
        row().findViewById<View>(R.id.call_bt).performClick()
        // The call button dials the attendee's number with ACTION_DIAL.
        shadowOf(event).nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:913456789", it.dataString) }
        row().findViewById<View>(R.id.email_bt).performClick()
        // The e-mail button starts a chooser that wraps an intent with the attendee's address in
        // EXTRA_EMAIL.
        val mail = shadowOf(event).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("bruno.costa@example.pt"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())

        val detail = event.open<UserDetail>(row().findViewById(R.id.perfis_bt)).requireView()
        assertEquals(listOf("Bruno Costa", "bruno.costa@example.pt", "913456789"),
            listOf(R.id.username, R.id.email, R.id.phoneNumber).map { detail.findViewById<TextView>(it).text.toString() })
    }

    /** Job 27: the signed-in profile shows the user's QR code, and the QR reader reads it back into a contact. */
    @Test
    fun profileQrCodeReadsBackIntoAContact() {
        val event = enter(launch(), "Congresso Anual 2019")
        signIn("ana.sousa@example.pt", "ana-2019")
        val profile = event.open<UserProfile>(event.bar(R.id.line1_bt7))
        // The QR code is read as a bitmap, or as null if the profile shows no BitmapDrawable.
        val code = (profile.requireView().findViewById<ImageView>(R.id.qr_code).drawable as BitmapDrawable?)?.bitmap
        assertNotNull("no QR code on the profile", code)
        event.onBackPressed()

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val menu = event.open<Networking>(event.bar(R.id.line1_bt13))
        menu.requireView().findViewById<View>(R.id.qrcode).performClick()
        val reader = next(event, QRreader::class.java)
        // QRreader asks the camera app for a picture with ACTION_IMAGE_CAPTURE, started for a
        // result.
        val camera = shadowOf(reader).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera app hands back a picture of the code
        shadowOf(reader).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("data", code as Bitmap))
        // The reader decodes the code into the user's name, phone and e-mail, so the profile and
        // the reader agree on the format.
        assertEquals(listOf("Ana Sousa", "912345678", "ana.sousa@example.pt"),
            listOf(R.id.username, R.id.phoneNumber, R.id.email).map { reader.findViewById<TextView>(it).text.toString() })
    }
}
