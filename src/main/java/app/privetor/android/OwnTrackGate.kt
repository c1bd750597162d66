@file:JvmName("OwnTrackGateKt")

package app.privetor.android

import livekit.org.webrtc.RTCStats

/**
 * Tracks which local sender tracks are confirmed and which are sealed by an `ok`.
 */
class OwnTrackGate {
    private val confirmed = mutableMapOf<String, Long>()
    private val sealed = mutableSetOf<String>()

    /**
     * Only the first confirmation time is kept, so repeated confirmations never delay the
     * fallback.
     */
    fun confirmed(sid: String, now: Long) { confirmed.putIfAbsent(sid, now) }
    fun ok(sid: String) { sealed.add(sid) }

    /** Open once sealed, or once FALLBACK_MS has passed since the first confirmation. */
    fun open(sid: String, now: Long): Boolean =
        sid in sealed || confirmed[sid]?.let { now - it >= FALLBACK_MS } == true

    fun sealed(sid: String): Boolean = sid in sealed

    fun clear() {
        confirmed.clear()
        sealed.clear()
    }

    companion object {
        /**
         * Example: confirmed at 1000 ms opens by fallback from 3000 ms.
         */
        const val FALLBACK_MS = 2_000L
    }
}

/** Sum of packetsSent over outbound-rtp stats, or null if none report it. */
fun outboundPackets(stats: Collection<RTCStats>): Long? {
    val sent = stats.filter { it.type == "outbound-rtp" }
        .mapNotNull { (it.members["packetsSent"] as? Number)?.toLong() }
    // Null, not 0, when no outbound-rtp stat reports packetsSent.
    return sent.takeIf { it.isNotEmpty() }?.sum()
}
