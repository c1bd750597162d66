/*
 * Unit rules for calls, checked without a server: how a ServerCall is parsed and measured, which
 * tones and audio routes go with its state, and small stateful helpers that time reconnect
 * screens, media returns, the opening of own tracks, encrypted subscriptions and frame recovery.
 * Each stateful helper takes the current time in milliseconds as an argument, so the timings are
 * checked by passing chosen numbers, not by waiting. The remaining checks feed a call and some
 * flags into pure predicates that decide drops, returns, picture-in-picture, screen blanking and
 * encryption reports.
 */
package app.privetor.android

import io.livekit.android.events.DisconnectReason
import java.io.IOException
import livekit.org.webrtc.RTCStats
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The call rules that jobs 11, 13, 14 and 15 rest on. */
class CallRulesTest {
    /**
     * Builds a call between caller "a" and callee "b"; by default it is active call "c1" created
     * at the instant t0 stands for.
     */
    private fun call(
        state: String = "active",
        reason: String? = null,
        connectedAt: String? = null,
        endedAt: String? = null,
        receivedAt: String? = null,
        deadline: String? = null,
        id: String = "c1",
        createdAt: String = "2024-01-01T10:00:00Z",
    ) = ServerCall(id, "a", "b", "audio", state, 1, reason, createdAt, connectedAt, endedAt, receivedAt, deadline)

    /**
     * Epoch milliseconds of the default creation time, so t0 + n means n ms after the call was
     * created.
     */
    private val t0 = java.time.Instant.parse("2024-01-01T10:00:00Z").toEpochMilli()

    @Test
    fun serverCallParsesAndMeasures() {
        val json = JSONObject().put("id", "c1").put("callerId", "a").put("calleeId", "b").put("media", "video")
            .put("state", "ringing").put("version", 3).put("reason", JSONObject.NULL).put("createdAt", "2024-01-01T10:00:00Z")
            .put("connectedAt", "").put("endedAt", JSONObject.NULL).put("deadline", "2024-01-01T10:00:30Z")
            .put("videoRequest", JSONObject().put("id", "v").put("from", "a").put("state", "pending").put("expiresAt", "2024-01-01T10:01:00Z"))
            .put("peer", JSONObject().put("id", "b").put("name", "Bea").put("publicId", "123456789"))
        val parsed = ServerCall.parse(json)
        // An explicit JSON null and an empty string both parse to null.
        assertNull(parsed.reason); assertNull(parsed.connectedAt); assertNull(parsed.endedAt)
        assertEquals(VideoRequest("v", "a", "pending", "2024-01-01T10:01:00Z"), parsed.videoRequest)
        assertEquals(ServerPerson("b", "Bea", "123456789"), parsed.peerPerson)
        // A peer who is not a party, and an offer not from the caller, are dropped.
        val offer = E2eeOffer("x", "s", "k", "e", "sig")
        // Peer "z" is neither "a" nor "b", and the offer's user "x" is not the caller "a".
        val foreign = ServerCall.parse(JSONObject(json.toString()).put("peer", JSONObject().put("id", "z").put("name", "Z"))
            .put("callerOffer", offer.item()))
        assertNull(foreign.peerPerson); assertNull(foreign.callerOffer)
        // The same offer under the caller's id is kept unchanged.
        assertEquals(offer.copy(userId = "a"), ServerCall.parse(JSONObject(json.toString()).put("callerOffer", offer.copy(userId = "a").item())).callerOffer)
        // toJson and parse round-trip to an equal call.
        assertEquals(parsed, ServerCall.parse(parsed.toJson()))

        // Ring time: the deadline when given, else 45 s after creation; bad timestamps give 0.
        assertEquals(30_000L, parsed.remainingRingMillis(t0))
        assertEquals(-5_000L, parsed.remainingRingMillis(t0 + 35_000))
        // No deadline: 45 000 from creation.
        assertEquals(45_000L, call(state = "ringing").remainingRingMillis(t0))
        // An unparseable creation time yields 0.
        assertEquals(0L, call(createdAt = "yesterday").remainingRingMillis(t0))

        // Whole seconds of a connected call, truncated; a running call counts to now.
        assertEquals(90, call(connectedAt = "2024-01-01T10:00:00Z", endedAt = "2024-01-01T10:01:30.900Z").seconds())
        // Still connected: counted up to the given now, 12.5 s giving 12.
        assertEquals(12, call(connectedAt = "2024-01-01T10:00:00Z").seconds(t0 + 12_500))
        assertEquals(0, call().seconds(t0 + 5_000))
        // An end before the connect gives 0, not a negative count.
        assertEquals(0, call(connectedAt = "2024-01-01T10:00:10Z", endedAt = "2024-01-01T10:00:00Z").seconds())
        assertEquals(0, call(connectedAt = "bad").seconds(t0))

        // The caller's app ends any live call; the callee's only once it has left ringing.
        assertTrue(call(state = "ringing").endsWithApp("a"))
        assertFalse(call(state = "ringing").endsWithApp("b"))
        assertTrue(call(state = "connecting").endsWithApp("b"))
        assertFalse(call(state = "ended").endsWithApp("a"))
    }

