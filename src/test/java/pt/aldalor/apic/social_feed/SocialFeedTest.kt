/*
 * Walks the congress's social feed under Robolectric. Each test enters the event, opens the feed
 * chooser, picks the wall or its own posts, acts on list rows, and checks both the screen and the
 * test server's posts, likes and comments. enterCongress sets the shared event field and can first
 * sign in through the back office. top waits until the main container holds a fragment of a given
 * type, and rows lays the list out at a fixed size so that its row views exist. Every helper reads
 * event, so each test must call enterCongress first.
 */
package pt.aldalor.apic.social_feed

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.apic.App
import pt.aldalor.apic.AppTest
import pt.aldalor.apic.ChildEventMainActivity
import pt.aldalor.apic.FullScreenImage
import pt.aldalor.apic.R
import pt.aldalor.apic.main_menu.ChildEventMainMenu
import pt.aldalor.backend.services.awaitAnswer
import pt.aldalor.backend.services.idleUntil

/** Jobs 28-32: the congress's feed (ENABLEFEED is on), reached through its bar item bt6. */
class SocialFeedTest : AppTest() {
    /**
     * Set by enterCongress; reading it earlier throws UninitializedPropertyAccessException, as for
     * any lateinit property.
     */
    private lateinit var event: ChildEventMainActivity

    /** MainActivity -> the congress card -> the event. */
    private fun enterCongress(email: String? = null) {
        event = enterEvent(launch())
        // awaitAnswer hands its callback to loginUser, so the login has answered before bt6 is
        // clicked. The password is the e-mail's part before the first dot plus the suffix shared
        // by the test accounts.
        if (email != null) awaitAnswer {
            App.instance.backOffice.loginUser(it, JsonObject().apply { addProperty("email", email); addProperty("password", email.substringBefore('.') + "-2019") })
        }
        event.findViewById<View>(R.id.line1_bt6).performClick()
    }

    /**
     * Reified, so the is-check and cast see T at run time. The function waits until the
     * container's fragment is a T, then returns it.
     */
    private inline fun <reified T : Fragment> top(): T {
        idleUntil { event.supportFragmentManager.findFragmentById(R.id.main_container) is T }
        return event.supportFragmentManager.findFragmentById(R.id.main_container) as T
    }

    private fun feed(mine: Boolean): SocialFeed {
        // The chooser must be on top; btmypub opens one's own posts and btmural the wall.
        top<PreSocialFeed>().requireView().findViewById<View>(if (mine) R.id.btmypub else R.id.btmural).performClick()
        return top()
    }

