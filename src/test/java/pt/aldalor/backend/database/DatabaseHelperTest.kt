package pt.aldalor.backend.database

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import java.io.File

/** The local database on Robolectric's SQLite, filled through the savers from back office JSON. */
@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {

    private val db = DatabaseHelper(RuntimeEnvironment.getApplication())

    private inline fun <reified T> json(text: String): T = Gson().fromJson(text, object : TypeToken<T>() {}.type)

    private fun ids(items: List<Item>) = items.map { it.id }

    @After
    fun close() = db.close()

    /** A theme's list holds the issuer's rows of that category in the asked order; a re-sync replaces them. */
    @Test
    fun infosAreFilteredByIssuerAndCategoryInOrder() {
        db.saveInfos("A", "News", json("""[{"id":1,"orderValue":2,"createdOn":"2020-01-02T00:00:00.000Z"},
            {"id":2,"orderValue":1,"createdOn":"2020-01-03T00:00:00.000Z","tags":[{"key":"SC"}],
             "options":[{"name":"Subtitle","value":"Sub"}]},
            {"id":3,"orderValue":3,"createdOn":"2020-01-01T00:00:00.000Z"}]"""))
        db.saveInfos("A", "Other", json("""[{"id":4}]"""))
        db.saveInfos("B", "News", json("""[{"id":5,"orderValue":4,"tags":[{"key":"SC"}]}]"""))

        val news = db.getInfoItemsFiltered("A", "category", "News", -1, "orderValue", true)
        assertEquals(listOf(2, 1, 3), ids(news))
        assertEquals("Sub", news[0].optionsStored!!.single { it.name == "Subtitle" }.value)
        assertEquals(listOf(2, 1), ids(db.getInfoItemsFiltered("A", "category", "News", 2, "createdOn", false)))
        assertEquals(listOf(2, 1, 3, 5), ids(db.getInfoItemsFiltered("category", "News", -1, "orderValue", true)))
        assertEquals(listOf(2, 5), ids(db.getInfoItemsFilteredAndTagged("category", "News", -1, "orderValue", true, "SC")))

        db.saveInfos("A", "News", json("""[{"id":3}]"""))
        assertEquals(listOf(3), ids(db.getInfoItemsFiltered("A", "category", "News", -1, "orderValue", true)))
    }

    /** Highlights are the last saved set, news newest first then sessions; a theme re-sync keeps the flag. */
    @Test
    fun highlightsAreTheLastSavedSet() {
        val infos = json<List<InfoItem>>("""[{"id":1,"createdOn":"2020-01-01T00:00:00.000Z"},
            {"id":2,"createdOn":"2020-02-01T00:00:00.000Z"}]""")
        db.saveHighlights("A", infos + json<List<CalendarItem>>("""[{"id":9,"beginTimeInMillis":5}]"""))
        db.saveInfos("A", "News", json("""[{"id":1,"createdOn":"2020-01-01T00:00:00.000Z"},{"id":3}]"""))
        val highlights = db.getHighlights(-1)
        assertEquals(listOf(2, 1, 9), ids(highlights))
        assertTrue(highlights[2] is CalendarItem)

        db.saveHighlights("B", json<List<InfoItem>>("""[{"id":3},{"id":4}]"""))
        assertEquals(listOf(3), ids(db.getHighlights(1)))
    }

    /** The programme of an issuer in time order; a room's sessions of one "dd/MM/yyyy" day. */
    @Test
    fun currentCalendarEventsOfAnIssuerAndOfADayAndPlace() {
        db.saveCalendarItems("A", json("""[{"id":1,"startDate":"16/04/2019","beginTimeInMillis":3000,"location":"AUDITORIO"},
            {"id":2,"startDate":"15/04/2019","beginTimeInMillis":2000,"location":"AUDITORIO"},
            {"id":3,"startDate":"16/04/2019","beginTimeInMillis":1000,"category":"AUDITORIO"},
            {"id":4,"startDate":"16/04/2019","beginTimeInMillis":500,"location":"SALAA"}]"""))
        db.saveCalendarItems("B", json("""[{"id":5,"startDate":"16/04/2019","beginTimeInMillis":100,"location":"AUDITORIO"}]"""))

        assertEquals(listOf(4, 3, 2, 1), ids(db.getCurrentCalendarEvents("A", -1, true)))
        assertEquals(listOf(1, 2), ids(db.getCurrentCalendarEvents("A", 2, false)))
        assertEquals(listOf(3, 1), ids(db.getCurrentCalendarEvents("A", "AUDITORIO", "16/04/2019")))

        // A re-sync keeps the device calendar event a session was added to.
        db.calendarDao.update(db.calendarDao.queryForId(1).apply { calendarEventId = 42 })
        db.saveCalendarItems("A", json("""[{"id":1,"startDate":"16/04/2019"}]"""))
        assertEquals(42, db.calendarDao.queryForId(1).calendarEventId)
    }

    /** Only publicity of the asked type whose window holds now. */
    @Test
    fun activePublicityOfAType() {
        db.savePublicity("A", json("""[{"id":1,"type":0,"startDate":"2000-01-01T00:00:00.000Z","endDate":"2999-01-01T00:00:00.000Z"},
            {"id":2,"type":0,"endDate":"2001-01-01T00:00:00.000Z"},{"id":3,"type":1},
            {"id":4,"type":0,"startDate":"2999-01-01T00:00:00.000Z"},{"id":5,"type":0}]"""))
        assertEquals(listOf(1, 5), db.queryForActivePublicityWithType(0, -1).map { it.id })
        assertEquals(listOf(3), db.queryForActivePublicityWithType(1, -1).map { it.id })
    }

    /** The first image is the first one the server listed for that very item, info or session. */
    @Test
    fun firstImageOfAnItem() {
        db.saveInfos("A", "News", json("""[{"id":7,"images":[{"sourceLink":"http://h/a.png"},{"url":"http://h/b.jpg"}]},{"id":8}]"""))
        db.saveCalendarItems("A", json("""[{"id":7,"images":[{"url":"http://h/c.jpg"}]}]"""))

        val image = db.lookupFirstImageFor(db.infoDao.queryForId(7))
        assertEquals("http://h/a.png", image.url)
        assertEquals("png", image.extension)
        assertEquals("http://h/c.jpg", db.lookupFirstImageFor(db.calendarDao.queryForId(7)).sourceLink)
        assertNull(db.lookupFirstImageFor(db.infoDao.queryForId(8)))
    }

    /** Images of items gone after a sync are removed with their files; a kept item keeps its file. */
    @Test
    fun clearUnusedImagesLeavesTheImagesOfExistingItems() {
        db.saveInfos("A", "News", json("""[{"id":1,"images":[{"sourceLink":"http://h/1.png"}]},
            {"id":2,"images":[{"sourceLink":"http://h/2.png"}]}]"""))
        val files = db.imageDao.queryForAll().map { image ->
            File.createTempFile("img", ".png").also { image.path = it.path; db.update(image) }
        }
        db.saveInfos("A", "News", json("""[{"id":2,"images":[{"sourceLink":"http://h/2.png"}]}]"""))
        db.clearUnusedImages()

        assertEquals(listOf(files[1].path), db.imageDao.queryForAll().map { it.path })
        assertFalse(files[0].exists())
        assertTrue(files[1].exists())
    }

    /** A like belongs to one user and one kind of item (info or session). */
    @Test
    fun userLikesTheItemsOfHisLists() {
        val info = InfoItem().apply { id = 1 }
        val session = CalendarItem().apply { id = 1 }
        db.saveUserLikes(5, false, listOf(1))
        assertTrue(db.userLikesItem(info, 5))
        assertFalse(db.userLikesItem(info, 6))
        assertFalse(db.userLikesItem(session, 5))
        assertFalse(db.userLikesItem(InfoItem().apply { id = 2 }, 5))

        db.saveUserLikes(5, true, listOf(1))
        assertTrue(db.userLikesItem(session, 5))
    }
}