    @Test
    fun callAudioPicksTonesAndRoutes() {
        val received = call(state = "ringing", receivedAt = "2024-01-01T10:00:01Z")
        // The call was received 1 s after creation; with the third argument at 1 000 ringback
        // plays, at 999 or null the connecting tone.
        assertEquals(RingingTone.RINGBACK, received.ringingTone("c1", "a", 1_000, t0))
        assertEquals(RingingTone.CONNECTING, received.ringingTone("c1", "a", 999, t0))
        assertEquals(RingingTone.CONNECTING, received.ringingTone("c1", "a", null, t0))
        // Without the callee's receipt, the delivery time alone gives no ringback.
        assertEquals(RingingTone.CONNECTING, call(state = "ringing").ringingTone("c1", "a", 5_000, t0))
        // A different call id, or user "b" (the callee), gets no tone at all.
        assertNull(received.ringingTone("other", "a", 5_000, t0))
        assertNull(received.ringingTone("c1", "b", 5_000, t0))
        // Outside ringing there is no tone even with a receipt.
        assertNull(call(state = "connecting", receivedAt = "x").ringingTone("c1", "a", 5_000, t0))
        // At 45 s after creation the ring time is used up, so no tone.
        assertNull(received.ringingTone("c1", "a", 5_000, t0 + 45_000))

        // The far side ending a completed call plays busy; ending it here, or a declined or
        // still-active call, plays nothing.
        assertEquals(CallTone.busy, call(state = "ended", reason = "completed").hangupTone(endedHere = false))
        assertNull(call(state = "ended", reason = "completed").hangupTone(endedHere = true))
        assertNull(call(state = "ended", reason = "declined").hangupTone(endedHere = false))
        assertNull(call(state = "active", reason = "completed").hangupTone(endedHere = false))

        fun ended(reason: String, receivedAt: String? = null, connectedAt: String? = null) =
            call(state = "ended", reason = reason, receivedAt = receivedAt, connectedAt = connectedAt)
        // Ends that never reached the callee report unavailable with the unreachable tone to the
        // caller.
        assertEquals(UNAVAILABLE to CallTone.unreachable, ended("unavailable").unreached("a"))
        assertEquals(UNAVAILABLE to CallTone.unreachable, ended("session_ended").unreached("a"))
        assertEquals(UNAVAILABLE to CallTone.unreachable, ended("no_answer").unreached("a"))
        // Once the callee has a receipt, no_answer is not unreachable.
        assertNull(ended("no_answer", receivedAt = "2024-01-01T10:00:01Z").unreached("a"))
        // Declined before connecting gives busy, but only for the caller "a".
        assertEquals(BUSY to CallTone.busy, ended("declined").unreached("a"))
        assertNull(ended("declined").unreached("b"))
        assertNull(ended("declined", connectedAt = "2024-01-01T10:00:01Z").unreached("a"))
        assertNull(ended("cancelled").unreached("a"))
        assertNull(call(state = "ringing", reason = "declined").unreached("a"))
        assertEquals(2_500L, CallTone.busy.durationMillis)

        // Routes: a new headset wins; a manual pick stays unless it just disappeared.
        val headset: (String) -> Boolean = { it.startsWith("head") }
        // "headB" is new in the current list and matches the headset test, so it replaces the
        // manual speaker pick.
        assertEquals("headB", manualAudio("speaker", listOf("speaker", "ear"), listOf("speaker", "ear", "headB"), emptySet(), headset))
        // A headset already present earlier does not displace the manual pick.
        assertEquals("ear", manualAudio("ear", listOf("speaker", "ear", "headB"), listOf("speaker", "ear", "headB"), emptySet(), headset))
        // A new headset listed in the fourth argument does not win.
        assertEquals("ear", manualAudio("ear", listOf("ear"), listOf("ear", "headB"), setOf("headB"), headset))
        // The manual pick "headA" was in the previous list and is now gone, so no pick remains.
        assertNull(manualAudio("headA", listOf("ear", "headA"), listOf("ear"), emptySet(), headset))
        // "ear" was not in the previous list, so its absence now is not a disappearance and the
        // pick stays.
        assertEquals("ear", manualAudio("ear", emptyList(), listOf("speaker"), emptySet(), headset))
    }

