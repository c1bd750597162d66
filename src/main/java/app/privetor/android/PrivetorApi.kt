package app.privetor.android

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resumeWithException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Client for the Privetor REST API. Holds the persisted session, obtains access tokens on
 * demand via [accessToken] (at most one refresh in flight at a time) and retries an
 * authenticated [request] once after a non-terminal 401. Session installation
 * ([saveSession]) and invalidation ([clearSession]) run under a lock and advance the
 * session epoch; a refresh whose epoch is no longer current neither saves nor clears
 * the session.
 */
class PrivetorApi(
    private val baseUrl: String,
    private val store: SessionStore,
    private val headers: Map<String, String> = emptyMap(),
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build(),
) {
    @Volatile
    private var stored: JSONObject? = null
    private var epoch = 0L
    private val sessionLock = Any()
    private var refreshing: Deferred<Unit>? = null

    // Refresh completion must outlive the enqueuing caller's cancellation.
    private val refreshScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var access = ""

    // Long-running requests get longer read and call timeouts.
    private val longClient by lazy {
        client.newBuilder().readTimeout(35, TimeUnit.SECONDS).callTimeout(40, TimeUnit.SECONDS).build()
    }

    /**
     * Fires with `true` after every request that ended in a response or an [ApiFailure]
     * and `false` after a network-level failure (an [IOException]) while the caller is
     * still active. Not called for cancellations.
     */
    @Volatile
    var reached: (Boolean) -> Unit = {}

    /**
     * Double-checked read: the volatile field skips the lock once a session is loaded, and the
     * store is read at most once per null state.
     */
    private fun session(): JSONObject =
        stored ?: synchronized(sessionLock) { stored ?: store.read().also { stored = it } }

    val hasSession: Boolean
        get() = session().optString("refreshToken").isNotEmpty()

    val userId: String
        get() = session().optString("userId")

    val sessionId: String
        get() = session().optString("sessionId")

    /** Installs an authenticated session, increments the session epoch, and returns
     *  the epoch value from before the increment. */
    fun saveSession(result: JSONObject): Long = synchronized(sessionLock) {
        val session = JSONObject()
            .put("refreshToken", result.getString("refreshToken"))
            .put("userId", result.getString("userId"))
            .put("sessionId", result.getString("sessionId"))
        store.write(session)
        stored = session
        access = result.getString("accessToken")
        // Post-increment yields the epoch from before this save, as documented above.
        epoch++
    }

    /** Clears the in-memory and persisted session and increments the session epoch. */
    fun clearSession() {
        synchronized(sessionLock) {
            // Advancing the epoch first makes any refresh already in flight discard its result
            // instead of reinstating a session.
            ++epoch
            access = ""
            store.clear()
            // An empty object rather than null stops session() from reading the store again.
            // hasSession then reports false.
            stored = JSONObject()
        }
    }

    suspend fun request(
        path: String,
        body: JSONObject? = null,
        authenticated: Boolean = true,
        key: String? = null,
        longRequest: Boolean = false,
    ): JSONObject {
        try {
            val result = send(path, body, authenticated, key, longRequest)
            reached(true)
            return result
        } catch (failure: ApiFailure) {
            // An API failure still reports connectivity, including a 401 session loss.
            reached(true)
            throw failure
        } catch (failure: IOException) {
            // A cancellation is not evidence about the server: it must neither claim
            // connectivity nor degrade it. Only a failure while still active does.
            if (coroutineContext.isActive) reached(false)
            throw failure
        }
    }

    private suspend fun send(
        path: String,
        body: JSONObject?,
        authenticated: Boolean,
        idempotencyKey: String?,
        longRequest: Boolean,
    ): JSONObject {
        // With an empty stale token, a stored access token is returned as-is, and a refresh runs
        // only when none is held.
        val token = if (authenticated) accessToken("") else ""
        return try {
            exchange(path, body, token, idempotencyKey, longRequest)
        } catch (failure: ApiFailure) {
            // Only a 401 retries; anything else is thrown to the caller as-is.
            if (!authenticated || failure.status != 401) throw failure

            // A terminal session-over failure clears the session locally without a
            // refresh. Any other 401 falls through to one refresh + replay.
            if (failure.sessionOver) {
                clearSession()
                throw failure
            }

            // The rejected token is passed so that a refresh someone else finished meanwhile is
            // reused.
            val renewed = accessToken(token)
            try {
                exchange(path, body, renewed, idempotencyKey, longRequest)
            } catch (replayFailure: ApiFailure) {
                // The renewed credential was rejected. Only a terminal verdict
                // clears the session; the failure is propagated as-is.
                if (replayFailure.sessionOver) clearSession()
                throw replayFailure
            }
        }
    }

    private suspend fun accessToken(staleToken: String): String {
        // The staleness check and the join-or-start decision happen under one lock, so concurrent
        // callers share a single refresh. A finished Deferred is never reused because only an
        // active one is joined.
        val inFlight: Deferred<Unit> = synchronized(sessionLock) {
            // If another request already refreshed, reuse the current access token.
            if (access != staleToken) return access
            val current = refreshing?.takeIf { it.isActive } ?: refreshScope.async {
                refresh()
            }.also { refreshing = it }
            current
        }
        inFlight.await()
        // An empty access token after a successful refresh means the session was cleared
        // concurrently.
        return access.ifEmpty { throw ApiFailure(401, "invalid_session") }
    }

    private suspend fun refresh() {
        // The epoch and refresh token are read together, so the epoch identifies the session whose
        // token is being spent.
        val (startedEpoch, refreshToken) = synchronized(sessionLock) { epoch to session().optString("refreshToken") }
        if (refreshToken.isBlank()) throw ApiFailure(401, "invalid_session")

        val result = try {
            exchange(
                "/v1/auth/refresh",
                JSONObject().put("refreshToken", refreshToken),
                token = "",
                idempotencyKey = null,
                longRequest = false,
            )
        } catch (failure: ApiFailure) {
            // Only a rejected refresh token is terminal (401); other failures propagate
            // with the credential intact.
            if (failure.status != 401) throw failure
            // Clear only if the session this failure belongs to is still current.
            synchronized(sessionLock) { if (epoch == startedEpoch) clearSession() }
            // Keep the reason/device fields and mark the failure terminal.
            throw ApiFailure(401, "invalid_session", failure.reason, failure.device)
        }
        // Discard the result if the session epoch moved on while the refresh was in flight.
        synchronized(sessionLock) {
            // A save or clear during the refresh moved the epoch, so the result belongs to an
            // older session and must not overwrite the newer one.
            if (epoch != startedEpoch) throw ApiFailure(401, "invalid_session")
            saveSession(result)
        }
    }

    private suspend fun exchange(
        path: String,
        body: JSONObject?,
        token: String,
        idempotencyKey: String?,
        longRequest: Boolean,
    ): JSONObject {
        val request = Request.Builder().url(baseUrl + path).apply {
            if (body == null) get() else {
                val jsonBody = body.toString().toRequestBody("application/json".toMediaType())
                post(jsonBody)
            }
            if (token.isNotEmpty()) header("Authorization", "Bearer $token")
            idempotencyKey?.let { header("Idempotency-Key", it) }
            // header() replaces existing values, so configured headers override Authorization and
            // Idempotency-Key of the same name.
            headers.forEach { (name, value) -> header(name, value) }
        }.build()
        val call = (if (longRequest) longClient else client).newCall(request)
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, exception: IOException) {
                    continuation.resumeWithException(exception)
                }

                override fun onResponse(call: Call, response: Response) {
                    // runCatching turns an ApiFailure or parse exception into a resumption
                    // failure, and use closes the response on every path.
                    continuation.resumeWith(runCatching { response.use { parse(it) } })
                }
            })
        }
    }

    private fun parse(response: Response): JSONObject {
        val body = response.body?.string().orEmpty()
        // A body that is not a JSON object becomes invalid_response carrying the HTTP status.
        val json = runCatching { JSONObject(body) }
            .getOrElse { throw ApiFailure(response.code, "invalid_response") }
        val error = json.optJSONObject("error")

        if (!response.isSuccessful) {
            throw ApiFailure(
                response.code,
                error?.optString("code") ?: "request_failed",
                error?.optString("reason")?.takeIf { it.isNotEmpty() },
                error?.optString("device")?.takeIf { it.isNotEmpty() },
            )
        }

        return json
    }
}

