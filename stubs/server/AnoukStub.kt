// Stand-in for the Anouk server, used by the app's tests and by the start command.
// It serves /api/auth/* and /api/mobile/v1/* over HTTPS on 127.0.0.1:443 for both hosts of
// AppEnvironment, each host with its own in-memory store, and computes every answer from what was
// stored. No mail is ever sent. Sign-in is a plain email + password stand-in with a session cookie,
// and the subscription is a stand-in that always answers the unpaid tier (see FREE_TIER_LIMIT).
package com.fendaza.anouk.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.conscrypt.Conscrypt

object AnoukStub {
    private const val PORT = 443
    private const val KEYSTORE_PASSWORD = "changeit"
    private const val APP_HOST = "app.cabinet-demo.example"

    /** One store per Host header: the production and test hosts are separate environments. */
    private val stores = ConcurrentHashMap<String, Store>()
    private var server: HttpsServer? = null
    private var pool: ExecutorService? = null

    /** Starts listening; does nothing if already running. */
    @Synchronized
    fun start() {
        if (server != null) return
        val executor = Executors.newCachedThreadPool()
        // Listens where the app's hosts lead (stubs/hosts maps both to this machine).
        val address = InetAddress.getByName(APP_HOST)
        server = HttpsServer.create(InetSocketAddress(address, PORT), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls())
            setExecutor(executor)
            createContext("/") { exchange -> exchange.use(::handle) }
            start()
        }
        pool = executor
    }

    /** Stops listening but keeps the stored data, so a test can make the server unreachable for a while. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    /** Forgets every account, cabinet and everything else, on both hosts. */
    fun reset() = stores.clear()

    // The JDK's own TLS breaks once Robolectric puts Conscrypt first among the providers, so the
    // server's TLS runs on Conscrypt itself.
    private fun tls(): SSLContext {
        val path = System.getProperty("anouk.stub.keystore") ?: "stubs/stub.p12"
        val password = KEYSTORE_PASSWORD.toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(path).inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        return SSLContext.getInstance("TLS", Conscrypt.newProvider()).apply { init(managers.keyManagers, null, null) }
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val request = Request(exchange)
            val store = stores.computeIfAbsent(request.host) { Store() }
            synchronized(store) {
                when {
                    request.path.startsWith("/api/auth/") -> Auth(store, request).handle()
                    request.path.startsWith("/api/mobile/v1/") -> Api(store, request).handle()
                    else -> refuse(404, "Introuvable.")
                }
            }
        } catch (refusal: Refusal) {
            Reply(refusal.status, refusal.body)
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, obj("error" to "Erreur interne du serveur de test."))
        }
        val bytes = reply.body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        reply.cookie?.let { exchange.responseHeaders.add("Set-Cookie", it) }
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

internal const val SESSION_COOKIE = "anouk_session"

internal class Reply(val status: Int, val body: JsonObject, val cookie: String? = null)

/** Thrown to answer with an error body; the handler turns it into the reply. */
internal class Refusal(val status: Int, val body: JsonObject) : Exception()

/** Refuses a mobile call with the `{error, code}` body whose text the app shows as is. */
internal fun refuse(status: Int, error: String, code: String? = null): Nothing =
    throw Refusal(status, obj("error" to error, "code" to code))

internal class Request(exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.path
    val host: String = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
    val sessionToken: String? = exchange.requestHeaders["Cookie"].orEmpty()
        .flatMap { it.split(';') }.map { it.trim() }
        .firstOrNull { it.startsWith("$SESSION_COOKIE=") }?.substringAfter('=')
    private val text = exchange.requestBody.readBytes().decodeToString()

    /** The JSON body; an empty body (POST /cards/{id}/sessions sends none) reads as `{}`. */
    val body: JsonObject by lazy {
        if (text.isBlank()) return@lazy JsonObject(emptyMap())
        runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrElse {
            if (path.startsWith("/api/auth/")) throw Refusal(400, obj("code" to "INVALID_REQUEST_BODY", "message" to "Invalid request body"))
            refuse(400, "Requête invalide.")
        }
    }
}

/** The four Better Auth paths the app calls, with Better Auth's `{code, message}` error bodies. */
private class Auth(private val store: Store, private val request: Request) {
    private val body get() = request.body

    fun handle(): Reply = when (request.method to request.path.removePrefix("/api/auth")) {
        "POST" to "/sign-up/email" -> signUp()
        "POST" to "/sign-in/email" -> signIn()
        "POST" to "/sign-out" -> signOut()
        // Always answers the same way, whether the email is known or not; nothing is sent.
        "POST" to "/request-password-reset" -> Reply(200, obj("status" to true))
        else -> fail(404, "NOT_FOUND", "Not found")
    }

    private fun signUp(): Reply {
        val email = body.str("email").orEmpty().trim().lowercase()
        val password = body.str("password").orEmpty()
        when {
            "@" !in email -> fail(400, "INVALID_EMAIL", "Invalid email")
            password.length < 8 -> fail(400, "PASSWORD_TOO_SHORT", "Password too short")
            store.accounts.any { it.email == email } -> fail(422, "USER_ALREADY_EXISTS", "User already exists")
        }
        val name = body.str("name").orEmpty().trim().ifEmpty { email.substringBefore('@') }
        val account = Account(email, name, password).also { store.accounts += it }
        // A pending invitation for this email makes the new account a practitioner of that cabinet.
        store.pendingInvitations().firstOrNull { it.email == email }?.let { invitation ->
            store.invitations.remove(invitation)
            store.members += Member(invitation.cabinetId, name, email, "practitioner", account.id)
        }
        return signedIn(account)
    }

    private fun signIn(): Reply {
        val email = body.str("email").orEmpty().trim().lowercase()
        val account = store.accounts.firstOrNull { it.email == email && it.password == body.str("password") }
            ?: fail(401, "INVALID_EMAIL_OR_PASSWORD", "Invalid email or password")
        return signedIn(account)
    }

    private fun signOut(): Reply {
        request.sessionToken?.let { store.sessions.remove(it) }
        return Reply(200, obj("success" to true), "$SESSION_COOKIE=; Path=/; Max-Age=0; HttpOnly; Secure")
    }

    private fun signedIn(account: Account): Reply {
        val token = ByteArray(32).also { random.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        store.sessions[token] = account.id
        val user = obj("id" to account.id, "name" to account.name, "email" to account.email)
        return Reply(200, obj("user" to user), "$SESSION_COOKIE=$token; Path=/; Max-Age=2592000; HttpOnly; Secure")
    }

    private fun fail(status: Int, code: String, message: String): Nothing =
        throw Refusal(status, obj("code" to code, "message" to message))

    private companion object {
        val random = SecureRandom()
    }
}
