/*
 * Drives the app under Robolectric against the fake back office in server.state (from AppTest) to
 * check item lists, an item's detail, likes, comments, ratings, full-screen images and the info
 * search. Each test first edits server.state, then clicks views and waits with idleUntil for the
 * asynchronous loads. It reads the outcome from views, started intents, toasts, dialogs or the
 * server's own lists. The main and event activities it launches are kept in hosts so their banner
 * timers can be stopped after each test. The helpers at the end find the top fragment, the pager's
 * live page and laid-out rows, and they fake pull-to-refresh, going offline and signing in.
 */
package pt.aldalor.apic

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.apic.calendar.CalendarDetailFragment
import pt.aldalor.apic.items_ratings.ItemComments
import pt.aldalor.apic.items_ratings.ItemRatings
import pt.aldalor.apic.lists.DetailedList
import pt.aldalor.apic.lists.SearchAdapter
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.apic.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.apic.lists.small_rows_list.ListFragment
import pt.aldalor.apic.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.backend.services.awaitAnswer
import pt.aldalor.backend.services.idleUntil

/** Jobs 10-18: themed and paged lists, an item's detail, likes, comments, ratings, full-screen images, the info search. */
class ItemsTest : AppTest() {
    /**
     * Filled by launch().also and by enterEvent; the full-screen image activity is never added,
     * since it has no banners.
     */
    private val hosts = ArrayList<Activity>()

    /** The banner timers outlive the test and write to the database on the main thread: stopped here. */
    @After
    fun stopBanners() = hosts.forEach { (it as? MainActivity)?.stopBanners(); (it as? ChildEventMainActivity)?.stopBanners() }

    /** Job 10 (+17): the association's list, its image full screen and a sponsor's link. */
    @Test
    fun themedListShowsItsItemsAndOpensTheImageOrTheLink() {
        // Takes the info with id 121 from the first issuer; first throws if no such info exists.
        val sponsor = server.state.issuers[0].getAsJsonArray("infos").map { it.asJsonObject }.first { it["id"].asInt == 121 }
        sponsor.addProperty("link", "https://www.example.pt/ouro") // a web address; localhost is not one
        val infos = server.state.issuers[0].getAsJsonArray("infos")
        // The second info gets two images so its slider has several pages; Gson's lenient
        // parseString accepts the unquoted keys and single quotes.
        infos[1].asJsonObject.add("images", JsonParser.parseString("[{url: '${server.url}files/association.png'}, {url: '${server.url}files/document.png'}]"))
        val main = launch().also { hosts += it }
        main.findViewById<View>(R.id.line1_bt1).performClick()
        // shown waits until a DetailedList is the last fragment, so the list is read only after
        // the transaction has run.
        val list = shown<DetailedList>(main).listView
        val rows = rows(list)
        assertEquals(listOf("A associação", "Secretariado", "Planta da exposição técnica"), rows.map { it.text(R.id.title) })
        // A one-image row used again for two images shows their dots again
        val row = list.adapter.getView(1, list.adapter.getView(0, null, list), list)
        assertEquals(PagerIndicator.IndicatorVisibility.Visible, row.findViewById<SliderLayout>(R.id.image_slider).indicatorVisibility)
        assertEquals(View.VISIBLE, rows[0].findViewById<View>(R.id.web).visibility)
        rows[0].findViewById<View>(R.id.slider_fullscreen_bt).performClick()
        // nextStartedActivity pops the shadow's queue, so each call returns the next intent the
        // activity started.
        val image = shadowOf(main).nextStartedActivity
        assertEquals(server.url + "files/association.png", image.getStringExtra("ImagePath"))
        // Built from that very intent, so the ImagePath extra reaches the full-screen screen.
        val full = Robolectric.buildActivity(FullScreenImage::class.java, image).setup().get()
        // photoLoaded stays false while the drawable is null or still a placeholder.
        idleUntil { photoLoaded(full.findViewById(R.id.fullscreen_image)) }
        assertEquals(View.GONE, full.findViewById<View>(R.id.fullscreen_description).visibility)
        full.findViewById<View>(R.id.fullscreen_close).performClick()
        assertTrue(full.isFinishing)

        // Back pops the list; idling the main looper lets that transaction finish before the next
        // menu button is clicked.
        main.onBackPressed(); shadowOf(getMainLooper()).idle()
        main.findViewById<View>(R.id.line1_bt4).performClick()
        // The test expects the first row of this list to be the sponsor given the link above.
        rows(shown<DetailedList>(main).listView)[0].findViewById<View>(R.id.slider_fullscreen_bt).performClick()
        val link = shadowOf(main).nextStartedActivity
        // Comparing pairs checks the action and the address in one assertion.
        assertEquals(Intent.ACTION_VIEW to "https://www.example.pt/ouro", link.action to link.dataString)
    }

