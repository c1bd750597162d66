// Stand-in for the Privetor API server: the HTTP side on 127.0.0.1 (the JDK's HttpServer), the
// routes the app calls, the update downloads from a release folder, the in-process API for tests
// and the start command (main).
package privetor.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import org.json.JSONObject

/**
 * A running stub server. [url] is "http://127.0.0.1:PORT"; [firstInvite] lets the first account in;
 * [lastCode] reads the latest email code sent to an address; [pushesFor] the data maps kept for a
 * device token, oldest first.
 */
class StubServer internal constructor(
    private val server: HttpServer,
    private val backend: Backend,
    private val workers: ExecutorService,
    private val ticker: Thread,
) {
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"
    val firstInvite: String get() = backend.firstInvite

    fun lastCode(email: String): String? = backend.lastCode(email)

    fun pushesFor(token: String): List<Map<String, String>> = backend.pushesFor(token)

    fun stop() {
        ticker.interrupt()
        server.stop(0)
        workers.shutdownNow()
    }
}

/**
 * Starts the stub on 127.0.0.1:[port] (0 = any free port). Email codes are appended to [outbox];
 * updates are served from [releases] (release.json {versionCode, versionName, notes} beside
 * App-<versionName>.apk).
 */
fun start(port: Int = 0, outbox: File, releases: File): StubServer {
    val backend = Backend(outbox)
    val daemons = ThreadFactory { task -> Thread(task, "privetor-stub").apply { isDaemon = true } }
    val workers = Executors.newCachedThreadPool(daemons)
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 64)
    val routes = Routes(backend, releases)
    server.createContext("/") { exchange -> routes.serve(exchange) }
    server.executor = workers
    server.start()
    val ticker = daemons.newThread {
        try {
            while (!Thread.currentThread().isInterrupted) {
                Thread.sleep(200)
                backend.tick()
            }
        } catch (_: InterruptedException) {
        }
    }
    ticker.start()
    return StubServer(server, backend, workers, ticker)
}

/** The README's start command: args port (default 8787), outbox file, release folder. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8787
    val outbox = File(args.getOrNull(1) ?: "target/stub-outbox.txt")
    val releases = File(args.getOrNull(2) ?: "target/releases")
    val stub = start(port, outbox, releases)
    println("[privetor-stub] listening on ${stub.url} (port ${stub.port})")
    println("[privetor-stub] first invitation code: ${stub.firstInvite}")
    println("[privetor-stub] email codes go to ${outbox.absolutePath}; releases from ${releases.absolutePath}")
    Thread.currentThread().join()
}

private class Request(val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.rawPath
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    val body: JSONObject = exchange.requestBody.readBytes().toString(Charsets.UTF_8).let {
        if (it.isBlank()) JSONObject() else runCatching { JSONObject(it) }.getOrElse { throw StubError(400, "invalid_request") }
    }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** The Host header's host, without the port. */
    val host: String get() = header("Host").orEmpty().let {
        if (it.startsWith("[")) it.substringBefore(']') + "]" else it.substringBefore(':')
    }.ifEmpty { "127.0.0.1" }
}

private class Routes(private val backend: Backend, private val releases: File) {
    private val call = Regex("/v1/calls/([^/]+)(/[a-z0-9-]+)?")