    @Test
    fun reconnectingIsShownAfterItsGrace() {
        val grace = ReconnectingGrace()
        val reconnecting = call(state = "reconnecting")
        assertNull(grace.update(call(), 0)); assertFalse(grace.shown(call(), 0))
        // Entering reconnecting at 5 000 returns the 1 000 ms still to wait; at 5 400, 600 remain;
        // from 6 000 nothing is left and the screen shows.
        assertEquals(1_000L, grace.update(reconnecting, 5_000))
        assertEquals(600L, grace.update(reconnecting, 5_400)); assertFalse(grace.shown(reconnecting, 5_400))
        assertNull(grace.update(reconnecting, 6_000)); assertTrue(grace.shown(reconnecting, 6_000))
        // Another call in reconnecting waits its own period.
        assertEquals(1_000L, grace.update(call(state = "reconnecting", id = "c2"), 6_000))
        // The grace now follows "c2", so "c1" counts as not shown.
        assertFalse(grace.shown(reconnecting, 7_000))
        // Leaving reconnecting resets: re-entering the same call waits again.
        grace.update(reconnecting, 7_000); grace.update(reconnecting, 9_000); assertTrue(grace.shown(reconnecting, 9_000))
        grace.update(call(), 9_100)
        assertEquals(1_000L, grace.update(reconnecting, 9_200)); assertFalse(grace.shown(reconnecting, 9_200))
    }

    @Test
    fun mediaReturnPausesAndExpires() {
        // Before any loss the full 60 000 ms budget is reported, whatever the time passed.
        val r = MediaReturn()
        assertEquals(60_000L, r.leftMillis(123)); assertEquals(0L, r.pauseMillis)
        r.lost(0)
        // The budget runs from the first loss at 0, so 50 000 remain at 10 000; the first loss has
        // no pause.
        assertEquals(0L, r.pauseMillis); assertEquals(50_000L, r.leftMillis(10_000))
        val pauses = (1..5).map { r.lost(it * 100L); r.pauseMillis }
        // Later pauses double from 1 000 and stop at 5 000.
        assertEquals(listOf(1_000L, 2_000L, 4_000L, 5_000L, 5_000L), pauses)
        assertFalse(r.expired(59_999)); assertTrue(r.expired(60_000)); assertEquals(0L, r.leftMillis(70_000))
        // A connection shorter than STEADY_MS keeps the budget and counts on.
        r.connected(1_000); r.lost(5_000)
        assertEquals(5_000L, r.pauseMillis); assertEquals(0L, r.leftMillis(60_000))
        // One that held for STEADY_MS starts a fresh minute with no failures.
        r.connected(10_000); r.lost(20_000)
        assertEquals(0L, r.pauseMillis); assertEquals(60_000L, r.leftMillis(20_000))
    }

    @Test
    fun ownTracksOpenWhenSealedOrAfterTheFallback() {
        val gate = OwnTrackGate()
        assertFalse(gate.open("t", 0))
        gate.confirmed("t", 1_000); gate.confirmed("t", 2_500)
        // With confirmations at 1 000 and 2 500 the track opens at 3 000 but not at 2 999.
        assertFalse(gate.open("t", 2_999)); assertTrue(gate.open("t", 3_000))
        gate.ok("u")
        // ok seals a track, which opens at once; the other track is not sealed by it.
        assertTrue(gate.open("u", 0)); assertTrue(gate.sealed("u")); assertFalse(gate.sealed("t"))
        gate.clear()
        // clear forgets both the sealed track and the timed one.
        assertFalse(gate.open("t", 10_000)); assertFalse(gate.open("u", 10_000))
    }

