// Stand-in for the WebRTC classes shipped with the LiveKit client SDK (livekit.org.webrtc): stats
// reports and video sinks. No frames are ever produced here.
package livekit.org.webrtc

/** One stats object, e.g. type "inbound-rtp" with members kind and packetsReceived. */
class RTCStats(
    val timestampUs: Double,
    val type: String,
    val id: String,
    val members: Map<String, Any>,
) {
    override fun toString(): String = "RTCStats(type=$type, id=$id, members=$members)"
}

/** A stats report: the stats objects by id. */
class RTCStatsReport(
    val timestampUs: Double,
    val statsMap: Map<String, RTCStats>,
) {
    override fun toString(): String = "RTCStatsReport(${statsMap.values})"
}

/** A decoded video frame of the given size. */
class VideoFrame(val rotatedWidth: Int, val rotatedHeight: Int)

/** Receives video frames; the stand-in never delivers any. */
fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}