    /** Job 10: pulling refetches the theme; offline it only says so. */
    @Test
    fun pullToRefreshFetchesTheThemeAgainOrSaysOffline() {
        val main = launch().also { hosts += it }
        main.findViewById<View>(R.id.line1_bt1).performClick()
        val list = shown<DetailedList>(main)
        // Added after the list is shown, so the count can only go from 3 to 4 through a refetch.
        server.state.issuers[0].getAsJsonArray("infos").add(info(104, "APIC", "Assembleia geral"))
        // pull calls the refresh listener directly instead of swiping.
        pull(list.requireView())
        idleUntil { list.listAdapter!!.count == 4 }
        // With no active network, the second pull takes the offline branch and only shows a toast.
        offline(main)
        pull(list.requireView())
        assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
    }

    /** Job 11: speakers (fetched on opening), a speaker's detail and video, a risk score's link, a highlighted session. */
    @Test
    fun pagedListsShowTheirRowsAndOpenDetailLinkOrSession() {
        val event = enterEvent(launch().also { hosts += it })
        // Added before the menu button is tapped, so a count of 3 proves the speakers are fetched
        // on opening.
        server.state.issuers[1].getAsJsonArray("infos").add(info(223, "Oradores", "Dr. Rui Sá"))
        event.findViewById<View>(R.id.line1_bt5).performClick()
        val pager = shown<ViewPagerWithList>(event)
        // page returns null until the pager has attached a page with a view, hence the null-safe
        // wait.
        idleUntil { page(pager)?.listAdapter?.count == 3 }
        val rows = rows(page(pager)!!.listView)
        assertEquals(listOf("Dra. Maria Lopes", "Dr. João Ramos", "Dr. Rui Sá"), rows.map { it.text(R.id.title) })
        assertEquals("Hospital Central", rows[0].text(R.id.subtitle))
        assertEquals(View.GONE, pager.requireView().findViewById<View>(R.id.pagertabstrip).visibility)
        tap(page(pager)!!, 1)
        val speaker = shown<InfoDetailFragment>(event).requireView()
        assertEquals("Dr. João Ramos", speaker.text(R.id.title_main))
        // findViewById returns null here, so this detail layout has no likes icon at all.
        assertEquals(null, speaker.findViewById<View>(R.id.likes_icon))
        speaker.findViewById<View>(R.id.video_button).performClick()
        assertEquals("https://www.youtube.com/watch?v=xyz789", shadowOf(event).nextStartedActivity.dataString)

        // Two presses leave the detail and then the pager before the next menu button is clicked.
        event.onBackPressed(); event.onBackPressed(); shadowOf(getMainLooper()).idle()
        event.findViewById<View>(R.id.line1_bt10).performClick()
        val scores = shown<ViewPagerWithList>(event)
        idleUntil { page(scores)?.listAdapter?.count == 1 }
        tap(page(scores)!!, 0)
        // The score's row opens WebviewSimple with the link passed as its URL argument.
        assertEquals(server.url + "files/site.html", shown<WebviewSimple>(event).requireArguments().getString("URL"))

        event.onBackPressed(); event.onBackPressed(); shadowOf(getMainLooper()).idle()
        event.findViewById<View>(R.id.line1_bt_highlights).performClick()
        val highlights = shown<ViewPagerWithList>(event)
        idleUntil { page(highlights)?.listAdapter?.count == 1 }
        assertEquals("Síndromes coronárias agudas", rows(page(highlights)!!.listView)[0].text(R.id.title))
        tap(page(highlights)!!, 0)
        // The highlighted row opens the calendar detail with the session's id in its arguments.
        assertEquals(502, shown<CalendarDetailFragment>(event).requireArguments().getInt("id"))
    }

