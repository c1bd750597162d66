/*
 * Runs one side of a signed ephemeral ECDH handshake for a call. Construction builds this side's
 * offer, signing its identity and fresh ephemeral public key together with the call ids. derive
 * checks the peer's offer, agrees a shared secret and mixes it with the transcript of both offers
 * into media keys, confirmations and a verification code. derive can succeed at most once per
 * instance.
 */
@file:JvmName("E2eeHandshakeKt")

package app.privetor.android

import java.security.KeyPair

import javax.crypto.KeyAgreement

class E2eeHandshake(
    val call: E2eeCallIds,
    val userId: String,
    val sessionId: String,
    identityKey: String,
    ephemeralKeys: KeyPair = E2eeCrypto.pair(),
    sign: (String) -> String
) {
    constructor(
        call: ServerCall,
        userId: String,
        sessionId: String,
        identityKey: String,
        ephemeralKeys: KeyPair = E2eeCrypto.pair(),
        sign: (String) -> String
    ) : this(call.e2eeIds, userId, sessionId, identityKey, ephemeralKeys, sign)

    /**
     * Nullable so derive can drop the pair after use; a later derive then fails at checkNotNull.
     */
    private var ephemeral: KeyPair? = ephemeralKeys

    /**
     * The signature starts empty because message leaves it out; copy then fills in the signature
     * over that message.
     */
    val offer: E2eeOffer = E2eeOffer(userId, sessionId, identityKey,
        E2eeCrypto.encode(ephemeralKeys.public.encoded), "").let {
        it.copy(signature = sign(it.message(call)))
    }

    fun derive(peer: E2eeOffer): E2eeKeys {
        // Requiring a different session id refuses this side's own offer.
        require(peer.userId == call.peer(userId) && peer.sessionId != sessionId)
        require(E2eeCrypto.verify(peer.identityKey, peer.message(call), peer.signature)) { "invalid_signature" }
        val secret = KeyAgreement.getInstance("ECDH").run {
            init(checkNotNull(ephemeral).private); doPhase(E2eeCrypto.publicKey(peer.ephemeralKey), true); generateSecret()
        }
        // Both sides put the caller's offer first, so they hash the same transcript.
        val ordered = if (userId == call.callerId) listOf(offer, peer) else listOf(peer, offer)
        val transcript = ordered.joinToString("\n") { it.message(call) }.toByteArray()
        // The root key is an HMAC keyed by the transcript hash over the ECDH secret; the secret is
        // zeroed right after.
        val root = E2eeCrypto.hmac(E2eeCrypto.hash(transcript), secret); secret.fill(0)
        fun key(label: String) = E2eeCrypto.expand(root, "Privetor-E2EE-v1/$label")
        // Labels use the owner's id, so this side's send key equals the peer's receive key. The
        // code is 20 bytes as hex in groups of 4, for example bytes 0x0A, 0x1B give "0A1B".
        return E2eeKeys(
            key("media/$userId"), key("media/${peer.userId}"),
            E2eeCrypto.encode(key("confirm/$userId")), key("confirm/${peer.userId}"),
            key("verification").take(20).joinToString("") { "%02X".format(it.toInt() and 255) }.chunked(4).joinToString(" "),
            "${peer.userId}:${peer.sessionId}").also { root.fill(0); ephemeral = null }
    }
}

val ServerCall.e2eeIds get() = E2eeCallIds(id, callerId, calleeId)
