/*
 * Writes a ChildEvent with a nested Auth into an Android Parcel under Robolectric and reads it
 * back, so that a swap or loss of the issuer and key in the parcel code fails the test.
 */
package pt.aldalor.backend.database.tables

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChildEventTest {

    /** The chosen event reaches ChildEventLoadingScreen through a parcel: its issuer and key must not swap. */
    @Test
    fun eventKeepsItsAuthThroughAParcel() {
        val event = ChildEvent().apply {
            name = "Congress"; imageUrl = "http://localhost/i.png"; thumbnailUrl = "http://localhost/t.png"
            auth = Auth().apply { iss = "issuer-1"; kid = "key-1" }
        }
        val parcel = Parcel.obtain()
        parcel.writeParcelable(event, 0)
        // Rewinds to the start of the written data; without it the read would begin after the
        // event.
        parcel.setDataPosition(0)
        val back = parcel.readParcelable<ChildEvent>(ChildEvent::class.java.classLoader)!!
        assertEquals("Congress", back.name)
        assertEquals("http://localhost/t.png", back.thumbnailUrl)
        assertEquals("issuer-1", back.auth.iss)
        assertEquals("key-1", back.auth.kid)
    }
}
