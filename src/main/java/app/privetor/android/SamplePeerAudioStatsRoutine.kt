/*
 * Fetches the current WebRTC stats report for one remote audio track, which may be null.
 */
package app.privetor.android

import io.livekit.android.room.track.RemoteAudioTrack
import livekit.org.webrtc.RTCStatsReport

internal suspend fun runSamplePeerAudioStats(
    remoteAudioTrack: RemoteAudioTrack,
): RTCStatsReport? = remoteAudioTrack.getRTCStats()
