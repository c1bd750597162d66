// Stand-in for the LiveKit client SDK (io.livekit:livekit-android): end-to-end encryption without
// frame cryptors. The keys are held here; a room compares key hashes instead of decrypting frames.
package io.livekit.android.e2ee

import livekit.LivekitModels

/**
 * Holds the frame encryption keys of a room's participants.
 *
 * The stand-in's interface has two members, all that the room and BaseKeyProvider need:
 * - [setKey] stores [key] for [participantId] (the identity "userId:sessionId") at [keyIndex];
 * - [exportKey] gives the key in use for a participant as bytes (UTF-8 of the key string), or an
 *   empty array when none is held. The room publishes the SHA-256 of its own key and compares a
 *   remote sender's published hash with the SHA-256 of what [exportKey] gives for that sender.
 */
interface KeyProvider {
    fun setKey(key: String, participantId: String?, keyIndex: Int? = 0)

    fun exportKey(participantId: String, keyIndex: Int? = 0): ByteArray
}

/** Keys per participant (or one shared key when [enableSharedKey]), in a ring of [keyRingSize]. */
class BaseKeyProvider(
    private val ratchetSalt: String = "LKFrameEncryptionKey",
    private val uncryptedMagicBytes: String = "LK-ROCKS",
    private val ratchetWindowSize: Int = 16,
    var enableSharedKey: Boolean = true,
    private val failureTolerance: Int = -1,
    private val keyRingSize: Int = 16,
    private val discardFrameWhenCryptorNotReady: Boolean = false,
) : KeyProvider {
    private val keys = HashMap<String, HashMap<Int, String>>()
    private val latest = HashMap<String, Int>()
    private val sharedKeys = HashMap<Int, String>()
    private var latestShared = 0

    @Synchronized
    override fun setKey(key: String, participantId: String?, keyIndex: Int?) {
        val index = Math.floorMod(keyIndex ?: 0, keyRingSize)
        if (enableSharedKey) {
            sharedKeys[index] = key
            latestShared = index
            return
        }
        // Without a shared key a key must name its participant.
        if (participantId == null) return
        keys.getOrPut(participantId) { HashMap() }[index] = key
        latest[participantId] = index
    }

    @Synchronized
    override fun exportKey(participantId: String, keyIndex: Int?): ByteArray {
        val key = if (enableSharedKey) {
            sharedKeys[keyIndex?.let { Math.floorMod(it, keyRingSize) } ?: latestShared]
        } else {
            val ring = keys[participantId]
            ring?.get(keyIndex?.let { Math.floorMod(it, keyRingSize) } ?: latest[participantId] ?: 0)
        }
        return key?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
    }
}

/** End-to-end encryption of a room: the key provider and the frame encryption type. */
class E2EEOptions(
    var keyProvider: KeyProvider = BaseKeyProvider(),
    var encryptionType: LivekitModels.Encryption.Type = LivekitModels.Encryption.Type.GCM,
)

/** A connected room's encryption; [enabled] once the room joined with [E2EEOptions]. */
class E2EEManager internal constructor(
    val keyProvider: KeyProvider,
    val encryptionType: LivekitModels.Encryption.Type,
) {
    @Volatile
    var enabled: Boolean = false
}

/** The frame encryption state of one track. */
enum class E2EEState {
    NEW,
    OK,
    KEY_RATCHETED,
    MISSING_KEY,
    ENCRYPTION_FAILED,
    DECRYPTION_FAILED,
    INTERNAL_ERROR,
}