    private fun rows(feed: SocialFeed): List<View> {
        // The adapter appears only once the posts have loaded; before that the list has no rows.
        idleUntil { feed.listAdapter != null }
        val list = feed.listView
        // Laid out by hand at 1080 by 20000, so that every row becomes a child view. A shorter
        // height would leave later rows unbound and shift the indexes tests rely on.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        // Views are taken fresh on each call, so rows read before a change are stale; tests call
        // rows again inside idleUntil.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Fragment.type(text: String) = requireView().findViewById<EditText>(R.id.comment_text).setText(text)
    private fun Fragment.tap(id: Int) = requireView().findViewById<View>(id).performClick()
    /**
     * The message of the most recent AlertDialog; it throws if no dialog was shown.
     */
    private fun dialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    private fun s(id: Int) = event.getString(id)
    /**
     * Only the congress issuer's posts, in the server's order.
     */
    private fun congressPosts() = server.state.posts.filter { it["iss"].asString == "congress-2019" }

    /** Picks entry n of the options popup (0 edit, 1 delete). */
    private fun option(n: Int) {
        // The options popup's content is taken as a ListView; the clicked row view comes from the
        // adapter, since the popup is never laid out here.
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        list.performItemClick(list.adapter.getView(n, null, list), n, 0)
    }

    /** Job 28: bt6 opens the choice; my posts without a login only tell so; the toolbar's back goes home. */
    @Test
    fun myPostsNeedALogin() {
        enterCongress()
        val pre = top<PreSocialFeed>()
        // Without a login the tap only shows the no_login dialog; the chooser is checked to still
        // be on top once the looper has run.
        pre.tap(R.id.btmypub)
        assertEquals(s(R.string.no_login), dialogMessage())
        shadowOf(getMainLooper()).idle()
        assertTrue(event.supportFragmentManager.findFragmentById(R.id.main_container) is PreSocialFeed)
        // The toolbar's back button leads to the event's main menu.
        pre.requireView().findViewById<View>(R.id.back_bt).performClick()
        top<ChildEventMainMenu>()
    }

    /** Job 29: the wall shows approved posts with photo, likes and first comments; my feed their approval state. */
    @Test
    fun wallAndMyFeed() {
        enterCongress("ana.sousa@example.pt")
        val wall = feed(false)
        // The wall's header shows the signed-in user's name.
        assertEquals("Ana Sousa", wall.requireView().text(R.id.user_name))
        // Destructuring relies on the wall's order: the signed-in user's own post first, then
        // another user's.
        val (mine, bruno) = rows(wall)
        assertEquals("Bruno Costa " + s(R.string.shared), bruno.text(R.id.post_user_name))
        assertEquals("Primeiro dia do congresso!", bruno.text(R.id.text))
        assertTrue(bruno.shown(R.id.image))
        bruno.findViewById<View>(R.id.image).performClick()
        assertEquals(FullScreenImage::class.java.name, shadowOf(event).nextStartedActivity.component!!.className)
        assertEquals("1 " + s(R.string.likes), bruno.text(R.id.likes))
        assertEquals("Boa viagem.", bruno.text(R.id.comment1_text))
        assertEquals("Até já!", bruno.text(R.id.comment2_text))
        // The see-all label is the resource text followed by the comment count and a closing
        // parenthesis: 2 here.
        assertEquals(s(R.string.see_all_comments) + "2)", bruno.text(R.id.ver_mais_text))
        // The options button shows only on one's own post.
        assertFalse(bruno.shown(R.id.options))
        assertTrue(mine.shown(R.id.options))
        assertFalse(mine.shown(R.id.waiting_for_approval))

        // Back returns to the chooser, from which one's own posts are opened.
        event.onBackPressed()
        // One's own feed lists a post still waiting for approval first, then an approved one.
        val (waiting, approved) = rows(feed(true))
        assertEquals("À espera de aprovação.", waiting.text(R.id.text))
        assertEquals(s(R.string.waiting_for_approval), waiting.text(R.id.waiting_for_approval))
        assertTrue(waiting.shown(R.id.waiting_for_approval))
        assertFalse(approved.shown(R.id.waiting_for_approval))
    }

    /** Job 30: unlike, like and comment go to the server and show in the row; see all lists every comment. */
    @Test
    fun likeCommentAndSeeAllComments() {
        enterCongress("ana.sousa@example.pt")
        val wall = feed(false)
        // True while user 1's like on post 1 exists on the server.
        fun liked() = server.state.postLikes.any { it["post_id"].asInt == 1 && it["user_id"].asInt == 1 }
        // Post 1 starts liked by user 1, so the first tap unlikes it and the count text becomes
        // no_likes.
        rows(wall)[1].findViewById<View>(R.id.like_post).performClick()
        idleUntil { rows(wall)[1].text(R.id.likes) == s(R.string.no_likes) }
        assertFalse(liked())
        rows(wall)[1].findViewById<View>(R.id.like_post).performClick()
        idleUntil { rows(wall)[1].text(R.id.likes) == "1 " + s(R.string.likes) }
        assertTrue(liked())

        // Row 0 is post 2, the user's own; an empty comment is refused with write_something.
        rows(wall)[0].findViewById<View>(R.id.comment_post).performClick()
        var box = ShadowAlertDialog.getLatestAlertDialog()
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()
        assertEquals(s(R.string.write_something), dialogMessage())
        rows(wall)[0].findViewById<View>(R.id.comment_post).performClick()
        box = ShadowAlertDialog.getLatestAlertDialog()
        box.findViewById<EditText>(R.id.comment_box).setText("Concordo")
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { rows(wall)[0].text(R.id.comment1_text) == "Concordo" }
        // Outside post 1 only the new comment exists: post 2, user 1.
        assertEquals(listOf("2 1 Concordo"), server.state.postComments.filter { it["post_id"].asInt != 1 }
            .map { "${it["post_id"]} ${it["user_id"]} ${it["text"].asString}" })

        // User 3's picture is emptied, so that user's comment row must show no photo.
        server.state.users.first { it["user_id"].asInt == 3 }.addProperty("picture", "")
        rows(wall)[1].findViewById<View>(R.id.ver_mais).performClick()
        val list = top<PostComments>().listView
        // measure(0, 0) leaves the size unspecified; a layout 5000 tall leaves room for both rows.
        list.measure(0, 0); list.layout(0, 0, 1080, 5000)
        assertEquals(listOf("Carla Mendes: Boa viagem.", "Ana Sousa: Até já!"),
            (0 until list.childCount).map { list.getChildAt(it).run { text(R.id.comment_username) + " " + text(R.id.comment_text) } })
        // Ana's row reused for Carla's comment, which has no photo, shows no photo.
        val photo = { row: View -> row.findViewById<ImageView>(R.id.comment_userphoto).drawable }
        // getView is handed the row whose photo has loaded as its convertView, so the null check
        // below shows that a reused view clears its old photo.
        idleUntil { photo(list.getChildAt(1)) != null }
        assertNull(photo(list.adapter.getView(0, list.getChildAt(1), list)))

        // The app's process ends while the comments show: the event is built again from its saved state.
        rebuild(event)
    }

    /** Job 31: a new post with a gallery photo is uploaded, created and waits for approval in my feed. */
    @Test
    fun newPostWithPhoto() {
        // Granted before entering, so the photo flow does not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        enterCongress("ana.sousa@example.pt")
        feed(false).tap(R.id.add_post)
        val post = top<NewPost>()
        post.type("Um novo post")
        post.tap(R.id.add_photo)
        // Item 1 of the source dialog is the gallery, as the ACTION_PICK check confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val pick = shadowOf(event).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        val photo = Uri.parse("content://media/external/images/media/7")
        // A real 4 by 4 PNG is registered under the picked URI, so reading it yields image bytes
        // that decode.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(event.contentResolver).registerInputStream(photo, ByteArrayInputStream(png.toByteArray()))
        shadowOf(event).receiveResult(pick, Activity.RESULT_OK, Intent().setData(photo))
        post.tap(R.id.add_post)
        // After sending, the feed is on top again.
        top<SocialFeed>()
        assertEquals(s(R.string.success_new_post), ShadowToast.getTextOfLatestToast())
        val created = congressPosts().last()
        assertEquals("Um novo post", created["text"].asString)
        // State 0 means not yet approved, which matches the waiting label shown later.
        assertEquals(0, created["state"].asInt)
        // The photo is uploaded to the server's files first, and the post stores the upload's URL.
        assertTrue(created["photo"].asJsonArray[0].asString.contains("/files/upload-"))

        event.onBackPressed()
        // The new post heads one's own feed, waiting, with its image.
        val first = rows(feed(true))[0]
        assertEquals("Um novo post", first.text(R.id.text))
        assertTrue(first.shown(R.id.waiting_for_approval))
        assertTrue(first.shown(R.id.image))
    }

    /** Job 32: edit (at least 5 characters) and delete with confirmation, from the options of my own post. */
    @Test
    fun editAndDeleteMyPost() {
        enterCongress("ana.sousa@example.pt")
        val mine = feed(true)
        rows(mine)[0].findViewById<View>(R.id.options).performClick()
        option(0)
        val edit = top<EditPost>()
        assertEquals("À espera de aprovação.", edit.requireView().text(R.id.comment_text))
        // Four characters, one short of the minimum of five: the dialog shows and nothing is sent.
        edit.type("abcd")
        edit.tap(R.id.add_post)
        assertEquals(s(R.string.minimum_caracthers), dialogMessage())
        edit.type("Texto editado")
        edit.tap(R.id.add_post)
        // The feed is on top again; rows are re-read until the edit shows.
        idleUntil { rows(top<SocialFeed>())[0].text(R.id.text) == "Texto editado" }
        assertEquals(s(R.string.success_post_edit), ShadowToast.getTextOfLatestToast())
        // Post 3 is the one edited.
        assertEquals("Texto editado", congressPosts().single { it["post_id"].asInt == 3 }["text"].asString)

        // Left before the answer: the edit is saved and my feed stays.
        rows(mine)[0].findViewById<View>(R.id.options).performClick()
        option(0)
        top<EditPost>().run { type("Editado outra vez"); tap(R.id.add_post) }
        // Back is pressed while the edit request is still running.
        event.onBackPressed()
        idleUntil { congressPosts().any { it["text"].asString == "Editado outra vez" } }
        shadowOf(getMainLooper()).idle()
        // The very same instance, so leaving the edit screen neither replaced nor rebuilt one's
        // own feed.
        assertTrue(event.supportFragmentManager.findFragmentById(R.id.main_container) === mine)

        // Row 1 is post 2; after confirming, only posts 1 and 3 remain on the server.
        rows(mine)[1].findViewById<View>(R.id.options).performClick()
        option(1)
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(s(R.string.delete_post), shadowOf(confirm).message.toString())
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { rows(mine).size == 1 }
        assertEquals(listOf(1, 3), congressPosts().map { it["post_id"].asInt })
    }

    /** Logged out: no add-post button, liking and commenting ask for a login; an empty wall says so. */
    @Test
    fun loggedOutAndEmptyWall() {
        enterCongress()
        val wall = feed(false)
        // Without a login the add-post button is hidden.
        assertFalse(wall.requireView().shown(R.id.add_post))
        rows(wall)[1].findViewById<View>(R.id.like_post).performClick()
        // Liking while logged out shows login_needed, and post 1 keeps its single like.
        assertEquals(s(R.string.login_needed), dialogMessage())
        rows(wall)[1].findViewById<View>(R.id.comment_post).performClick()
        assertEquals(s(R.string.login_needed), dialogMessage())
        shadowOf(getMainLooper()).idle()
        assertEquals(1, server.state.postLikes.count { it["post_id"].asInt == 1 })

        // With the server's posts emptied, the wall opened again loads nothing.
        server.state.posts.clear()
        event.onBackPressed()
        val empty = feed(false)
        // The status message shows only once the empty answer has arrived.
        idleUntil { empty.requireView().shown(R.id.status_message) }
        assertEquals(s(R.string.no_publishes_yet), empty.requireView().text(R.id.status_message))
    }

    /** A new post keeps to 300 characters and needs 5; a short one is not sent. */
    @Test
    fun newPostLength() {
        enterCongress("ana.sousa@example.pt")
        feed(false).tap(R.id.add_post)
        val post = top<NewPost>()
        // 305 characters are cut to 300 by the field, and the counter shows the length against the
        // limit.
        post.type("x".repeat(305))
        assertEquals(300, post.requireView().text(R.id.comment_text).length)
        assertEquals("300/300", post.requireView().text(R.id.character_count))
        post.type("abcd")
        post.tap(R.id.add_post)
        assertEquals(s(R.string.minimum_caracthers), dialogMessage())
        // Sleeping, then idling, gives a request time to land before counting; the count of 3
        // shows no post was added.
        Thread.sleep(200); shadowOf(getMainLooper()).idle()
        assertEquals(3, congressPosts().size)
    }
}