    /** Job 11 rule: the contacts' search box filters by title ignoring case and accents. */
    @Test
    fun contactsSearchIgnoresCaseAndAccents() {
        val main = launch().also { hosts += it }
        val contacts = server.state.issuers[0].getAsJsonArray("infos")
        // The ids become 181 to 183, so info gives them orderValue 1, 2 and 3.
        listOf("José Alves", "Joana Reis", "Rui Sá").forEachIndexed { i, name -> contacts.add(info(181 + i, "Contactos", name)) }
        // The pager is opened straight with an INFO_THEME argument rather than through a menu
        // button.
        main.performTransaction(ViewPagerWithList().apply { arguments = android.os.Bundle().apply { putString("INFO_THEME", "Contactos") } })
        val pager = shown<ViewPagerWithList>(main)
        idleUntil { page(pager)?.listAdapter?.count == 3 }
        val list = page(pager)!!
        // "JOSE" has neither the lower case nor the accent of its match, so both rules are tested
        // at once.
        list.requireView().findViewById<EditText>(R.id.inputSearch).setText("JOSE")
        idleUntil { list.listAdapter!!.count == 1 }
        assertEquals("José Alves", rows(list.listView)[0].text(R.id.title))
        // Only the name holding "Sá" contains "sa" once the accent and case are ignored, so the
        // count falls to 1.
        list.requireView().findViewById<EditText>(R.id.inputSearch).setText("sa")
        idleUntil { list.listAdapter!!.count == 1 }
        assertEquals("Rui Sá", rows(list.listView)[0].text(R.id.title))
    }

    /** Job 16: the information menu opens the association's list of one tag. */
    @Test
    fun informacoesOpensTheListOfEachTag() {
        val main = launch().also { hosts += it }
        main.findViewById<View>(R.id.line1_bt_informacoes).performClick()
        shown<Informacoes>(main).requireView().findViewById<View>(R.id.button1).performClick()
        val list = shown<DetailedList>(main)
        assertEquals(listOf("Planta da exposição técnica"), rows(list.listView).map { it.text(R.id.title) })
        // The list's header shows the tag's label, which differs from the row's own title.
        assertEquals("Planta exposição técnica", list.requireView().text(R.id.title))
    }

    /** Job 18: the info search lists the matches; a tap opens the detail (its comments and ratings too), and no match says so. */
    @Test
    fun infoSearchListsMatchesAndOpensTheDetail() {
        val main = launch().also { hosts += it }
        // A result row used again for a match without an image drops the other's picture
        search(main, "investiga")
        // The results dialog's custom view is the RecyclerView of matches.
        val found = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as RecyclerView
        val adapter = found.adapter as SearchAdapter
        // A holder is created and bound to position 0 by hand, without any layout pass.
        val row = adapter.onCreateViewHolder(found, 0).also { adapter.onBindViewHolder(it, 0) }
        idleUntil { photoLoaded(row.search_item_img) }
        // The same holder is rebound to a match with no image; its picture must fall back to a
        // placeholder.
        adapter.onBindViewHolder(row, 1)
        assertFalse(photoLoaded(row.search_item_img))
        // No info matches "zzz", so only a toast appears and no list is shown.
        search(main, "zzz")
        assertEquals(main.getString(R.string.no_results), ShadowToast.getTextOfLatestToast())
        search(main, "EXPOSICAO")
        val results = ShadowAlertDialog.getLatestAlertDialog()
        val list = shadowOf(results).view as RecyclerView
        // Without measure and layout the RecyclerView creates no children and childCount would be
        // 0.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        assertEquals(1, list.childCount)
        list.getChildAt(0).performClick()
        // Tapping a result closes the dialog before the detail opens.
        assertFalse(results.isShowing)
        val detail = shown<InfoDetailFragment>(main).requireView()
        assertEquals("Planta da exposição técnica", detail.text(R.id.title_main))
        detail.findViewById<View>(R.id.comment_button_top).performClick()
        shown<ItemComments>(main)
        main.onBackPressed(); shadowOf(getMainLooper()).idle()
        detail.findViewById<View>(R.id.rating_button_top).performClick()
        shown<ItemRatings>(main)
    }

