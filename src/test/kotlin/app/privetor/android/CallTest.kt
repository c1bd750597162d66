/*
 * Drives two app instances through a video call under Robolectric, then a third instance through a
 * busy and an unreachable case. Every step waits on view-model state or screen texts through
 * waitUntil, so the order matters: the callee must be ringing before the ringback plays and the
 * call is accepted, and both sides must be encrypted before they are checked as active and their
 * keys are compared. In the second test, the first call keeps the callee busy for the third
 * caller, and signing the callee out then makes it unreachable.
 */
package app.privetor.android

import android.media.ToneGenerator
import io.livekit.android.room.track.Track
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Job 11: two app instances, a video call placed, rung, answered, encrypted and joined; busy and unreachable held. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CallTest {
    /**
     * Ten groups of four uppercase hex digits joined by single spaces: 10 × 4 + 9 = 49 characters.
     */
    private val codeShape = Regex("([0-9A-F]{4} ){9}[0-9A-F]{4}")

    @Test
    fun videoCallRingsThenIsEncryptedAndJoined() {
        allowMedia()
        val callerScreen = launch()
        val caller = vm(callerScreen)
        signUp(caller, "Caller")
        val calleeScreen = launchSecond()
        val callee = vm(calleeScreen)
        signUp(callee, "Callee")
        caller.startCall(ServerPerson(callee.userId, "Callee"), true)
        waitUntil("the call rings on the callee", 30) { callee.call?.state == "ringing" }
        waitUntil("the incoming screen", 30) { "Входящий видеозвонок" in texts(calleeScreen) }
        assertTrue(texts(calleeScreen).containsAll(listOf("Caller", "Ответить", "Видео", "Отклонить")))
        screenshotOf(calleeScreen, "call-incoming")
        // The ringback starts once the callee's app has acknowledged the call.
        waitUntil("the ringback", 20) { ToneGenerator.TONE_SUP_RINGTONE in playedTones() }
        // Checked only after the ringback, which plays once the callee has acknowledged, so the
        // caller's call already holds the receipt time.
        assertTrue(caller.call?.receivedAt != null)
        assertTrue(texts(callerScreen).containsAll(listOf("Callee", "Вызов…", "Отменить")))
        screenshotOf(callerScreen, "call-outgoing")

        callee.acceptCall(true)
        // Encryption is awaited before the active state, and the active state before the keys are
        // read from the rooms.
        waitUntil("both sides encrypted", 40) { caller.encryptionReady && callee.encryptionReady }
        waitUntil("active", 30) { caller.call?.state == "active" && callee.call?.state == "active" }
        // A missing code turns into a string that fails the shape match as an assertion, not as a
        // null error.
        val code = caller.securityCode.orEmpty()
        assertTrue(code, codeShape.matches(code))
        assertEquals(code, callee.securityCode)
        // Each side's send key, as handed to the media client, is the other's receive key.
        val rooms = listOf(caller.room!!, callee.room!!)
        // Looping over both local identities checks both directions: the caller's key exported
        // from both rooms, then the callee's.
        rooms.map { it.localParticipant.identity!!.value }.forEach { identity ->
            val keys = rooms.map { it.e2eeManager!!.keyProvider.exportKey(identity) }
            assertTrue(keys[0].isNotEmpty())
            assertArrayEquals(keys[0], keys[1])
        }
        // Each side pinned the other's identity key. (Both instances share one pin and one identity store
        // here, where each device has its own, so one side's write may overwrite the other's.)
        val app = RuntimeEnvironment.getApplication()
        val identities = SessionVault(app, "privetor_e2ee_identity").read()
        // Decodes the encoded key, hashes it and encodes the hash; a null key gives a null
        // fingerprint.
        fun fingerprint(key: String?) = key?.let { E2eeCrypto.encode(E2eeCrypto.hash(E2eeCrypto.decode(it))) }
        // The entry name is the encoded hash of the server URL joined to the callee's user ID,
        // with '/' replaced by '_'.
        val calleeKey = identities.optJSONObject("privetor.e2ee." + E2eeCrypto.encode(E2eeCrypto.hash(
            "${Stub.server.url}${callee.userId}".toByteArray())).replace('/', '_'))?.getString("publicKey")
        // Pin names are server URL, owner, peer: the callee pins the caller's offer key, and the
        // caller pins the callee's stored key.
        val expected = mapOf("${callee.userId}:${caller.userId}" to fingerprint(callee.call!!.callerOffer!!.identityKey),
            "${caller.userId}:${callee.userId}" to fingerprint(calleeKey)).mapKeys { "${Stub.server.url}:${it.key}" }
        // Strict, so damaged pin data fails the read instead of reading as empty.
        val store = SessionVault(app, "privetor_e2ee_trust", true)
        // One pin is enough, since the shared store may keep only the last write.
        waitUntil("a pin written") { expected.keys.any(store.read()::has) }
        val pins = store.read()
        // Only pins that are present and have a known key are compared, against the first element
        // of each pin's array.
        expected.filter { pins.has(it.key) && it.value != null }.forEach { (pin, key) -> assertEquals(key, pins.getJSONArray(pin).getString(0)) }
        // The media room: the peer and its microphone and camera, video both ways.
        waitUntil("video both ways") { caller.remoteVideo != null && callee.remoteVideo != null && caller.localVideo != null }
        val peer = caller.room!!.remoteParticipants.values.single()
        assertEquals(rooms[1].localParticipant.identity, peer.identity)
        assertEquals(setOf(Track.Source.MICROPHONE, Track.Source.CAMERA), peer.trackPublications.values.map { it.source }.toSet())
        waitUntil("the code on screen") { "Код проверки $code" in texts(callerScreen) }
        assertTrue(texts(calleeScreen).contains("Код проверки $code"))
        screenshotOf(callerScreen, "call-in-call")
        caller.endCall()
        // A side with no call counts as ended as well.
        waitUntil("ended on both", 30) { caller.call?.terminal != false && callee.call?.terminal != false }
    }

    @Test
    fun busyAndUnreachableAreHeldWithTheirToneAndText() {
        val first = vm(launch())
        signUp(first, "First")
        val callee = vm(launchSecond())
        signUp(callee, "Busy")
        // A separate session name makes this instance a third user, distinct from the callee.
        val thirdScreen = launchSecond("third_session")
        val third = vm(thirdScreen)
        signUp(third, "Third")
        first.startCall(ServerPerson(callee.userId, "Busy"), false)
        waitUntil("the first call rings", 30) { callee.call?.state == "ringing" }

        // The callee is still ringing with the first call, so this one meets a busy callee.
        third.startCall(ServerPerson(callee.userId, "Busy"), false)
        waitUntil("busy held") { third.unreached != null }
        assertEquals(BUSY, third.unreached?.text)
        waitUntil("the notice on screen") { texts(thirdScreen).containsAll(listOf("Busy", BUSY, "Позвонить ещё раз")) }
        screenshotOf(thirdScreen, "call-unreached")
        waitUntil("the busy tone") { ToneGenerator.TONE_SUP_BUSY in playedTones() }
        waitUntil("the notice released after its tone") { third.unreached == null && !third.showCall }

        // Once the callee has no session left, a call to it is unreachable.
        first.endCall()
        // Waiting until the callee is no longer busy means the next refusal comes from the missing
        // session, not from the first call.
        waitUntil("the first call ended") { callee.call?.terminal == true && !callee.busy }
        // Kept before sign-out, so the next call still targets this user.
        val calleeId = callee.userId
        callee.logout()
        waitUntil("signed out") { !callee.signedIn }
        third.startCall(ServerPerson(calleeId, "Busy"), false)
        waitUntil("unreachable held") { third.unreached != null }
        assertEquals(UNAVAILABLE, third.unreached?.text)
        // The reason tells this refusal apart from the busy one above.
        assertEquals("unavailable", third.call?.reason)
        waitUntil("the notice on screen") { UNAVAILABLE in texts(thirdScreen) }
        waitUntil("the unreachable tone") { ToneGenerator.TONE_SUP_CONGESTION in playedTones() }
        waitUntil("the notice released") { third.unreached == null }
        assertFalse(third.showCall)
    }
}
