/*
 * Stand-in for the product server, which can't be had here: a small HTTPS server on localhost that
 * keeps real state (users, sessions, pending activations, outbox rows, password resets, diagnostics
 * and device details) and does the work of each path that the app calls. Tests start it in their own
 * JVM with ProductServer.start(); R.string.url points at it.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ProductServer(
    private val port: Int,
    private val keyStore: String,
    private val keyStorePassword: String,
    private val statusUpdatePassword: String
) {
    class User(val password: String, val page: String, val screenshotPrevention: Boolean, var active: Boolean)
    class Activation(val activationId: String, val application: String)

    val users = ConcurrentHashMap<String, User>()
    val sessions = ConcurrentHashMap<String, String>()
    val pendingActivations = ConcurrentHashMap<String, Activation>()
    val outbox = ConcurrentHashMap<String, String>()
    val passwordResets = CopyOnWriteArrayList<String>()
    val diagnostics = CopyOnWriteArrayList<Map<String, String>>()
    val deviceDetails = CopyOnWriteArrayList<Map<String, String>>()
    val images = ConcurrentHashMap<String, ByteArray>()
    val requests = CopyOnWriteArrayList<String>()
    private var server: HttpsServer? = null

    companion object {
        const val LOGIN_PAGE = "/public/login"
        const val REGISTRATION_PAGE = "/public/register"

        fun start(): ProductServer = ProductServer(
            18443, System.getProperty("tls.store"), "changeit", "YOUR_STATUS_UPDATE_PASSWORD"
        ).also { it.start() }
    }

    fun start() {
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(keyStore).use { keys.load(it, keyStorePassword.toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keys, keyStorePassword.toCharArray())
        val tls = SSLContext.getInstance("TLS")
        tls.init(keyManagers.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 16).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                try {
                    handle(exchange)
                } finally {
                    exchange.close()
                }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    fun addUser(email: String, password: String, page: String, screenshotPrevention: Boolean = false, active: Boolean = true) {
        users[email] = User(password, page, screenshotPrevention, active)
    }

    fun addPendingActivation(email: String, activationId: String, application: String) {
        pendingActivations[email] = Activation(activationId, application)
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests.add("${exchange.requestMethod} $path")
        if (exchange.requestMethod == "POST") {
            val form = parseForm(exchange.requestBody.readBytes().decodeToString())
            when (path) {
                "/public/dologin" -> login(exchange, form)
                "/public/dostartforgotpassword" -> {
                    val username = form["username"].orEmpty()
                    if (users.containsKey(username)) passwordResets.add(username)
                    respond(exchange, 200, "If the account exists, a reset email is on its way.")
                }
                "/public/rockstar/activate_user_login" -> activate(exchange, form)
                "/public/rockstar/send_user_diagnostics" -> {
                    diagnostics.add(form)
                    respond(exchange, 200, "Diagnostics received.")
                }
                "/public/rockstar/store_mobile_device_details" -> {
                    deviceDetails.add(cookies(exchange))
                    respond(exchange, 200, "Device details stored.")
                }
                "/public/rockstar/mobile_notification_status_update" -> {
                    val outboxFk = form["outbox_fk"].orEmpty()
                    if (form["password"] == statusUpdatePassword && outbox.containsKey(outboxFk)) {
                        outbox[outboxFk] = form["status"].orEmpty()
                        respond(exchange, 200, "Status updated.")
                    } else {
                        respond(exchange, 403, "Refused.")
                    }
                }
                else -> respond(exchange, 404, "Not found.")
            }
            return
        }
        val image = images[path]
        val user = users.values.firstOrNull { it.page == path }
        when {
            path == LOGIN_PAGE -> page(exchange, "Log in", "<form method='post' action='/public/dologin'></form>")
            path == REGISTRATION_PAGE -> page(exchange, "Register", "<form method='post'></form>")
            image != null -> respond(exchange, 200, image, "image/png")
            user != null && sessions[cookies(exchange)["rockstar_st"]]?.let { users[it] } === user ->
                page(exchange, "Welcome", "<p>Your page</p>")
            user != null -> redirect(exchange, LOGIN_PAGE)
            else -> respond(exchange, 404, "Not found.")
        }
    }

    private fun login(exchange: HttpExchange, form: Map<String, String>) {
        val username = form["username"].orEmpty()
        val user = users[username]
        if (user == null || !user.active || user.password != form["password"]) {
            page(exchange, "Log in", "<p>Incorrect email address or password.</p>")
            return
        }
        val token = UUID.randomUUID().toString()
        sessions[token] = username
        exchange.responseHeaders.add("Set-Cookie", "rockstar_st=$token; Path=/; Secure; HttpOnly")
        exchange.responseHeaders.add("X-Rockstar-Screenshot-Prevention", user.screenshotPrevention.toString())
        redirect(exchange, user.page)
    }

    private fun activate(exchange: HttpExchange, form: Map<String, String>) {
        val email = form["email_address"].orEmpty()
        val pending = pendingActivations[email]
        val user = users[email]
        if (pending == null || user == null || pending.activationId != form["activation_id"] ||
            pending.application != form["application"]) {
            respond(exchange, 400, "Unable to activate this account.")
            return
        }
        user.active = true
        pendingActivations.remove(email)
        respond(exchange, 200, "Account activated.")
    }

    private fun parseForm(body: String): Map<String, String> = body.split("&").filter { it.contains("=") }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun cookies(exchange: HttpExchange): Map<String, String> =
        exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }.filter { it.contains("=") }
            .associate { it.substringBefore("=").trim() to it.substringAfter("=").trim() }

    private fun page(exchange: HttpExchange, title: String, body: String) =
        respond(exchange, 200, "<html><head><title>$title</title></head><body>$body</body></html>", "text/html")

    private fun redirect(exchange: HttpExchange, location: String) {
        exchange.responseHeaders.add("Location", location)
        exchange.sendResponseHeaders(302, -1)
    }

    private fun respond(exchange: HttpExchange, status: Int, body: String, type: String = "text/plain") =
        respond(exchange, status, body.toByteArray(), type)

    private fun respond(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
