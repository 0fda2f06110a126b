package pt.aldalor.backend.services

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import pt.aldalor.backend.database.DatabaseHelper
import pt.aldalor.backoffice.BackOfficeServer

/**
 * Runs BackOffice against the back office replacement on a free port of this machine, with a
 * fresh database and preferences.
 */
abstract class BackOfficeTestBase {
    lateinit var server: BackOfficeServer
    lateinit var preferences: SharedPreferences
    lateinit var database: DatabaseHelper
    lateinit var backOffice: BackOffice

    @Before
    fun startServer() {
        server = BackOfficeServer.start(0)
        System.setProperty("backoffice.url", server.url)
        val context: Context = RuntimeEnvironment.getApplication()
        preferences = context.getSharedPreferences("test", Context.MODE_PRIVATE)
        database = DatabaseHelper(context)
        backOffice = BackOffice(context, preferences, database)
    }

    @After
    fun stopServer() {
        server.stop()
        database.close()
    }

    /** Makes the current issuer one of the seed's events. */
    fun enter(issuer: String, kid: String) {
        backOffice.currentIssuer = issuer
        backOffice.currentKID = kid
    }
}

/**
 * Makes one BackOffice call with a listener and idles the main looper until the listener got its
 * answer (10 s at most); returns that answer. Calls without a listener run in order on BackOffice's
 * one thread, so the answer of a later call also means they are done.
 */
fun awaitAnswer(call: (Listener<Any>) -> Unit): Any? {
    var answered = false
    var answer: Any? = null
    call(object : Listener<Any> {
        override fun onResponse(response: Any?) {
            check(!answered) { "A second answer: $response" }
            answered = true
            answer = response
        }
    })
    idleUntil { answered }
    return answer
}

/** Idles the main looper until the condition holds, 10 s at most. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "No answer within 10 s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
