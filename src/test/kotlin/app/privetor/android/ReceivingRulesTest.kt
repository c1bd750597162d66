/*
 * Checks the pure rules of the receiving side against hand-built inputs. They cover which call
 * updates apply, when a finished call counts as missed, how long a ring may last, when
 * notification capabilities and media gateways are accepted, which failures are retried, and how
 * the client headers are built. Most checks set values on both sides of a boundary and assert the
 * verdict for each. Only the push record check touches Android state, through the Robolectric
 * application.
 */
package app.privetor.android

import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under receiving calls, missed calls, pushes and the API's retries and headers. */
@RunWith(RobolectricTestRunner::class)
class ReceivingRulesTest {
    /**
     * A well-formed UUID call id. The capability checks expect a non-UUID id to fail, so this
     * value must keep that shape.
     */
    private val id = "6f1c2b3a-1111-4222-8333-944455556666"
    /**
     * Builds a ServerCall that defaults to an ended, unanswered call from "caller" to "callee".
     * Each check overrides only the field it tests.
     */
    private fun call(
        version: Int = 1,
        state: String = "ended",
        reason: String? = "no_answer",
        endedAt: String? = "2025-01-02T10:00:00Z",
        connectedAt: String? = null,
        callId: String = id,
    ) = ServerCall(callId, "caller", "callee", "audio", state, version, reason, "2025-01-02T09:59:00Z", connectedAt, endedAt)

    @Test
    fun callVersionsAndEnding() {
        // With no call held, any update applies. An update for a different call id applies
        // whatever its version, so version 1 of another call replaces a held version 5.
        assertTrue(shouldApplyCall(null, call()))
        assertTrue(shouldApplyCall(call(5), call(1, callId = "other")))
        assertTrue(shouldApplyCall(call(1), call(2)))
        assertFalse("an equal version is not applied again", shouldApplyCall(call(2), call(2)))
        assertFalse(shouldApplyCall(call(3), call(2)))
        // A call counts as ending only when a call is present, the ids match and the id is not
        // empty.
        assertTrue(callEnding(id, call()))
        assertFalse(callEnding("", null))
        assertFalse(callEnding("", call(callId = "")))
        assertFalse(callEnding(id, null))
        assertFalse(callEnding(id, call(callId = "other")))

        // A pushed version older than one recorded is dropped; equal and newer ones pass.
        val app = RuntimeEnvironment.getApplication()
        // Records are kept per call id in the app's storage. Recording an equal version returns
        // true again, but version 2 after 3 returns false and leaves 3 as the floor. Once 4 is
        // recorded, 3 is refused as well.
        assertTrue(PrivetorPush.record(app, call(3)))
        assertTrue(PrivetorPush.record(app, call(3)))
        assertFalse(PrivetorPush.record(app, call(2)))
        assertTrue(PrivetorPush.record(app, call(4)))
        assertFalse("the dropped version does not lower the record", PrivetorPush.record(app, call(3)))
        assertTrue("calls are recorded apart", PrivetorPush.record(app, call(1, callId = "6f1c2b3a-1111-4222-8333-000000000000")))
    }

    @Test
    fun missedIncomingCalls() {
        // The default call's end time in epoch millis. The missed-call window is measured from
        // this value.
        val ended = Instant.parse("2025-01-02T10:00:00Z").toEpochMilli()
        val day = 24L * 60 * 60 * 1000
        // A call the callee never answered, ended for "no_answer" or "cancelled", counts as missed
        // from a minute before its end (clock skew) up to a day after it. So ended - 60000 and
        // ended + day - 1 pass, while ended - 60001 and ended + day fail.
        assertTrue(isMissedIncoming(call(), "callee", ended + 1000))
        assertTrue(isMissedIncoming(call(reason = "cancelled"), "callee", ended))
        assertFalse("the caller missed nothing", isMissedIncoming(call(), "caller", ended))
        assertFalse("an answered call", isMissedIncoming(call(connectedAt = "2025-01-02T09:59:30Z"), "callee", ended))
        assertFalse("a declined call", isMissedIncoming(call(reason = "declined"), "callee", ended))
        assertFalse("still ringing", isMissedIncoming(call(state = "ringing", reason = null), "callee", ended))
        assertTrue(isMissedIncoming(call(), "callee", ended + day - 1))
        assertFalse("a day old", isMissedIncoming(call(), "callee", ended + day))
        assertTrue("clock skew up to a minute", isMissedIncoming(call(), "callee", ended - 60_000))
        assertFalse(isMissedIncoming(call(), "callee", ended - 60_001))
        // A missing or unparsable end time never counts as missed.
        assertFalse(isMissedIncoming(call(endedAt = null), "callee", ended))
        assertFalse(isMissedIncoming(call(endedAt = "yesterday"), "callee", ended))
    }

