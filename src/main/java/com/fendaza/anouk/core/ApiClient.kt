package com.fendaza.anouk.core

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Lenient shared decoder, so unknown fields or enum values don't fail parsing.
 */
val anoukJson = Json {
    ignoreUnknownKeys = true   // tolère les champs inconnus
    explicitNulls = false      // n'émet pas les nullables à null
    coerceInputValues = true   // valeur invalide (ex. enum inconnue) -> valeur par défaut
}

/** Intercepteur du mode démo (null = réseau réel). */
@Volatile
var demoInterceptor: Interceptor? = null

/**
 * Client for the Anouk server: JSON requests through [get] / [send] /
 * [request] under `/api/mobile/v1`, plus email/password auth.
 *
 * The base URL comes from the [AppEnvironment] it was built with, and the
 * cookie session is kept in [cookies].
 */
class ApiClient(val environment: AppEnvironment, private val cookies: CookieStore) {

    /**
     * Built once on first use, so the demo interceptor is read only at that moment.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .cookieJar(cookies)
            .apply { demoInterceptor?.let { addInterceptor(it) } }
            .callTimeout(20, TimeUnit.SECONDS)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    // MARK: - Authenticated JSON requests

    /** GET <base>/api/mobile/v1<path> and decode the JSON body. */
    suspend inline fun <reified T : Any> get(path: String): T = request(
        method = "GET", path = path, json = null,
        deserializer = serializer()
    )

    /** Call with no body. */
    suspend inline fun <reified T : Any> send(method: String, path: String): T = request(
        method = method, path = path, json = null,
        deserializer = serializer()
    )

    /** Call a mutation with a JSON body. */
    suspend inline fun <reified T : Any, reified B : Any> send(
        method: String, path: String, body: B
    ): T {
        val encoded = anoukJson.encodeToString(
            serializer<B>(), body
        )
        return request(
            method = method, path = path, json = encoded,
            deserializer = serializer()
        )
    }

    // MARK: - Plumbing

    suspend fun <T> request(
        method: String,
        path: String,
        json: String?,
        deserializer: KSerializer<T>
    ): T {
        val (data, code) = perform(method, "/api/mobile/v1$path", json)
        // 401 is checked before the generic non-2xx branch, so an expired session never reaches
        // ServerError decoding.
        if (code == 401) throw ApiError.Unauthorized
        if (code !in 200..299) {
            // A non-JSON error page, or JSON without an `error` field, fails to decode here and is
            // reported as Offline.
            val err = runCatching { anoukJson.decodeFromString(ServerError.serializer(), data) }.getOrNull()
            throw when {
                err == null -> ApiError.Offline
                err.code == "no_cabinet" -> ApiError.NoCabinet
                else -> ApiError.Server(err.error)
            }
        }
        return try {
            anoukJson.decodeFromString(deserializer, data)
        } catch (e: Exception) {
            // A 2xx body that does not match T, including an empty body, also surfaces as Offline.
            throw ApiError.Offline
        }
    }

    // MARK: - Auth

    /**
     * Email + password sign-in. The session cookie from the response is kept
     * by the [cookies] jar.
     */
    suspend fun signIn(email: String, password: String) {
        val payload = anoukJson.encodeToString(
            serializer<Credentials>(),
            Credentials(email.trim().lowercase(), password)
        )
        val (data, code) = perform("POST", "/api/auth/sign-in/email", payload)
        if (code in 200..299) return
        val err = runCatching { anoukJson.decodeFromString(AuthError.serializer(), data) }.getOrNull()
        // A 401 counts as bad credentials even when its body cannot be decoded.
        val isBadCredentials = code == 401 || err?.code == "INVALID_EMAIL_OR_PASSWORD"
        throw if (isBadCredentials) ApiError.Server("Email ou mot de passe incorrect.")
        else if (code >= 500) ApiError.Offline
        else ApiError.Server("Connexion refusée. Réessaie.")
    }

