/*
 * Drives ApiClient against the AnoukStub server, reset and started before each test, and checks
 * two things: that the session cookie is kept in the "cookies" preferences and dropped on
 * sign-out, and how each kind of failure reaches the caller, either as an error carrying the
 * server's French message or as an ApiError value.
 */
package com.fendaza.anouk.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fendaza.anouk.stub.AnoukStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ApiClient against the server stand-in: the session cookie and how each answer is mapped. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("cookies", Context.MODE_PRIVATE)
    private val api = ApiClient(AppEnvironment.Production, CookieStore(prefs))

    @Before fun server() {
        AnoukStub.reset()
        AnoukStub.start()
    }

    /**
     * Runs block to the end and returns what it threw; if nothing is thrown, the test fails with
     * "no error", raised outside runCatching so that it is not caught itself.
     */
    private fun failure(block: suspend () -> Unit): Throwable =
        runCatching { runBlocking { block() } }.exceptionOrNull() ?: throw AssertionError("no error")

    @Test fun signUpErrorsBecomeTheirMessages() {
        runBlocking { api.signUp("Ana", "ana@cabinet.fr", "secret123") }
        assertEquals("Un compte existe déjà avec cet email.", failure { api.signUp("Ana", "ANA@cabinet.fr ", "secret123") }.message)
        assertEquals("Mot de passe trop court (8 caractères minimum).", failure { api.signUp("Bo", "bo@cabinet.fr", "short") }.message)
        assertEquals("Adresse email invalide.", failure { api.signUp("Bo", "bo-cabinet.fr", "secret123") }.message)
    }

    @Test fun signInKeepsTheSessionUntilSignOut() {
        runBlocking { api.signUp("Ana", "ana@cabinet.fr", "secret123"); api.signOut() }
        assertFalse(api.hasCookies)
        // With no cookie the server refuses /me, which maps to ApiError.Unauthorized.
        assertEquals(ApiError.Unauthorized, failure { api.request("GET", "/me", null, Me.serializer()) })
        assertEquals("Email ou mot de passe incorrect.", failure { api.signIn("ana@cabinet.fr", "wrong-one") }.message)
        runBlocking { api.signIn(" Ana@Cabinet.fr", "secret123") }
        // A new store on the same preferences, as at the next launch, still holds the session.
        assertTrue(ApiClient(AppEnvironment.Production, CookieStore(prefs)).hasCookies)
        // Cookies are kept per environment: a Test client on the same preferences finds none.
        assertFalse(ApiClient(AppEnvironment.Test, CookieStore(prefs)).hasCookies)
        // Signed in but with no cabinet yet, /me maps to ApiError.NoCabinet instead of returning a
        // Me.
        assertEquals(ApiError.NoCabinet, failure { api.request("GET", "/me", null, Me.serializer()) })
    }

    @Test fun serverRefusalsAndBadAnswersAreMapped() {
        runBlocking { api.signUp("Ana", "ana@cabinet.fr", "secret123") }
        // With a cabinet, /me succeeds, so the next request can fail only on decoding.
        runBlocking { api.request("POST", "/cabinet", """{"name":"Cabinet","vatRegime":"franchise"}""", MessageOnly.serializer()) }
        // A 2xx body that is not the expected shape reads as Offline.
        assertEquals(ApiError.Offline, failure { api.request("GET", "/me", null, CardsResponse.serializer()) })
        // A refusal that carries a message maps to ApiError.Server holding the server's text.
        assertEquals(ApiError.Server("Carte introuvable."), failure { api.request("GET", "/cards/00000000-0000-0000-0000-000000000000", null, CardDetail.serializer()) })
        // With the server stopped the connection fails, and that maps to Offline.
        AnoukStub.stop()
        assertEquals(ApiError.Offline, failure { api.request("GET", "/me", null, Me.serializer()) })
        // The reset request only fails when the server can't answer.
        assertEquals(ApiError.Offline, failure { api.requestPasswordReset("ana@cabinet.fr") })
    }
}
