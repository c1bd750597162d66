package app.privetor.android

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import privetor.stub.StubServer

/**
 * Job 17's token refresh and PrivetorApi's session rules, against a stub of its own whose access
 * tokens last one second.
 */
@RunWith(RobolectricTestRunner::class)
class ApiSessionTest {
    private val stub: StubServer = run {
        System.setProperty("privetor.stub.accessSeconds", "1")
        System.setProperty("privetor.stub.firstInviteUses", "1000")
        try {
            privetor.stub.start(0, File("target/stub/api-outbox.txt").apply { parentFile.mkdirs() }, File("target/stub/releases").apply { mkdirs() })
        } finally {
            System.clearProperty("privetor.stub.accessSeconds")
        }
    }
    private val refreshes = AtomicInteger()
    /** While set, a refresh request waits here until released; [refreshing] tells it started. */
    @Volatile private var gate: CountDownLatch? = null
    private val refreshing = CountDownLatch(1)
    private val client = OkHttpClient.Builder().addInterceptor { chain ->
        if (chain.request().url.encodedPath == "/v1/auth/refresh") {
            refreshes.incrementAndGet()
            gate?.let { refreshing.countDown(); it.await(10, TimeUnit.SECONDS) }
        }
        chain.proceed(chain.request())
    }.build()

    private class MemoryStore(var value: JSONObject = JSONObject()) : SessionStore {
        override fun read() = JSONObject(value.toString())
        override fun write(value: JSONObject) { this.value = value }
        override fun clear() { value = JSONObject() }
    }

    @After
    fun stop() = stub.stop()

    private suspend fun signedIn(store: MemoryStore): PrivetorApi {
        val api = PrivetorApi(stub.url, store, emptyMap(), client)
        val body = JSONObject().put("email", Stub.email("api")).put("password", "Secret-pass-123").put("invite", stub.firstInvite)
        api.saveSession(api.request("/v1/auth/email/login", body, authenticated = false))
        return api
    }

    /** Waits out the one-second access token: the expiry is the stub's clock, there is nothing to poll. */
    private fun expire() = Thread.sleep(1_300)

    @Test
    fun expiredTokenIsRefreshedOnceForConcurrentCallers() = runBlocking {
        val store = MemoryStore()
        val api = signedIn(store)
        val firstRefreshToken = store.value.getString("refreshToken")
        expire()
        val answers = (1..6).map { async(Dispatchers.IO) { api.request("/v1/me") } }.awaitAll()
        assertTrue(answers.all { it.has("publicId") })
        assertEquals("one refresh for all the callers", 1, refreshes.get())
        assertTrue(api.hasSession)
        assertTrue("the rotated refresh token is stored", store.value.getString("refreshToken") != firstRefreshToken)

        // A copy of the credentials spends the refresh token first: the server calls it reused,
        // and this session is over and cleared.
        val twin = PrivetorApi(stub.url, MemoryStore(JSONObject(store.value.toString())), emptyMap(), client)
        twin.request("/v1/me")
        expire()
        val failure = runCatching { api.request("/v1/me") }.exceptionOrNull() as ApiFailure
        assertTrue(failure.sessionOver)
        assertFalse(api.hasSession)
        assertEquals(0, store.value.length())
    }

    @Test
    fun staleRefreshIsDiscardedAndSessionOverClears() = runBlocking {
        val store = MemoryStore()
        val api = signedIn(store)
        expire()
        gate = CountDownLatch(1)
        val pending = async(Dispatchers.IO) { runCatching { api.request("/v1/me") } }
        assertTrue(refreshing.await(10, TimeUnit.SECONDS))
        // Signed out while the refresh was on its way: its answer must not bring the session back.
        api.clearSession()
        gate!!.countDown()
        val failure = pending.await().exceptionOrNull() as ApiFailure
        assertEquals("invalid_session", failure.code)
        assertFalse(api.hasSession)
        assertEquals(0, store.value.length())
        gate = null

        // A session the server ended (here logged out) is cleared at its first 401.
        val other = MemoryStore()
        val api2 = signedIn(other)
        api2.request("/v1/auth/logout", JSONObject())
        val over = runCatching { api2.request("/v1/me") }.exceptionOrNull() as ApiFailure
        assertTrue(over.sessionOver)
        assertFalse(api2.hasSession)
        assertEquals(0, other.value.length())
    }
}