    fun serve(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.rawPath
            if (exchange.requestMethod == "GET" && path.startsWith("/downloads/")) return download(exchange, path)
            val answer = try {
                200 to route(Request(exchange))
            } catch (error: StubError) {
                error.status to JSONObject().put("error", JSONObject().put("code", error.code)
                    .apply { error.reason?.let { put("reason", it) }; error.device?.let { put("device", it) } })
            } catch (error: Exception) {
                System.err.println("[privetor-stub] ${exchange.requestMethod} $path failed: $error")
                500 to JSONObject().put("error", JSONObject().put("code", "internal"))
            }
            send(exchange, answer.first, answer.second.toString().toByteArray(), "application/json; charset=utf-8")
        } catch (_: Exception) {
        } finally {
            exchange.close()
        }
    }

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.responseHeaders.set("Cache-Control", "no-store")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(r: Request): JSONObject {
        val b = r.body
        val device = r.header("X-Privetor-Device").orEmpty()
        if (r.method == "POST") when (r.path) {
            "/v1/auth/email/entry" -> return backend.entry(b)
            "/v1/auth/email/login" -> return backend.login(b, device)
            "/v1/auth/email/signup/start" -> return backend.signupStart(b)
            "/v1/auth/email/signup/confirm" -> return backend.signupConfirm(b, device)
            "/v1/auth/email/reset/start" -> return backend.resetStart(b)
            "/v1/auth/email/reset/confirm" -> return backend.resetConfirm(b)
            "/v1/auth/email/resend" -> return backend.resend(b, null)
            "/v1/auth/refresh" -> return backend.refresh(b)
            "/v1/media/join" -> return backend.join(b)
            "/v1/media/tracks" -> return backend.tracks(b)
            "/v1/media/leave" -> return backend.leave(b)
        }
        if (r.method == "GET" && r.path == "/v1/media/room") {
            return backend.roomState(r.query["token"], r.query["after"], r.query["wait"])
        }
        // Not an app endpoint: where a manual try reads the pushes kept for a device token.
        if (r.method == "GET" && r.path == "/stub/pushes") {
            return JSONObject().put("items", org.json.JSONArray(backend.pushesFor(r.query["token"].orEmpty()).map { JSONObject(it) }))
        }
        val s = backend.locked { backend.authenticate(r.header("Authorization")) }
        val get = r.method == "GET"
        if (!get && r.method != "POST") throw StubError(405, "method_not_allowed")
        when (r.path) {
            "/v1/auth/logout" -> if (!get) return backend.logout(s)
            "/v1/me" -> return if (get) backend.me(s) else backend.saveMe(s, b)
            "/v1/me/email/start" -> if (!get) return backend.verifyStart(s)
            "/v1/me/email/resend" -> if (!get) return backend.resend(b, s)
            "/v1/me/email/confirm" -> if (!get) return backend.verifyConfirm(s, b)
            "/v1/me/delete" -> if (!get) return backend.delete(s, b)
            "/v1/contacts" -> return if (get) backend.contacts(s) else backend.saveContact(s, b)
            "/v1/blocks" -> return if (get) backend.blocks(s) else backend.block(s, b)
            "/v1/directory/lookup" -> if (!get) return backend.lookup(s, b)
            "/v1/invitations" -> return if (get) backend.invitations(s) else backend.createInvitation(s, b)
            "/v1/devices/push" -> if (!get) return backend.registerPush(s, b)
            "/v1/sync" -> if (get) return backend.sync(s)
            "/v1/events" -> if (get) return backend.events(s, r.query["after"], r.query["wait"])
            "/v1/calls" -> return if (get) backend.history(s) else backend.startCall(s, r.header("Idempotency-Key"), b)
        }
        Regex("/v1/invitations/([^/]+)/revoke").matchEntire(r.path)?.let {
            if (!get) return backend.revokeInvitation(s, it.groupValues[1])
        }
        call.matchEntire(r.path)?.let { match ->
            val id = match.groupValues[1]
            when (match.groupValues[2]) {
                "" -> if (get) return backend.call(s, id)
                "/received" -> if (!get) return backend.received(s, id)
                "/accept" -> if (!get) return backend.accept(s, id, b, r.host)
                "/end" -> if (!get) return backend.end(s, id)
                "/video" -> if (!get) return backend.video(s, id, b)
                "/video-enable" -> if (!get) return backend.videoEnable(s, id)
                "/media-token" -> if (!get) return backend.mediaToken(s, id, r.host)
                "/e2ee" -> return if (get) backend.exchange(s, id, r.query["wait"], r.query["state"])
                    else backend.postExchange(s, id, b, r.host)
            }
        }
        throw StubError(404, "not_found")
    }

    /** GET /downloads/latest.json and /downloads/App-<version>.apk from the release folder. */
    private fun download(exchange: HttpExchange, path: String) {
        val release = File(releases, "release.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) }
        val version = release?.optString("versionName").orEmpty()
        val apk = File(releases, "App-$version.apk")
        when {
            release == null || !apk.isFile || !version.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+(?:-dev)?")) ->
                send(exchange, 404, """{"error":{"code":"not_found"}}""".toByteArray(), "application/json")
            path == "/downloads/latest.json" -> {
                val bytes = apk.readBytes()
                val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 255) }
                val json = JSONObject().put("versionCode", release.getInt("versionCode")).put("versionName", version)
                    .put("sha256", sha).put("bytes", bytes.size.toLong()).put("notes", release.optString("notes"))
                send(exchange, 200, json.toString().toByteArray(), "application/json; charset=utf-8")
            }
            else -> {
                val asked = path.removePrefix("/downloads/")
                val file = File(releases, asked).takeIf { asked.matches(Regex("App-[0-9]+\\.[0-9]+\\.[0-9]+(?:-dev)?\\.apk")) && it.isFile }
                if (file == null) send(exchange, 404, """{"error":{"code":"not_found"}}""".toByteArray(), "application/json")
                else send(exchange, 200, file.readBytes(), "application/vnd.android.package-archive")
            }
        }
    }
}