    @Test
    fun ringWindow() {
        // Uses explicit clock values. An unconfirmed update allows at most 10 s, so asking for
        // 60000 at time 0 leaves 10000. At 5000 the window only shrinks, leaving 5000. A receipt
        // at 6000 resets it to at most 30 s, ending at 36000. A received 1000 at 7000 moves the
        // end to 8000.
        val window = RingWindow()
        assertEquals(0, window.remaining(0))
        window.update("a", 60_000, 0)
        assertEquals("an unconfirmed ring lasts at most 10 s", 10_000, window.remaining(0))
        window.update("a", 60_000, 5_000)
        assertEquals("the window only shrinks", 5_000, window.remaining(5_000))
        window.update("a", 60_000, 6_000, received = true)
        assertEquals("the first receipt resets it to at most 30 s", 30_000, window.remaining(6_000))
        window.update("a", 1_000, 7_000)
        assertEquals("an unconfirmed update after receipt is ignored", 29_000, window.remaining(7_000))
        window.update("a", 1_000, 7_000, received = true)
        assertEquals(1_000, window.remaining(7_000))
        // At its end time the window is inactive, and later reads of the remaining time stay at
        // zero rather than going negative.
        assertFalse(window.active(8_000))
        assertEquals(0, window.remaining(9_000))
        // An update for another call id replaces the window and its callId outright.
        window.update("b", 5_000, 9_000)
        assertEquals("b", window.callId)
        assertEquals(5_000, window.remaining(9_000))
    }

    @Test
    fun notificationCapabilities() {
        // A fixed clock keeps ages exact. A capability's age must lie between 0 and
        // OPEN_CAPABILITY_TTL inclusive.
        val now = 1_000_000_000_000L
        // Stores the capability as JSON holding a token and an optional created time. Passing null
        // leaves the created key out.
        fun stored(created: Long?) = JSONObject().put("token", "secret").apply { created?.let { put("created", it) } }.toString()
        assertTrue(validOpenCapability(id, stored(now - 1000), "secret", now))
        assertTrue("exactly the TTL still passes", validOpenCapability(id, stored(now - OPEN_CAPABILITY_TTL), "secret", now))
        assertFalse(validOpenCapability(id, stored(now - OPEN_CAPABILITY_TTL - 1), "secret", now))
        assertFalse("created in the future", validOpenCapability(id, stored(now + 1), "secret", now))
        assertFalse("no created time", validOpenCapability(id, stored(null), "secret", now))
        // Beyond age, the token must match, the call id must be a UUID, and missing or malformed
        // stored JSON fails.
        assertFalse(validOpenCapability(id, stored(now), "other", now))
        assertFalse(validOpenCapability("not-a-call", stored(now), "secret", now))
        assertFalse(validOpenCapability(id, null, "secret", now))
        assertFalse(validOpenCapability(id, "{broken", "secret", now))
        // The answer capability needs both values present, non-empty and equal.
        assertTrue(validAnswerCapability("a1b2", "a1b2"))
        assertFalse(validAnswerCapability("a1b2", "a1b3"))
        assertFalse(validAnswerCapability(null, null))
        assertFalse(validAnswerCapability("", ""))
        assertFalse(validAnswerCapability("a1b2", null))
    }

