/*
 * Builds two handshake sides, each with a fresh identity key pair. Each side derives from the
 * other's offer and gets directional send and receive keys, a shared verification code, the peer
 * identity and a confirmation for the peer to verify. Separate tests check that reflected, foreign
 * or altered offers are refused without using up the ephemeral key. They also check that a hang-up
 * while the callee's pins are read leaves CallEncryption with no code, and that E2eeCrypto takes
 * only canonical encodings and P-256 keys.
 */
package app.privetor.android

import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Issue 6 at unit level: E2eeHandshake.derive, E2eeKeys.verifyConfirmation and E2eeCrypto. */
class E2eeHandshakeTest {
    /**
     * Call ID, caller and callee; only these two users are parties to the call.
     */
    private val ids = E2eeCallIds("call-1", "alice", "bob")

    /**
     * Each call makes a new identity pair, gives the handshake the encoded public key, and signs
     * with the private key.
     */
    private fun side(user: String, session: String, call: E2eeCallIds = ids): E2eeHandshake {
        val identity = E2eeCrypto.pair()
        return E2eeHandshake(call, user, session, E2eeCrypto.encode(identity.public.encoded), sign = { E2eeCrypto.sign(identity.private, it) })
    }

    @Test
    fun bothSidesDeriveMatchingKeysAndConfirmEachOther() {
        val caller = side("alice", "s1")
        val callee = side("bob", "s2")
        val a = caller.derive(callee.offer)
        val b = callee.derive(caller.offer)
        // The keys are directional: one side's send key is the other's receive key, and the two
        // keys of a side differ.
        assertArrayEquals(a.sendKey, b.receiveKey)
        assertArrayEquals(b.sendKey, a.receiveKey)
        assertFalse(a.sendKey.contentEquals(a.receiveKey))
        assertEquals(a.verificationCode, b.verificationCode)
        assertTrue(a.verificationCode, Regex("([0-9A-F]{4} ){9}[0-9A-F]{4}").matches(a.verificationCode))
        // The peer identity is the user and session joined by a colon.
        assertEquals("bob:s2", a.peerIdentity); assertEquals("alice:s1", b.peerIdentity)
        assertTrue(a.verifyConfirmation(b.confirmation)); assertTrue(b.verifyConfirmation(a.confirmation))
        // A side's own confirmation, a tampered one or garbage is refused.
        assertFalse(a.verifyConfirmation(a.confirmation))
        // Swapping the first character between 'A' and 'B' alters the confirmation while keeping
        // it valid base64 text.
        val tampered = b.confirmation.replaceRange(0, 1, if (b.confirmation[0] == 'A') "B" else "A")
        assertFalse(a.verifyConfirmation(tampered))
        assertFalse(a.verifyConfirmation("not base64!"))
        // Each ephemeral key serves one agreement.
        assertThrows(IllegalStateException::class.java) { caller.derive(callee.offer) }
    }

    @Test
    fun reflectedOrTamperedOffersAreRefused() {
        val caller = side("alice", "s1")
        val callee = side("bob", "s2")
        // Its own offer reflected back, or one from the same session.
        assertThrows(IllegalArgumentException::class.java) { caller.derive(caller.offer) }
        // The same session is refused even under another user.
        assertThrows(IllegalArgumentException::class.java) { caller.derive(side("bob", "s1").offer) }
        // A stranger to the call.
        assertThrows(IllegalArgumentException::class.java) { caller.derive(side("mallory", "s3").offer) }
        // A swapped ephemeral key, another identity key, or an offer signed for another call.
        val swapped = callee.offer.copy(ephemeralKey = side("bob", "s2").offer.ephemeralKey)
        // The signature covers the ephemeral key, so swapping that key is refused as an invalid
        // signature.
        assertEquals("invalid_signature", assertThrows(IllegalArgumentException::class.java) { caller.derive(swapped) }.message)
        val otherIdentity = callee.offer.copy(identityKey = side("bob", "s2").offer.identityKey)
        assertThrows(IllegalArgumentException::class.java) { caller.derive(otherIdentity) }
        // Signed by the callee but for call-2, so the call ID is part of what is checked.
        val otherCall = side("bob", "s2", ids.copy(id = "call-2")).offer
        assertThrows(IllegalArgumentException::class.java) { caller.derive(otherCall) }
        // The refusals spent nothing: the genuine offer still derives.
        assertEquals(callee.derive(caller.offer).verificationCode, caller.derive(callee.offer).verificationCode)
    }

    @Test
    fun aHangUpDuringKeyDerivationKeepsNoKeys() {
        // Starts as a no-op and is set to clear once the encryption object exists.
        var hangUp = {}
        // The callee's pins are read while its keys are derived; the hang-up lands right then.
        val pins = object : SessionStore {
            // Every pin read runs the hang-up, so the clear lands during key derivation.
            override fun read() = JSONObject().also { hangUp() }
            override fun write(value: JSONObject) = Unit
            override fun clear() = Unit
        }
        // The factory ignores its arguments and always gives the callee's handshake.
        val encryption = CallEncryption(pins) { _, _ -> side("bob", "s2") }
        hangUp = encryption::clear
        val offline = offlineApi(JSONObject().put("userId", "bob").put("sessionId", "s2"))
        // The caller's offer comes from a separate alice side, so the callee derives against a
        // genuine peer.
        val call = ServerCall("call-1", "alice", "bob", "audio", "ringing", 1, null, "2024-01-01T10:00:00Z", null, null, callerOffer = side("alice", "s1").offer)
        // The plain accept that follows fails offline; the hung-up call leaves no key material behind.
        runCatching { runBlocking { encryption.accept(offline, call, true) } }
        assertEquals("", encryption.verificationCode)
    }

    @Test
    fun cryptoAcceptsOnlyCanonicalP256Input() {
        // In base64, "QQ==" carries 8 bits of 65 with four zero leftover bits; "QR" leaves a one
        // bit there, so it is refused, and missing padding is refused too.
        assertEquals("noncanonical_key", assertThrows(IllegalArgumentException::class.java) { E2eeCrypto.decode("QR==") }.message)
        assertThrows(IllegalArgumentException::class.java) { E2eeCrypto.decode("QQ") }
        assertArrayEquals(byteArrayOf(65), E2eeCrypto.decode("QQ=="))
        // A P-384 key is refused as a public key.
        val p384 = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp384r1")) }.generateKeyPair()
        assertThrows(IllegalArgumentException::class.java) { E2eeCrypto.publicKey(E2eeCrypto.encode(p384.public.encoded)) }
        assertThrows(IllegalArgumentException::class.java) { E2eeCrypto.publicKey("A".repeat(257)) }
        val key = E2eeCrypto.pair()
        val public = E2eeCrypto.encode(key.public.encoded)
        val signature = E2eeCrypto.sign(key.private, "text")
        assertTrue(E2eeCrypto.verify(public, "text", signature))
        assertFalse(E2eeCrypto.verify(public, "text!", signature))
        // Verifying with a P-384 key, too long a signature or an undecodable key returns false
        // instead of throwing.
        assertFalse(E2eeCrypto.verify(E2eeCrypto.encode(p384.public.encoded), "text", E2eeCrypto.sign(p384.private, "text")))
        assertFalse(E2eeCrypto.verify(public, "text", "A".repeat(129)))
        assertFalse(E2eeCrypto.verify("garbage", "text", signature))
    }
}