    /** Job 12: a clinical case's detail with the report from the back office, shared as text. */
    @Test
    fun itemDetailShowsTheReportAndShares() {
        // Another user's rating of 3 on item 251, so the detail has one rating to average.
        server.state.ratings.add(json("""{"iss": "congress-2019", "kind": "infos", "itemId": 251, "user_id": 2, "ratingValue": 3, "lastUpdt": "15/04/2019 10:06"}"""))
        server.state.likes.add(json("""{"iss": "congress-2019", "kind": "infos", "itemId": 251, "user_id": 2}"""))
        val (event, detail) = clinicalCase()
        val v = detail.requireView()
        // The comment count reads "-" until the counts arrive from the back office.
        idleUntil { v.text(R.id.comments) != "-" }
        // One like, no comments and one rating of 3 give "1", "0" and an average shown as "3,0",
        // with a decimal comma.
        assertEquals(listOf("Caso clínico 1", "1", "0", "3,0"), listOf(v.text(R.id.title_main), v.text(R.id.likes), v.text(R.id.comments), v.text(R.id.rating)))
        // Storage permissions are granted first, so sharing can proceed without a permission
        // prompt.
        shadowOf(event.application).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        v.findViewById<View>(R.id.share_button).performClick()
        // The started intent is a chooser; the actual share intent sits in its EXTRA_INTENT.
        val shared = shadowOf(event).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Caso clínico 1\n\n"))
        assertEquals("text/plain", shared.type)
    }

    /** Jobs 13-15 rule: logged out, the heart, writing a comment and the stars ask to log in. */
    @Test
    fun loggedOutLikesCommentsAndRatingsAskToLogIn() {
        val (event, detail) = clinicalCase()
        val v = detail.requireView()
        (v.findViewById<View>(R.id.likes_icon).parent as View).performClick()
        // assertLoginNeeded also dismisses the dialog, so the next check looks at a freshly shown
        // one.
        assertLoginNeeded(event)
        v.findViewById<View>(R.id.comment_button_top).performClick()
        shown<ItemComments>(event).requireView().findViewById<View>(R.id.comment_text).performClick()
        assertLoginNeeded(event)
        event.onBackPressed(); shadowOf(getMainLooper()).idle()
        v.findViewById<View>(R.id.rating_button_top).performClick()
        shown<ItemRatings>(event).requireView().findViewById<View>(R.id.toplist).performClick()
        assertLoginNeeded(event)
        // The server's like count is unchanged, so nothing was posted while logged out.
        assertEquals(2, server.state.likes.size)
    }

    /** Job 13: a like is stored, counted, and the heart is full when the item opens again. */
    @Test
    fun likeIsStoredAndTheHeartStaysFull() {
        // signedIn logs a user in through the back office before the item is opened.
        val (event, detail) = clinicalCase(signedIn = true)
        val v = detail.requireView()
        (v.findViewById<View>(R.id.likes_icon).parent as View).performClick()
        idleUntil { v.text(R.id.likes) == "1" }
        // user_id 1 is the signed-in user, as mine also assumes.
        assertTrue(server.state.likes.any { it["itemId"].asInt == 251 && it["user_id"].asInt == 1 })
        event.onBackPressed(); shadowOf(getMainLooper()).idle()
        // Reopening the first row rebuilds the detail, so the heart has to come from the stored
        // like.
        tap(page(shown<ViewPagerWithList>(event))!!, 0)
        val heart = shown<InfoDetailFragment>(event).requireView().findViewById<ImageView>(R.id.likes_icon)
        // createdFromResId tells which drawable resource the icon was built from.
        assertEquals(R.drawable.heart_full, shadowOf(heart.drawable).createdFromResId)
    }

