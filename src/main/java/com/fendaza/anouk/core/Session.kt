package com.fendaza.anouk.core

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.Serializable

/**
 * The signed-in setup's truth, kept for the whole app: boots the session (`restore`), moves
 * between signed-out (the gateway), needs-a-cabinet (quick setup) and signed-in (the app),
 * and runs the transitions between them.
 *
 * Every call goes through the current [api], so switching environment rebuilds the client and
 * signs out (a session never crosses environments). It needs no Android context: the small
 * preference [prefs] is injected, the rest is the cookie store.
 */
class Session internal constructor(
    private val prefs: SharedPreferences,
    private val cookies: CookieStore,
) {
    /** Where the user stands — what decides whether the gateway, setup or app shows. */
    var state: SessionState by mutableStateOf(SessionState.Loading)
        private set

    /** The active environment. */
    var environment: AppEnvironment by mutableStateOf(AppEnvironment.stored(prefs))
        private set

    /** The API the session calls — rebuilt by [switchEnvironment]. */
    var api: ApiClient by mutableStateOf(ApiClient(environment, cookies))
        private set

    /** Hands a just-typed name to quick setup. */
    var pendingName: String? by mutableStateOf(null)
        private set

    /** Who is signed in, when they are. */
    val me: Me?
        get() = (state as? SessionState.SignedIn)?.me

    /** The small preference store, shared app-wide. */
    val preferences: SharedPreferences
        get() = prefs

    /** Moves to [next], identifying a signed-in user and resetting analytics on a real sign-out. */
    private fun set(next: SessionState) {
        val previous = state
        state = next
        if (next is SessionState.SignedIn) Analytics.identify(next.me)
        // Analytics resets only when leaving a signed-in, needs-cabinet or unreachable state, so a
        // boot with no stored session or a repeated sign-out does not reset it.
        if (next == SessionState.SignedOut &&
            previous != SessionState.SignedOut &&
            previous != SessionState.Loading
        ) {
            Analytics.reset(environment)
        }
    }

    /** Boot: with a stored session, fetch who it is; without one, signed out at once. */
    suspend fun restore() {
        // Without cookies there is no session to check, so no request is made.
        if (!api.hasCookies) {
            set(SessionState.SignedOut)
            return
        }
        set(SessionState.Loading)
        loadMe()
    }

    suspend fun signIn(email: String, password: String) {
        api.signIn(email, password)
        enter()
        // This is tracked only when entering succeeded.
        Analytics.track("User Signed In")
    }

    suspend fun signUp(name: String, email: String, password: String) {
        api.signUp(name, email, password)
        // The trimmed name is set before entering, so quick setup can read it.
        pendingName = name.trim()
        enter()
        Analytics.track("User Signed Up", mapOf("invited" to false))
    }

    /** Quick setup: create the user's own cabinet, then enter the app. */
    suspend fun createCabinet(name: String, vatRegime: String) {
        try {
            api.request(
                "POST",
                "/cabinet",
                anoukJson.encodeToString(CabinetInput.serializer(), CabinetInput(name, vatRegime)),
                Created.serializer(),
            )
        } catch (e: Exception) {
            // An unauthorised answer sends the user to the gateway, and the rethrow still lets the
            // caller show the error.
            handle(e)
            throw e
        }
        enter()
    }

    /** Needs a cabinet → quick setup; otherwise the app. */
    private suspend fun enter() {
        // Only a missing cabinet is handled here, so any other error reaches the caller of
        // sign-in, sign-up or cabinet creation.
        try {
            set(SessionState.SignedIn(api.request("GET", "/me", null, Me.serializer())))
        } catch (needed: ApiError.NoCabinet) {
            set(SessionState.NeedsCabinet)
        }
    }

    suspend fun signOut() {
        // Tracked before the session is dropped.
        Analytics.track("User Signed Out")
        api.signOut()
        set(SessionState.SignedOut)
    }

    /** Delete the account (re-auth by password), then sign out. */
    suspend fun deleteAccount(password: String) {
        try {
            api.request(
                "DELETE",
                "/account",
                anoukJson.encodeToString(PasswordInput.serializer(), PasswordInput(password)),
                DeletedResponse.serializer(),
            )
        } catch (e: Exception) {
            handle(e)
            throw e
        }
        // This runs only after the delete succeeded, because a failure rethrows first.
        api.forgetSession()
        set(SessionState.SignedOut)
    }

    /**
     * Switch to another environment: sign out, persist the choice, rebuild the client, return to
     * the gateway. A session is bound to one environment's cookies. Analytics restarts with the
     * new environment.
     */
    suspend fun switchEnvironment(next: AppEnvironment) {
        // Choosing the current environment is a no-op and keeps the session.
        if (next == environment) return
        // The old client signs out only when there is a session to end, and before the new client
        // replaces it.
        if (state != SessionState.SignedOut) api.signOut()
        next.store(prefs)
        // The environment changes before the sign-out below, so any analytics reset uses the new
        // environment.
        environment = next
        api = ApiClient(next, cookies)
        set(SessionState.SignedOut)
        Analytics.restart(next)
    }

    /** A call answered unauthorised: the session ended behind the app's back → the gateway. */
    fun handle(error: Throwable) {
        if (error == ApiError.Unauthorized) set(SessionState.SignedOut)
    }

    /** Refresh who is signed in; a failed fetch leaves the state as it is. */
    suspend fun refreshMe() {
        // Any failure is swallowed here, including unauthorised or no-cabinet, so the state never
        // changes on error.
        runCatching { api.request("GET", "/me", null, Me.serializer()) }
            .getOrNull()
            ?.let { set(SessionState.SignedIn(it)) }
    }

    private suspend fun loadMe() {
        try {
            set(SessionState.SignedIn(api.request("GET", "/me", null, Me.serializer())))
        } catch (gone: ApiError.Unauthorized) {
            set(SessionState.SignedOut)
        } catch (needed: ApiError.NoCabinet) {
            set(SessionState.NeedsCabinet)
        } catch (rejected: ApiError.Server) {
            // A server rejection on boot drops the stored session, while any other failure keeps
            // it as unreachable.
            api.signOut()
            set(SessionState.SignedOut)
        } catch (unreachable: Exception) {
            // A transient failure keeps the stored session instead of signing out.
            set(SessionState.Unreachable)
        }
    }

    @Serializable private data class CabinetInput(val name: String, val vatRegime: String)
    @Serializable private data class Created(val created: Boolean)
    @Serializable private data class PasswordInput(val password: String)
}
