/*
 * Signs in as the seeded user and checks the session BackOffice keeps per issuer in preferences,
 * then likes and comments on a speaker and reads them back through the report, the comment list
 * and the like sync. login sends custom credentials; the user id and GUID it stores are what the
 * later calls that act for the user need.
 */
package pt.aldalor.backend.services

import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackOfficeUserTest : BackOfficeTestBase() {

    private fun login(password: String) = awaitAnswer {
        backOffice.loginUser(it, JsonObject().apply {
            addProperty("email", "ana.sousa@example.pt"); addProperty("password", password); addProperty("loginType", "custom")
        })
    }

    @Test
    fun loginFailsOnAWrongPasswordAndSucceedsOnTheRightOne() {
        enter("congress-2019", "kid-congress-2019")
        // A wrong password gives the server's 401 message as the answer, and no user id is stored.
        assertEquals("Invalid email or password", login("wrong"))
        assertFalse(preferences.contains("UserId_congress-2019"))

        val user = login("ana-2019") as APIInterface.User
        assertEquals("Ana Sousa", user.name)
        assertEquals(1, preferences.getInt("UserId_congress-2019", -1))
        assertEquals("Ana Sousa", preferences.getString("Username_congress-2019", null))
        assertEquals(server.state.users[0]["guid"].asString, preferences.getString("GUID_congress-2019", null))
    }

    @Test
    fun aLikeAndACommentComeBackInLaterFetches() {
        enter("congress-2019", "kid-congress-2019")
        assertNull(awaitAnswer { backOffice.getInfos(it, "Oradores", 0, 100) })
        val speaker = database.infoDao.queryForId(221)
        var outcome = ""
        // postItemLike answers through requestOk or requestAuthenticationError, not onResponse, so
        // the test waits on outcome with idleUntil instead of awaitAnswer.
        val likeListener = object : Listener<Any> {
            override fun requestOk() { outcome = "ok" }
            override fun requestAuthenticationError(errorMessage: String?, userAction: Boolean?) { outcome = "login" }
        }

        // Nobody signed in here yet: the like asks for a login
        backOffice.postItemLike(likeListener, 1, speaker)
        idleUntil { outcome != "" }
        assertEquals("login", outcome)

        login("ana-2019")
        outcome = ""
        backOffice.postItemLike(likeListener, 1, speaker)
        idleUntil { outcome != "" }
        assertEquals("ok", outcome)
        assertTrue(database.userLikesItem(speaker, 1))
        assertNull(awaitAnswer { backOffice.postInfoComment(it, 1, 221, "Muito interessante") })

        val report = awaitAnswer { backOffice.getInfoReport(it, 221) } as APIInterface.Report
        // The server keeps at most one like per user and item, so a count of 2 means the seed
        // already holds another user's like of 221.
        assertEquals(2, report.totalLikes)
        val comments = awaitAnswer { backOffice.getInfoComments(it, 221) } as List<*>
        val mine = comments.map { it as APIInterface.Comment }.first { it.user_id == 1 }
        assertEquals("Muito interessante", mine.text)
        // A new comment waits for approval, yet its author still gets it back in the list.
        assertFalse(mine.approved)

        // The likes come back into a fresh database
        database.saveUserLikes(1, false, emptyList())
        // getUserLikes takes no listener; awaiting the getToken call that follows on the same
        // thread shows that it has finished.
        backOffice.getUserLikes(1)
        awaitAnswer { backOffice.getToken(it) }
        assertTrue(database.userLikesItem(speaker, 1))
    }
}
