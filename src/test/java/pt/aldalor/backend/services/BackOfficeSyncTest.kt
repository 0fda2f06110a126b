/*
 * Drives BackOffice against the in-memory back office from BackOfficeTestBase, each call through
 * awaitAnswer, which hands back whatever the listener got: null where the data was saved, a status
 * text or "error" on failure, or parsed objects. The tests then read what the sync left in
 * DatabaseHelper and SharedPreferences. Data calls need enter first, because the server answers
 * them only for a token of a known issuer and key.
 */
package pt.aldalor.backend.services

import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.aldalor.backend.database.tables.ChildEvent

@RunWith(RobolectricTestRunner::class)
class BackOfficeSyncTest : BackOfficeTestBase() {

    @Test
    fun tokenComesWithTheUpdatePriorityAndIsKeptPerIssuer() {
        // The server answers a token request with the highest priority among the releases newer
        // than the version the app sends, so this release makes updatePriority 2.
        server.state.releases.add(JsonObject().apply { addProperty("version", 1000); addProperty("priority", 2) })

        assertEquals(2, awaitAnswer { backOffice.getToken(it) })
        // The stored token date lies ahead of now, so it is an expiry and not the time of the
        // request.
        assertTrue(preferences.getLong("MY_TOKEN_DATE", 0) > System.currentTimeMillis())
        // A kept token is not asked for again
        assertNull(awaitAnswer { backOffice.getToken(it) })

        // A child issuer's token is kept under its own key; the server's token map must hold the
        // stored value, which shows it is the token that was issued.
        assertEquals(2, awaitAnswer { backOffice.getToken("kid-congress-2019", "congress-2019", it) })
        assertTrue(server.state.tokens.containsKey(preferences.getString("MY_TOKEN_congress-2019", null)!!))
    }

    @Test
    fun eventSyncStoresPublicitySubcategoriesInfosCalendarAndParams() {
        // The six calls run in order, and each answers null once its data is stored.
        enter("congress-2019", "kid-congress-2019")
        assertNull(awaitAnswer { backOffice.getPublicity(it, 0, 100) })
        assertNull(awaitAnswer { backOffice.getSubcategories(it, "Quiz", 0, 100) })
        assertNull(awaitAnswer { backOffice.getInfosChild(it, "Quiz", 0, 100) })
        assertNull(awaitAnswer { backOffice.getInfos(it, "Oradores", 0, 100) })
        assertNull(awaitAnswer { backOffice.getCalendar(it, 0, 100) })
        assertNull(awaitAnswer { backOffice.getParamsItem(it) })

        val interstitial = database.queryForActivePublicityWithType(0, -1).single()
        assertEquals(3, interstitial.isAutoCloseTime)
        assertEquals(1, database.queryForActivePublicityWithType(1, -1).size)

        val quiz = database.getInfoItemsFiltered("congress-2019", "category", "Quiz", -1, "orderValue", true)
        // The subcategory titles come in the items' orderValue order.
        assertEquals(listOf("SMILES", "TEXT", "SINGLECHOICE", "MULTIPLECHOICE"), quiz.map { it.subCategoryItem!!.title })
        assertEquals("Qual a sessão preferida?", quiz[2].optionsStored!!.first { it.name == "Question" }.value)
        val speaker = database.getInfoItemsFiltered("congress-2019", "category", "Oradores", -1, "orderValue", true)[0]
        assertEquals(server.url + "files/person-1.png", database.lookupFirstImageFor(speaker).sourceLink)

        assertEquals(7, database.getCurrentCalendarEvents("congress-2019", -1, true).size)
        val opening = database.getCurrentCalendarEvents("congress-2019", "AUDITORIO", "15/04/2019")
        // The server derives startHour from each session's local begin time in the seed's time
        // zone.
        assertEquals(listOf("09:00", "09:30"), opening.map { it.startHour })
        // CalendarUpdates is expected to match the seven sessions counted above.
        assertEquals(7, preferences.getInt("CalendarUpdates", 0))

        assertEquals("true", preferences.getString("PARAMS_ENABLEFEED_congress-2019", null))
        assertEquals(server.url + "files/live.html", preferences.getString("PARAMS_LIVELINK_congress-2019", null))
        assertEquals("#congressoanual", preferences.getString("TwitterHashtag", null))

        // A theme synced again loses what the server no longer has
        server.state.issuers[1].getAsJsonArray("infos").removeAll { it.asJsonObject["id"].asInt == 222 }
        // The re-sync of Oradores replaces the theme's rows, so the removed 222 goes and only 221
        // stays.
        assertNull(awaitAnswer { backOffice.getInfos(it, "Oradores", 0, 100) })
        assertEquals(listOf(221), database.getInfoItemsFiltered("congress-2019", "category", "Oradores", -1, "orderValue", true).map { it.id })
    }

    @Test
    fun mainIssuerListsItsEventsAndAnEventItsBackgrounds() {
        // Without enter the test runs as the main issuer; its events are the issuers that name it
        // as parent.
        @Suppress("UNCHECKED_CAST")
        val events = awaitAnswer { backOffice.getChildEvents(it) } as List<ChildEvent>
        assertEquals(listOf("congress-2019", "course-2019"), events.map { it.auth.iss })
        assertEquals("kid-course-2019", events[1].auth.kid)

        enter(events[0].auth.iss, events[0].auth.kid)
        // The server sorts backgrounds by the distance between their size and the asked 1080 x
        // 1920, nearest first.
        val backgrounds = awaitAnswer { backOffice.getChildBackground(1080, 1920, it) } as ArrayList<*>
        assertEquals(server.url + "files/bg-congress-landscape.png", (backgrounds[0] as APIInterface.Background).backgroundImage!!.imageUrl)
    }

    @Test
    fun errorsReachTheListener() {
        // A key the server does not know
        enter("congress-2019", "kid-unknown")
        // The server refuses a token for a key it does not know, and the 401 reaches the listener
        // as text.
        assertEquals("401", awaitAnswer { backOffice.getInfos(it, "Oradores", 0, 100) })

        // The server down
        System.setProperty("backoffice.url", "http://localhost:1/")
        enter("congress-2019", "kid-congress-2019")
        // Each call reports the failed connection in its own way, as the asserts below pin down.
        assertEquals("error", awaitAnswer { backOffice.getCalendar(it, 0, 100) })
        assertEquals(emptyList<ChildEvent>(), awaitAnswer { backOffice.getChildEvents(it) })
        assertNull(awaitAnswer { backOffice.getInfoReport(it, 221) })
        assertEquals("403", awaitAnswer { backOffice.getUserOrders(it) })
    }
}