    @Test
    fun encryptedSubscriptionsAreRequestedAndThrottled() {
        val subs = EncryptedSubscriptions()
        val a = EncryptedTrack("a", "peer", true, false)
        val b = EncryptedTrack("b", "peer", true, true)
        // Track "b" differs from "a" only in its last flag, and only "a" is requested.
        assertEquals(listOf("a"), subs.requests(listOf(a, b), "peer", 1_000))
        assertEquals(emptyList<String>(), subs.requests(listOf(a), "peer", 4_999))
        // A repeat request for the same track waits 4 000 ms: not at 4 999, again at 5 000.
        assertEquals(listOf("a"), subs.requests(listOf(a), "peer", 5_000))
        // A track that leaves and comes back is requested at once.
        subs.requests(emptyList(), "peer", 5_100)
        assertEquals(listOf("a"), subs.requests(listOf(a), "peer", 5_200))
        // A track from any identity other than the given peer is refused with "unexpected_media";
        // an unencrypted track is refused as well.
        val foreign = assertThrows(IllegalArgumentException::class.java) {
            subs.requests(listOf(a.copy(identity = "other")), "peer", 6_000)
        }
        assertEquals("unexpected_media", foreign.message)
        assertThrows(IllegalArgumentException::class.java) { subs.requests(listOf(a.copy(encrypted = false)), "peer", 6_000) }
    }

    @Test
    fun frameRecoveryJudgesFailuresSilenceAndStalls() {
        val f = FrameRecovery()
        f.start("c1")
        f.failed("t", 1_000); f.failed("t", 5_000)
        assertFalse(f.expired(setOf("t"), setOf("t"), 15_999))
        // Failures from 1 000 expire 15 000 ms after the first one: at 16 000, not at 15 999.
        assertTrue(f.expired(setOf("t"), setOf("t"), 16_000))
        // A failure of an inactive track restarts its clock; one of a gone track is forgotten.
        assertFalse(f.expired(setOf("t"), emptySet(), 16_000))
        // After the inactive pass at 16 000 the clock starts over, so expiry moves to 31 000.
        assertFalse(f.expired(setOf("t"), setOf("t"), 30_999)); assertTrue(f.expired(setOf("t"), setOf("t"), 31_000))
        // The pass with no tracks forgets "t", so even at 90 000 it does not expire.
        assertFalse(f.expired(emptySet(), emptySet(), 40_000)); assertFalse(f.expired(setOf("t"), setOf("t"), 90_000))

        // Audio missing since the first call at 0 counts as lost from 30 000.
        assertFalse(f.audioLost(false, 0)); assertFalse(f.audioLost(false, 29_999)); assertTrue(f.audioLost(false, 30_000))
        // Audio present resets the clock, so missing again at 40 000 starts a new count.
        assertFalse(f.audioLost(true, 30_001)); assertFalse(f.audioLost(false, 40_000))
        // Before confirmation nothing lapses.
        assertFalse(f.lapsed(setOf("t"), 100_000))

        f.failed("t", 50_000)
        f.peerAudioOk("t")
        // peerAudioOk confirms the call; after that, failures no longer expire and missing audio
        // is no longer reported lost.
        assertTrue(f.confirmed)
        assertFalse(f.expired(setOf("t"), setOf("t"), 200_000))
        assertFalse(f.audioLost(false, 200_000))
        // Confirmed: missing audio since 40 000 has lapsed; with audio back, a stalled counter lapses after 2 s.
        assertTrue(f.lapsed(emptySet(), 42_000))
        f.audioLost(true, 42_000)
        f.received("t", 5, 5_000); f.received("t", 5, 6_500)
        // The packet count first seen at 5 000 did not move by 6 500, so it lapses at 7 000, 2 000
        // ms after 5 000.
        assertFalse(f.lapsed(setOf("t"), 6_999)); assertTrue(f.lapsed(setOf("t"), 7_000))
        // A higher count at 6 900 restarts the stall clock, so 8 000 does not lapse.
        f.received("t", 6, 6_900); assertFalse(f.lapsed(setOf("t"), 8_000))
        // A null count does not lead to a lapse, even much later.
        f.received("t", null, 8_000); assertFalse(f.lapsed(setOf("t"), 20_000))
        // A failure of "t" at 10 000 lapses by 12 000, but only for the set that holds "t".
        f.failed("t", 10_000); assertTrue(f.lapsed(setOf("t"), 12_000)); assertFalse(f.lapsed(setOf("u"), 12_000))

        // Restarting the same call keeps its confirmation; a new call drops it.
        f.start("c1"); assertTrue(f.confirmed)
        f.start("c2"); assertFalse(f.confirmed)

        fun stats(type: String, kind: String, packets: Any) = RTCStats(0.0, type, "$type$kind$packets", mapOf("kind" to kind, "packetsReceived" to packets))
        // Only inbound-rtp audio is summed, Int and Long counts alike: 5 + 7 = 12.
        assertEquals(12L, inboundAudioPackets(listOf(stats("inbound-rtp", "audio", 5), stats("inbound-rtp", "audio", 7L),
            stats("inbound-rtp", "video", 100), stats("outbound-rtp", "audio", 100))))
        // With no inbound audio the result is null, not zero.
        assertNull(inboundAudioPackets(listOf(stats("inbound-rtp", "video", 3))))
    }

