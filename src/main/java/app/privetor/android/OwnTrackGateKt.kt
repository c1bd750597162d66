@file:JvmName("OwnTrackGateKt")

package app.privetor.android

import livekit.org.webrtc.RTCStats

/** Sum of packetsSent over outbound-rtp stats, or null if none report it. */
fun outboundPackets(stats: Collection<RTCStats>): Long? {
    val sent = stats.filter { it.type == "outbound-rtp" }
        .mapNotNull { (it.members["packetsSent"] as? Number)?.toLong() }
    // Null, not 0, when no outbound-rtp stat reports packetsSent.
    return sent.takeIf { it.isNotEmpty() }?.sum()
}
