/*
 * Checks Session's transitions against the AnoukStub server: restoring at launch, sign-up into
 * NeedsCabinet, an expired or unreachable session, switching environment and deleting the account.
 * launch() builds a new Session on the same "anouk" and "cookies" preferences, as at an app start,
 * so a second Session sees only what an earlier one stored. The server is reset and started before
 * each test.
 */
package com.fendaza.anouk.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fendaza.anouk.stub.AnoukStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Session's transitions, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences("anouk", Context.MODE_PRIVATE)
    /**
     * Each call makes a fresh Session and CookieStore; only the preferences carry state between
     * them.
     */
    private fun launch() = Session(prefs, CookieStore(context.getSharedPreferences("cookies", Context.MODE_PRIVATE)))

    @Before fun server() {
        AnoukStub.reset()
        AnoukStub.start()
    }

    @Test fun restoreFollowsTheStoredSession() = runBlocking {
        val session = launch()
        session.restore()
        assertEquals(SessionState.SignedOut, session.state)
        // The name is trimmed, and sign-up without a cabinet stays in NeedsCabinet until
        // createCabinet.
        session.signUp("  Ana Lopez ", "ana@cabinet.fr", "secret123")
        assertEquals(SessionState.NeedsCabinet, session.state)
        assertEquals("Ana Lopez", session.pendingName)
        session.createCabinet("Cabinet des Prés", "franchise")
        assertEquals("Cabinet des Prés", session.me?.cabinet?.name)
        AnoukStub.stop()
        // Stored cookies but no server give Unreachable rather than SignedOut, so the session is
        // kept.
        launch().also { it.restore() }.let { assertEquals(SessionState.Unreachable, it.state) }
        // The server is restarted without a reset, so it still knows the session.
        AnoukStub.start()
        launch().also { it.restore() }.let { assertTrue(it.state is SessionState.SignedIn) }
    }

    @Test fun anExpiredSessionSignsOut() = runBlocking {
        val session = launch()
        session.signUp("Ana", "ana@cabinet.fr", "secret123")
        // Resetting the server makes the stored cookie unknown to it.
        AnoukStub.reset()
        // refreshMe alone leaves the state as it was; the fresh launch's restore just below signs
        // out.
        session.refreshMe()
        assertEquals(SessionState.NeedsCabinet, session.state)
        launch().also { it.restore() }.let { assertEquals(SessionState.SignedOut, it.state) }
        // handle keeps the state on Offline and signs out on Unauthorized.
        session.handle(ApiError.Offline)
        assertEquals(SessionState.NeedsCabinet, session.state)
        session.handle(ApiError.Unauthorized)
        assertEquals(SessionState.SignedOut, session.state)
    }

    @Test fun switchingEnvironmentSignsOutAndIsStored() = runBlocking {
        val session = launch()
        session.signUp("Ana", "ana@cabinet.fr", "secret123")
        // Switching signs out at once and stores the choice, which the next launch reads.
        session.switchEnvironment(AppEnvironment.Test)
        assertEquals(SessionState.SignedOut, session.state)
        assertEquals(AppEnvironment.Test, launch().environment)
        // The Production session was ended: signing in there again is needed.
        session.switchEnvironment(AppEnvironment.Production)
        session.restore()
        assertEquals(SessionState.SignedOut, session.state)
    }

    @Test fun deletingTheAccountChecksThePassword() = runBlocking {
        val session = launch()
        session.signUp("Ana", "ana@cabinet.fr", "secret123")
        // A wrong password throws with the server's message and leaves the session as it was.
        val refused = runCatching { session.deleteAccount("wrong-one") }.exceptionOrNull()
        assertEquals("Mot de passe incorrect.", refused?.message)
        assertEquals(SessionState.NeedsCabinet, session.state)
        session.deleteAccount("secret123")
        assertEquals(SessionState.SignedOut, session.state)
        // Once the account is deleted, its own credentials get the generic sign-in refusal.
        assertEquals("Email ou mot de passe incorrect.", runCatching { session.signIn("ana@cabinet.fr", "secret123") }.exceptionOrNull()?.message)
    }

    @Test fun environmentChoiceAndUnlockAreStored() {
        assertEquals(AppEnvironment.Production, AppEnvironment.stored(prefs))
        // An unknown stored name under the "environment" key falls back to Production.
        prefs.edit().putString("environment", "staging").commit()
        assertEquals(AppEnvironment.Production, AppEnvironment.stored(prefs))
        AppEnvironment.Test.store(prefs)
        assertEquals(AppEnvironment.Test, AppEnvironment.stored(prefs))
        // Switching stays locked until unlockSwitching is called on these preferences.
        assertEquals(false, AppEnvironment.switchingUnlocked(prefs))
        AppEnvironment.unlockSwitching(prefs)
        assertEquals(true, AppEnvironment.switchingUnlocked(prefs))
    }
}