    @Test
    fun callStateRulesDecideDropsReturnsAndScreens() {
        val live = call(state = "active", connectedAt = "2024-01-01T10:00:01Z")
        fun drop(call: ServerCall? = live, ending: Boolean = false, joining: Boolean = false, checking: Boolean = false,
                 permitted: Boolean = true, removed: Boolean = false) =
            droppedMediaOutcome("c1", call, ending, joining, checking, permitted, removed)
        assertEquals(DropOutcome.RETURN, drop())
        // Removal wins over joining and a missing permission.
        assertEquals(DropOutcome.REMOVED, drop(removed = true, joining = true, permitted = false))
        // Ending overrides even a removal, and no call gives no outcome.
        assertNull(drop(ending = true, removed = true)); assertNull(drop(call = null))
        // A call other than "c1", or one not yet connected, gives no outcome.
        assertNull(drop(call = live.copy(id = "c2"))); assertNull(drop(call = call(state = "ringing")))
        // Each of joining, checking or a missing permission alone blocks the return.
        assertNull(drop(joining = true)); assertNull(drop(checking = true)); assertNull(drop(permitted = false))

        // Picture-in-picture needs a live call in the room, not ending, with remote video or the
        // camera on.
        assertTrue(callPictureInPicture(live, inRoom = true, ending = false, remoteVideo = true, camera = false))
        assertTrue(callPictureInPicture(live, inRoom = true, ending = false, remoteVideo = false, camera = true))
        assertFalse(callPictureInPicture(live, inRoom = true, ending = false, remoteVideo = false, camera = false))
        assertFalse(callPictureInPicture(live, inRoom = false, ending = false, remoteVideo = true, camera = true))
        assertFalse(callPictureInPicture(live, inRoom = true, ending = true, remoteVideo = true, camera = true))
        assertFalse(callPictureInPicture(call(state = "ringing"), inRoom = true, ending = false, remoteVideo = true, camera = true))
        // It goes away with no call, an ended call, or when the second flag is true.
        assertTrue(callPictureInPictureGone(null, false)); assertTrue(callPictureInPictureGone(call(state = "ended"), false))
        assertTrue(callPictureInPictureGone(live, true)); assertFalse(callPictureInPictureGone(live, false))

        // Returning needs both ids set to the call, the call live, and none of joining, checking
        // or ending.
        assertTrue(canReturnToCall(live, "c1", "c1", joining = false, checking = false, ending = false))
        assertFalse(canReturnToCall(live, null, "c1", joining = false, checking = false, ending = false))
        assertFalse(canReturnToCall(live, "c1", null, joining = false, checking = false, ending = false))
        assertFalse(canReturnToCall(live, "c1", "c1", joining = true, checking = false, ending = false))
        assertFalse(canReturnToCall(live, "c1", "c1", joining = false, checking = true, ending = false))
        assertFalse(canReturnToCall(live, "c1", "c1", joining = false, checking = false, ending = true))
        assertFalse(canReturnToCall(call(state = "ended"), "c1", "c1", joining = false, checking = false, ending = false))

        // The connection counts as lost for a live call only while the second argument is null and
        // nothing is checking or ending.
        assertTrue(callConnectionLost(live, null, checking = false, ending = false))
        assertFalse(callConnectionLost(live, "c1", checking = false, ending = false))
        assertFalse(callConnectionLost(live, null, checking = true, ending = false))
        assertFalse(callConnectionLost(live, null, checking = false, ending = true))
        assertFalse(callConnectionLost(call(state = "ringing"), null, checking = false, ending = false))
        // A lost call is ended only when the third id differs from the call's own id and the
        // second argument is null.
        assertTrue(endsLostCall(live, null, "c0", checking = false, ending = false))
        assertFalse(endsLostCall(live, null, "c1", checking = false, ending = false))
        assertFalse(endsLostCall(live, "c1", null, checking = false, ending = false))

        assertEquals("Соединяем…", returningStatus(call(state = "connecting")))
        assertEquals("Восстанавливаем связь…", returningStatus(live))

        // Only the 409 "call_not_joinable" failure means media was refused; other API failures and
        // I/O errors do not.
        assertTrue(mediaRefused(ApiFailure(409, "call_not_joinable")))
        assertFalse(mediaRefused(ApiFailure(503, "unavailable")))
        assertFalse(mediaRefused(ApiFailure(401, "invalid_token")))
        assertFalse(mediaRefused(IOException("reset")))
        // These four disconnect reasons mean the server removed the media; a client-initiated
        // disconnect or null does not.
        listOf(DisconnectReason.PARTICIPANT_REMOVED, DisconnectReason.ROOM_DELETED, DisconnectReason.ROOM_CLOSED,
            DisconnectReason.DUPLICATE_IDENTITY).forEach { assertTrue(it.name, mediaRemovedByServer(it)) }
        assertFalse(mediaRemovedByServer(DisconnectReason.CLIENT_INITIATED)); assertFalse(mediaRemovedByServer(null))

        // The screen blanks for audio-only calls on the earpiece that are active, or ringing when
        // outgoing, and not ending.
        assertTrue(shouldBlankCallScreen("active", outgoing = false, audioOnly = true, earpiece = true, ending = false))
        assertTrue(shouldBlankCallScreen("ringing", outgoing = true, audioOnly = true, earpiece = true, ending = false))
        assertFalse(shouldBlankCallScreen("ringing", outgoing = false, audioOnly = true, earpiece = true, ending = false))
        assertFalse(shouldBlankCallScreen("active", outgoing = true, audioOnly = false, earpiece = true, ending = false))
        assertFalse(shouldBlankCallScreen("active", outgoing = true, audioOnly = true, earpiece = false, ending = false))
        assertFalse(shouldBlankCallScreen("active", outgoing = true, audioOnly = true, earpiece = true, ending = true))
        assertFalse(shouldBlankCallScreen("ended", outgoing = true, audioOnly = true, earpiece = true, ending = false))
    }

    @Test
    fun encryptionFailuresCountOnlyForTheLiveCall() {
        val live = call()
        // A failure counts only for the live call with the same id while not ending.
        assertTrue(encryptionFailureIsCurrent("c1", live, ending = false))
        assertFalse(encryptionFailureIsCurrent("c1", live, ending = true))
        assertFalse(encryptionFailureIsCurrent("c2", live, ending = false))
        assertFalse(encryptionFailureIsCurrent("c1", call(state = "ringing"), ending = false))
        assertFalse(encryptionFailureIsCurrent("c1", null, ending = false))
        // It is reported when the fourth argument is null, is this same call, or is an ended call
        // with another id.
        assertTrue(shouldReportEncryptionFailure("c1", live, false, null))
        assertTrue(shouldReportEncryptionFailure("c1", live, false, live))
        assertTrue(shouldReportEncryptionFailure("c1", live, false, call(state = "ended", id = "c0")))
        // An ended copy of the same call, or the third flag set, suppresses the report.
        assertFalse(shouldReportEncryptionFailure("c1", live, false, call(state = "ended")))
        assertFalse(shouldReportEncryptionFailure("c1", live, true, null))
    }
}
