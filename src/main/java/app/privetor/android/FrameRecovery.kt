package app.privetor.android

import livekit.org.webrtc.RTCStats

/**
 * Tracks media failures, missing inbound audio and stalled packet counters of
 * one call, and decides when they have lasted too long.
 */
internal class FrameRecovery {
    private var callId: String? = null
    var confirmed = false
        private set
    private val failures = mutableMapOf<String, Long>()
    private var audioMissingSince: Long? = null
    private val packets = mutableMapOf<String, Pair<Long, Long>>()

    fun start(id: String) {
        // Only a new call id drops confirmation. Restarting the same call keeps it, but per-track
        // state is always cleared.
        if (id != callId) {
            callId = id
            confirmed = false
        }
        clear()
    }

    /** The first failure of a track opens its recovery window. */
    fun failed(track: String, now: Long) {
        // putIfAbsent keeps the first start, so repeated failures do not push the window back.
        failures.putIfAbsent(track, now)
    }

    fun healthy(track: String) {
        failures.remove(track)
    }

    /** Peer audio arrived: marks the call as confirmed and the track as healthy. */
    fun peerAudioOk(track: String) {
        confirmed = true
        healthy(track)
    }

    /**
     * Records the inbound packet count of a track and when it last changed.
     * A null count forgets the track.
     */
    fun received(track: String, count: Long?, now: Long) {
        if (count == null) {
            packets.remove(track)
            return
        }
        val seen = packets[track]
        // Only a changed count resets the time, so the stored time marks when the counter last
        // moved.
        if (seen?.first != count) {
            packets[track] = count to now
        }
    }

    fun clear() {
        failures.clear()
        audioMissingSince = null
        packets.clear()
    }

    fun expired(tracks: Set<String>, activeTracks: Set<String>, now: Long): Boolean {
        failures.keys.retainAll(tracks)
        failures.keys
            .filterNot(activeTracks::contains)
            // Failures of tracks that are not active restart their clock.
            .forEach { failures[it] = now }
        // Only unconfirmed calls expire here. A failure recorded at 1000 expires once now reaches
        // 16000.
        return !confirmed && failures.values.any { now - it >= 15000L }
    }

    /**
     * Starts a stopwatch while inbound audio is absent and reports when it has
     * been absent long enough before the call was confirmed.
     */
    fun audioLost(hasAudio: Boolean, now: Long): Boolean {
        if (hasAudio) {
            audioMissingSince = null
            return false
        }
        // The first pass without audio starts the stopwatch, and later passes keep that start.
        val missingSince = audioMissingSince ?: now.also { audioMissingSince = it }
        return !confirmed && now - missingSince >= 30000L
    }

    /**
     * After the call was confirmed, reports when missing audio, a failure of an
     * active audio track or a stalled packet counter has lasted past the grace.
     */
    fun lapsed(activeAudio: Set<String>, now: Long): Boolean {
        // Stall times are kept only for active audio tracks.
        packets.keys.retainAll(activeAudio)
        if (confirmed) {
            val started =
                listOfNotNull(audioMissingSince) +
                    activeAudio.mapNotNull(failures::get) +
                    activeAudio.mapNotNull { track -> packets[track]?.second }
            // With a 2000 ms grace, a counter that last changed at 5000 lapses at now 7000.
            return started.any { now - it >= LAPSE_GRACE_MS }
        }
        return false
    }

    companion object {
        const val LAPSE_GRACE_MS = 2_000L
    }
}

/**
 * Total audio packets received from inbound-rtp stats, or null when the stats
 * carry no audio packet count.
 */
internal fun inboundAudioPackets(stats: Collection<RTCStats>): Long? =
    // The packet count is read through Number so any boxed integer type works.
    stats
        .filter { it.type == "inbound-rtp" && it.members["kind"] == "audio" }
        .mapNotNull { (it.members["packetsReceived"] as? Number)?.toLong() }
        .takeIf { it.isNotEmpty() }
        ?.sum()