    /**
     * Create an email/password account; server errors are mapped to
     * user-facing messages.
     */
    suspend fun signUp(name: String, email: String, password: String) {
        val payload = anoukJson.encodeToString(
            serializer<NewAccount>(),
            NewAccount(name.trim(), email.trim().lowercase(), password)
        )
        val (data, code) = perform("POST", "/api/auth/sign-up/email", payload)
        if (code in 200..299) return
        // 5xx is mapped before reading the body, so server failures never show a validation
        // message.
        if (code >= 500) throw ApiError.Offline
        val err = runCatching { anoukJson.decodeFromString(AuthError.serializer(), data) }.getOrNull()
        // An unparsed body gives " ", which matches nothing and falls to the generic message. For
        // example, code "USER_ALREADY_EXISTS" gives "user_already_exists " and the
        // existing-account message.
        val joined = ((err?.code ?: "") + " " + (err?.message ?: "")).lowercase()
        throw when {
            // Order matters. The "already"/"exists" check runs before the "password"/"email"
            // checks, so a duplicate-account message that mentions email is still reported as a
            // duplicate.
            joined.contains("already") || joined.contains("exists") ->
                ApiError.Server("Un compte existe déjà avec cet email.")
            joined.contains("password") ->
                ApiError.Server("Mot de passe trop court (8 caractères minimum).")
            joined.contains("email") ->
                ApiError.Server("Adresse email invalide.")
            else -> ApiError.Server("Création du compte refusée. Réessaie.")
        }
    }

    /** Ask the server to email a reset link redirecting to <base>/auth/reset-password. Only 5xx fails. */
    suspend fun requestPasswordReset(email: String) {
        val trimmed = email.trim().lowercase()
        val redirect = "${environment.baseUrl}/auth/reset-password"
        val payload = anoukJson.encodeToString(
            serializer<ResetRequest>(),
            ResetRequest(email = trimmed, redirectTo = redirect)
        )
        val (_, code) = perform("POST", "/api/auth/request-password-reset", payload)
        if (code >= 500) throw ApiError.Offline
    }

    /** Best-effort server-side sign-out, then always clear this host's session in the cookie store. */
    suspend fun signOut() {
        // Any failure, including Offline, is swallowed so that the local session is always
        // cleared.
        runCatching { perform("POST", "/api/auth/sign-out", "{}") }
        cookies.clear(environment.host)
    }

    /** True when a demo interceptor is active or the cookie jar holds cookies for this host. */
    val hasCookies: Boolean get() = demoInterceptor != null || cookies.has(environment.host)

    /** Drop the session cookies without the server round-trip. */
    fun forgetSession() {
        cookies.clear(environment.host)
    }

    private suspend fun perform(
        method: String, path: String, json: String?
    ): Pair<String, Int> = withContext(Dispatchers.IO) {
        // A malformed base URL is reported as Offline rather than crashing.
        val url = "${environment.baseUrl}$path".toHttpUrlOrNull() ?: throw ApiError.Offline
        val body = when {
            json != null -> json.toRequestBody("application/json".toMediaType())
            // OkHttp rejects POST, PATCH and PUT with a null body, so these get an empty body with
            // no content type. Other methods without JSON send no body.
            method == "POST" || method == "PATCH" || method == "PUT" ->
                ByteArray(0).toRequestBody(null)
            else -> null
        }
        val builder = Request.Builder()
            .url(url)
            .method(method, body)
            .header("Accept", "application/json")
        // `header` replaces same-name values, so an analytics header named Accept would override
        // the one set above.
        Analytics.headers().forEach { (k, v) -> builder.header(k, v) }
        try {
            http.newCall(builder.build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                text to resp.code
            }
        } catch (e: IOException) {
            // Connectivity / timeout failures surface as offline.
            throw ApiError.Offline
        }
    }

    @Serializable private data class Credentials(val email: String, val password: String)
    @Serializable private data class NewAccount(
        val name: String, val email: String, val password: String
    )
    @Serializable private data class ResetRequest(val email: String, val redirectTo: String)
    /**
     * Both fields default to null, so auth error bodies with either one missing still decode.
     */
    @Serializable private data class AuthError(val code: String? = null, val message: String? = null)
    @Serializable private data class ServerError(val error: String, val code: String? = null)
}
