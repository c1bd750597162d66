package app.privetor.android

import io.livekit.android.e2ee.KeyProvider

/**
 * The media client's key provider for one call, held to the keys that [CallEncryption.options]
 * set on [provider]: the own send key and the peer's receive key, each at index 0. No key can be
 * set or replaced through it, and a key asked for under any other identity or index is refused
 * (an empty key, as for a participant without one).
 */
internal class StrictKeyProvider(private val provider: KeyProvider) : KeyProvider {
    override fun setKey(key: String, participantId: String?, keyIndex: Int?) {
        error("key_refused")
    }

    override fun exportKey(participantId: String, keyIndex: Int?): ByteArray =
        if (keyIndex == null || keyIndex == 0) provider.exportKey(participantId, 0) else ByteArray(0)
}