    @Test
    fun mediaGatewayTrust() {
        // Only wss URLs are trusted, on a host such as media.example.com under the API host's
        // parent domain. The port may be absent or 443 and the path absent or a bare slash, with
        // no user info, query or fragment. The parent domain itself is refused.
        val api = "https://api.example.com"
        assertTrue(trustedMediaGateway("wss://media.example.com", api))
        assertTrue(trustedMediaGateway("wss://media.example.com:443/", api))
        for (url in listOf(
            "ws://media.example.com", "https://media.example.com", "wss://media.other.com", "wss://example.com",
            "wss://u@media.example.com", "wss://media.example.com/?x=1", "wss://media.example.com#f",
            "wss://media.example.com:8443", "wss://media.example.com/room", "not a url",
        )) assertFalse(url, trustedMediaGateway(url, api))
        // When the API host's parent has a single label, no gateway passes.
        assertFalse("an API host with a one-label parent trusts nothing", trustedMediaGateway("wss://media.com", "https://example.com"))
    }

    @Test
    fun temporaryFailuresAndRetries() = runBlocking {
        // 5xx, 429, an expired token and I/O errors count as temporary. Other 401 codes, other 4xx
        // codes and other exceptions are permanent.
        assertTrue(ApiFailure(500, "internal").temporary)
        assertTrue(ApiFailure(429, "rate_limited").temporary)
        assertTrue(ApiFailure(401, "token_expired").temporary)
        assertFalse(ApiFailure(401, "invalid_session").temporary)
        assertFalse(ApiFailure(401, "refresh_reused").temporary)
        assertFalse(ApiFailure(404, "not_found").temporary)
        assertTrue(IOException("reset").temporary)
        assertFalse(IllegalStateException().temporary)

        // With the default attempts, the block fails twice with a temporary error and succeeds on
        // its third run.
        var runs = 0
        assertEquals("ok", retryTemporary { if (++runs < 3) throw ApiFailure(503, "down") else "ok" })
        assertEquals(3, runs)
        runs = 0
        // The attempts argument bounds total runs: 2 allows two runs, after which the last
        // IOException propagates.
        try { retryTemporary(2) { runs++; throw IOException("down") }; fail() } catch (_: IOException) {}
        assertEquals("attempts counts every go", 2, runs)
        runs = 0
        // A permanent failure is rethrown after one run with its code intact.
        try { retryTemporary { runs++; throw ApiFailure(400, "invalid_request") }; fail() } catch (e: ApiFailure) {
            assertEquals("invalid_request", e.code)
        }
        assertEquals("a permanent failure is not retried", 1, runs)
        runs = 0
        try { retryTemporary(1) { runs++; throw IOException() }; fail() } catch (_: IOException) {}
        assertEquals(1, runs)
    }

    @Test
    fun clientAndDeviceHeaders() {
        // The brand is capitalised, and dropped when the model already starts with it regardless
        // of case. Control characters and semicolons are stripped and runs of spaces collapsed.
        assertEquals("Google Pixel 8; Android 14", deviceHeader("google", "Pixel 8", "14"))
        assertEquals("the brand is not repeated", "google Pixel 8; Android 14", deviceHeader("Google", "google Pixel 8", "14"))
        assertEquals("Samsung Galaxy S24; Android 14", deviceHeader("Sam;sung\u0007", "Galaxy   S24 ", "1;4"))
        // A null brand is left out; a null version leaves just "Android".
        assertEquals("Pixel; Android", deviceHeader(null, "Pixel", null))
        // The brand-and-model part is cut to 64 characters.
        assertEquals(64, deviceHeader("Brand", "x".repeat(100), "14")!!.substringBefore(';').length)
        // When nothing printable remains of brand and model, no header is built.
        assertNull(deviceHeader(" ", "\u0001", "14"))
        // The version name and code are joined into the client header. The device header is added
        // only when one can be built.
        assertEquals(
            mapOf("X-Privetor-Client" to "android/2.1.50 (86)", "X-Privetor-Device" to "Google Pixel; Android 15"),
            clientHeaders("2.1.50", 86, "Google", "Pixel", "15"),
        )
        assertEquals(mapOf("X-Privetor-Client" to "android/3.0 (1)"), clientHeaders("3.0", 1, null, null, "15"))
    }
}