    /** Job 14: the header shows the user; Send waits for 5 characters; the comment waits for approval and its author deletes it. */
    @Test
    fun commentIsWrittenFromFiveCharactersAndDeleted() {
        val (event, detail) = clinicalCase(signedIn = true)
        detail.requireView().findViewById<View>(R.id.comment_button_top).performClick()
        val comments = shown<ItemComments>(event)
        assertEquals("Ana Sousa", comments.requireView().text(R.id.user_name))
        idleUntil { photoLoaded(comments.requireView().findViewById(R.id.user_image)) }
        comments.requireView().findViewById<View>(R.id.comment_text).performClick()
        val write = ShadowAlertDialog.getLatestAlertDialog()
        val send = write.getButton(AlertDialog.BUTTON_POSITIVE)
        // "Bom " is 4 characters, below the 5 Send needs, so the button stays disabled.
        write.findViewById<EditText>(R.id.comment_edittext).setText("Bom ")
        assertFalse(send.isEnabled)
        // The counter counts the raw 12 characters, spaces included ("12/250"), while the stored
        // text at the next check is trimmed to 10.
        write.findViewById<EditText>(R.id.comment_edittext).setText(" Muito útil ")
        assertEquals("12/250", write.findViewById<TextView>(R.id.caracteres_count).text.toString())
        send.performClick()
        // The new comment shows in the list, marked as waiting for approval.
        idleUntil { comments.listAdapter!!.count == 1 }
        assertEquals("Muito útil", server.state.comments.last()["text"].asString)
        val row = rows(comments.listView)[0]
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.waiting_for_approval).visibility)
        row.findViewById<View>(R.id.remove_bt).performClick()
        // Deleting asks for confirmation; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { comments.listAdapter!!.count == 0 }
        // After the delete, the server holds 2 comments again.
        assertEquals(2, server.state.comments.size)
    }

    /** Job 15: others' ratings and the user's photo; a star posts its value, the same star again clears it. */
    @Test
    fun ownStarIsPostedAndTheSameStarClearsIt() {
        // Another user's rating, so the ratings list has one row to show.
        server.state.ratings.add(json("""{"iss": "congress-2019", "kind": "infos", "itemId": 251, "user_id": 2, "ratingValue": 3, "lastUpdt": "15/04/2019 10:06"}"""))
        val (event, detail) = clinicalCase(signedIn = true)
        detail.requireView().findViewById<View>(R.id.rating_button_top).performClick()
        val ratings = shown<ItemRatings>(event)
        idleUntil { ratings.listAdapter != null }
        assertEquals("Bruno Costa", rows(ratings.listView)[0].text(R.id.title))
        idleUntil { photoLoaded(ratings.requireView().findViewById(R.id.image)) }
        val top = ratings.requireView().findViewById<View>(R.id.toplist)
        top.performClick()
        top.findViewById<View>(R.id.ratingIcon4).performClick()
        // mine reads the signed-in user's stored rating, so the wait ends once the server holds 4.
        idleUntil { mine(251) == 4 }
        top.findViewById<View>(R.id.ratingIcon4).performClick()
        // Tapping the same star again removes the record, and mine then returns null.
        idleUntil { mine(251) == null }
        // With the rating cleared, the first star goes back to the empty star drawable.
        assertEquals(R.drawable.star, shadowOf(top.findViewById<ImageView>(R.id.ratingIcon1).drawable).createdFromResId)
    }

    // ---- helpers (entering an event may move to AppTest)

    private fun enterEvent(main: MainActivity): ChildEventMainActivity {
        // The child-event carousel must be measured and laid out before it has any item views to
        // click.
        val carousel = main.findViewById<RecyclerView>(R.id.recycler_view_child_events)
        carousel.measure(0, 0); carousel.layout(0, 0, 1080, 1920)
        carousel.getChildAt(0).findViewById<View>(R.id.child_event_image).performClick()
        val loading = next(main, ChildEventLoadingScreen::class.java)
        var started: Intent? = null
        // Each pass advances the looper by one second, because the loading screen starts the event
        // activity only after a delay; the loop stops once that intent appears.
        idleUntil {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
            started = shadowOf(loading).nextStartedActivity
            started?.component?.className == ChildEventMainActivity::class.java.name
        }
        // The event activity is built from the caught intent and recorded so its banners get
        // stopped.
        return Robolectric.buildActivity(ChildEventMainActivity::class.java, started).setup().get().also { hosts += it }
    }

    /** The congress's first clinical case, opened from its list; signed in as Ana when asked. */
    private fun clinicalCase(signedIn: Boolean = false): Pair<ChildEventMainActivity, InfoDetailFragment> {
        val event = enterEvent(launch().also { hosts += it })
        // awaitAnswer blocks until the login callback answers, so the session exists before the
        // item opens.
        if (signedIn) awaitAnswer {
            App.instance.backOffice.loginUser(it, JsonObject().apply { addProperty("email", "ana.sousa@example.pt"); addProperty("password", "ana-2019") })
        }
        event.findViewById<View>(R.id.line1_bt12).performClick()
        val pager = shown<ViewPagerWithList>(event)
        idleUntil { page(pager) != null }
        tap(page(pager)!!, 0)
        // shown infers InfoDetailFragment from the declared return type.
        return event to shown(event)
    }

    /**
     * T is reified so that is T can be checked at run time.
     */
    private inline fun <reified T : Fragment> shown(a: FragmentActivity): T {
        // lastOrNull keeps the check false, rather than throwing, while no fragment is added yet.
        idleUntil { a.supportFragmentManager.fragments.lastOrNull() is T }
        return a.supportFragmentManager.fragments.last() as T
    }

    /**
     * Returns the last child fragment that is added and has a view, or null before the pager
     * builds one; the cast throws if that fragment is not a ListFragment.
     */
    private fun page(pager: ViewPagerWithList) =
        pager.childFragmentManager.fragments.lastOrNull { it.isAdded && it.view != null } as ListFragment?

    private fun rows(list: ListView): List<View> {
        // Laid out in a 1080 by 1920 box, the list creates views only for the rows that fit, so
        // only those rows are returned.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * The click goes through the list's item listener with the laid-out row, and both position and
     * id set to the row index.
     */
    private fun tap(list: ListFragment, row: Int) = list.listView.performItemClick(rows(list.listView)[row], row, row.toLong())

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The private mListener field is read by reflection and its onRefresh is called, since a swipe
     * gesture is not simulated.
     */
    private fun pull(view: View) {
        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * With a null active network, the app's connectivity check sees no internet.
     */
    private fun offline(a: FragmentActivity) =
        shadowOf(a.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    private fun search(main: MainActivity, text: String) {
        main.findViewById<View>(R.id.topButton_search).performClick()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(ask).view as EditText).setText(text)
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling lets the search run, so the results dialog or toast exists before the caller
        // checks it.
        shadowOf(getMainLooper()).idle()
    }

    private fun assertLoginNeeded(a: FragmentActivity) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The login prompt is recognised by its message string.
        assertEquals(a.getString(R.string.login_needed), shadowOf(dialog).message)
        dialog.dismiss()
    }

    /** The image from the back office took the place of the placeholder. */
    private fun photoLoaded(photo: ImageView) =
        photo.drawable?.let { shadowOf(it).createdFromResId !in setOf(R.drawable.login_template, R.drawable.image_not_found) } == true

    /**
     * Returns the signed-in user's rating for the item, or null when no record exists.
     */
    private fun mine(itemId: Int) =
        server.state.ratings.find { it["itemId"].asInt == itemId && it["user_id"].asInt == 1 }?.get("ratingValue")?.asInt

    private fun json(text: String) = JsonParser.parseString(text).asJsonObject

    /**
     * A minimal info with no images, options or tags; orderValue is the id's last digit, so 104
     * gives 4.
     */
    private fun info(id: Int, category: String, title: String) = json(
        """{"id": $id, "category": "$category", "title": "$title", "showTitle": true, "orderValue": ${id % 10},
           "createdOn": "2019-03-05T10:00:00.000Z", "images": [], "options": [], "tags": []}""")
}
