// Stand-in for the LiveKit client SDK (io.livekit:livekit-android): tracks without media. Their
// stats count the packets that would flow while a track is published, unmuted and connected.
package io.livekit.android.room.track

import android.os.SystemClock
import io.livekit.android.room.participant.LocalParticipant
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsReport
import livekit.org.webrtc.VideoSink
import io.livekit.android.room.track.video.VideoSinkVisibility
import java.util.concurrent.CopyOnWriteArrayList

/** A media track of [kind]. */
abstract class Track internal constructor(name: String, kind: Kind) {
    enum class Kind(val value: String) {
        AUDIO("audio"),
        VIDEO("video"),
        UNRECOGNIZED("unrecognized"),
    }

    enum class Source {
        CAMERA,
        MICROPHONE,
        SCREEN_SHARE,
        SCREEN_SHARE_AUDIO,
        UNKNOWN,
    }

    data class Dimensions(val width: Int, val height: Int)

    var name: String = name
        internal set
    var kind: Kind = kind
        internal set
    var sid: String? = null
        internal set

    /** A disabled track sends or plays nothing. */
    @Volatile
    open var enabled: Boolean = true

    @Volatile
    internal var started = false
    @Volatile
    internal var disposed = false

    private val clock = PacketClock()

    open fun start() {
        if (!disposed) started = true
    }

    open fun stop() {
        started = false
    }

    open fun dispose() {
        stop()
        disposed = true
    }

    /** Whether packets flow for this track right now. */
    internal abstract fun flowing(): Boolean

    /** The track's WebRTC stats, or null once the track is disposed. */
    open suspend fun getRTCStats(): RTCStatsReport? {
        if (disposed) return null
        val now = SystemClock.elapsedRealtime()
        val packets = clock.sample(flowing(), now)
        val id = statsId()
        val stats = RTCStats(now * 1000.0, statsType(), id, statsMembers(packets))
        return RTCStatsReport(now * 1000.0, mapOf(id to stats))
    }

    internal abstract fun statsType(): String

    internal abstract fun statsMembers(packets: Long): Map<String, Any>

    private fun statsId() = (if (statsType() == "inbound-rtp") "IT_" else "OT_") + (sid ?: name)
}

/**
 * Counts 20 ms packets over the time between samples during which the track flowed at both ends,
 * so a pause never counts as sent or received.
 */
internal class PacketClock {
    private var total = 0L
    private var last = -1L
    private var wasFlowing = false

    @Synchronized
    fun sample(flowing: Boolean, now: Long): Long {
        if (last >= 0 && flowing && wasFlowing && now > last) total += now - last
        last = now
        wasFlowing = flowing
        return total / PACKET_MS
    }

    companion object {
        const val PACKET_MS = 20L
    }
}

abstract class AudioTrack internal constructor(name: String) : Track(name, Kind.AUDIO)

/** A video track; renderers attached to it would receive its frames. */
abstract class VideoTrack internal constructor(name: String) : Track(name, Kind.VIDEO) {
    internal val sinks = CopyOnWriteArrayList<VideoSink>()

    open fun addRenderer(renderer: VideoSink) {
        if (renderer !in sinks) sinks.add(renderer)
    }

    open fun removeRenderer(renderer: VideoSink) {
        sinks.remove(renderer)
    }
}

/** The side a camera faces. */
enum class CameraPosition { FRONT, BACK }

/** Capture settings of a local video track. */
data class LocalVideoTrackOptions(
    val isScreencast: Boolean = false,
    val deviceId: String? = null,
    val position: CameraPosition? = CameraPosition.FRONT,
)

/** A microphone track of the local participant. */
class LocalAudioTrack internal constructor(name: String, private val owner: LocalParticipant) : AudioTrack(name) {
    @Volatile
    internal var prewarmed = false
        private set

    /** Starts the (absent) capture early, so a later publish sends at once. */
    fun prewarm() {
        if (!disposed) prewarmed = true
    }

    fun stopPrewarm() {
        prewarmed = false
    }

    override fun flowing(): Boolean = owner.sending(this)

    override fun statsType() = "outbound-rtp"

    override fun statsMembers(packets: Long): Map<String, Any> =
        mapOf("kind" to "audio", "packetsSent" to packets)
}

/** A camera track of the local participant. */
class LocalVideoTrack internal constructor(
    name: String,
    options: LocalVideoTrackOptions,
    private val owner: LocalParticipant,
) : VideoTrack(name) {
    var options: LocalVideoTrackOptions = options
        internal set

    @Volatile
    internal var capturing = false
        private set

    fun startCapture() {
        if (!disposed) capturing = true
    }

    fun stopCapture() {
        capturing = false
    }

    /** Switches to the camera [deviceId] or the one at [position]. */
    fun switchCamera(deviceId: String? = null, position: CameraPosition? = null) {
        options = options.copy(
            deviceId = deviceId ?: options.deviceId.takeIf { position == null },
            position = position ?: options.position,
        )
    }

    override fun stop() {
        capturing = false
        super.stop()
    }

    override fun flowing(): Boolean = capturing && owner.sending(this)

    override fun statsType() = "outbound-rtp"

    override fun statsMembers(packets: Long): Map<String, Any> =
        mapOf("kind" to "video", "packetsSent" to packets)
}

/** A subscribed remote audio track; packets arrive while the sender publishes it unmuted. */
class RemoteAudioTrack internal constructor(
    name: String,
    private val publication: RemoteTrackPublication,
) : AudioTrack(name) {
    override fun flowing(): Boolean = publication.receiving(this)

    override fun statsType() = "inbound-rtp"

    override fun statsMembers(packets: Long): Map<String, Any> =
        mapOf("kind" to "audio", "packetsReceived" to packets)
}

/** A subscribed remote video track; it draws nothing. */
class RemoteVideoTrack internal constructor(
    name: String,
    private val publication: RemoteTrackPublication,
) : VideoTrack(name) {
    private val visibilities = HashMap<VideoSink, VideoSinkVisibility>()

    /** Attaches [renderer], whose [visibility] reports whether it is shown. */
    fun addRenderer(renderer: VideoSink, visibility: VideoSinkVisibility) {
        super.addRenderer(renderer)
        synchronized(visibilities) { visibilities.put(renderer, visibility) }?.takeIf { it !== visibility }?.close()
    }

    override fun removeRenderer(renderer: VideoSink) {
        super.removeRenderer(renderer)
        synchronized(visibilities) { visibilities.remove(renderer) }?.close()
    }

    override fun flowing(): Boolean = publication.receiving(this)

    override fun statsType() = "inbound-rtp"

    override fun statsMembers(packets: Long): Map<String, Any> =
        mapOf("kind" to "video", "packetsReceived" to packets)
}