/** Seconds per hold on one long poll. */
const val LONG_POLL_SECONDS = 25

/** A failure worth waiting out rather than surfacing straight away. */
val Throwable.temporary: Boolean
    get() = when (this) {
        is ApiFailure -> status >= 500 || status == 429
            // A 401 can clear up while the session still stands. Once the
            // session is over, retrying would never end.
            || (status == 401 && !sessionOver)
        is IOException -> true
        else -> false
    }

/**
 * Re-runs a request that failed for a reason that can clear up, waiting
 * between goes. Anything else is thrown at once.
 */
suspend fun <T> retryTemporary(attempts: Int = Int.MAX_VALUE, request: suspend () -> T): T {
    var remaining = attempts
    var delayMillis = 500L

    while (true) {
        try {
            return request()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Cancellation is rethrown so that stopping the coroutine is never retried. The
            // attempt count drops before each retry, so attempts = 1 means no retry at all.
            if (!error.temporary || --remaining <= 0) throw error
        }

        delay(delayMillis)
        // The wait doubles up to a cap: 500, 1000, 2000, 2000 ms and so on.
        delayMillis = (delayMillis * 2).coerceAtMost(2000L)
    }
}

/** Identifies the installed app and phone to the backend. */
fun clientHeaders(
    versionName: String,
    versionCode: Int,
    manufacturer: String?,
    model: String?,
    release: String?
): Map<String, String> = listOfNotNull(
    "X-Privetor-Client" to "android/$versionName ($versionCode)",
    deviceHeader(manufacturer, model, release)?.let { "X-Privetor-Device" to it }
).toMap()

private fun cleanDevicePart(value: String?, maximumLength: Int): String =
    buildString {
        // Keeps printable ASCII only and drops ';', which separates the device from the Android
        // release in the header.
        for (character in value.orEmpty()) if (character.code in 32..126 && character != ';') append(character)
    }.replace(Regex(" {2,}"), " ").trim().take(maximumLength).trim()

fun deviceHeader(manufacturer: String?, model: String?, release: String?): String? {
    var brand = cleanDevicePart(manufacturer, 64)
    if (brand.isNotEmpty()) brand = brand[0].uppercaseChar() + brand.substring(1)
    val name = cleanDevicePart(model, 64)
    val device = cleanDevicePart(
        when {
            // The brand is skipped when the model already starts with it, so "Google" and "Google
            // Pixel" give "Google Pixel", not "Google Google Pixel".
            brand.isEmpty() || name.startsWith(brand, ignoreCase = true) -> name
            else -> "$brand $name".trim()
        },
        64
    )
    // With no usable manufacturer or model, the device header is left out.
    if (device.isEmpty()) return null
    return "$device; ${cleanDevicePart("Android ${cleanDevicePart(release, 24)}", 32)}"
}
