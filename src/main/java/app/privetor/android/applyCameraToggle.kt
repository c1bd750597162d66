/*
 * Turns the local camera on or off for a room. Enabling first asks the server to enable video for
 * the current call, then publishes the camera. Because the request and publishing suspend, the
 * call, room and foreground state are checked again afterwards. If the app is no longer in the
 * foreground, resumeCamera is set instead of leaving the camera running.
 */
package app.privetor.android

import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import org.json.JSONObject

suspend fun applyCameraToggle(model: ConnectedViewModel, room: Room, enabled: Boolean) {
    // Enabling is ignored unless the call media is "video" and the app is in the foreground.
    // Disabling always proceeds.
    if (enabled && (model.call?.media != "video" || !model.foreground)) return
    val foreground = model.foreground
    if (foreground) model.resumeCamera = false
    if (enabled) {
        val callId = model.call?.id ?: return
        model.api.request("/v1/calls/$callId/video-enable", JSONObject())
        // The request suspends, so the call may have changed or started ending in the meantime.
        if (model.call?.id != callId || model.ending) return
        model.wantCamera = true
        // If the room changed or the app went to the background during the request, the camera is
        // deferred through resumeCamera.
        if (model.room != room || !model.foreground) { model.resumeCamera = true; return }
        model.startCallService(true)
    }
    check(if (enabled) model.publishCamera(room) else room.localParticipant.setCameraEnabled(false))
    model.camera = enabled
    if (foreground) {
        model.wantCamera = enabled
        if (!enabled) model.resumeCamera = false
    }
    // The app may leave the foreground while publishing, so the camera is switched back off and
    // flagged for resuming.
    if (enabled && !model.foreground) { room.localParticipant.setCameraEnabled(false); model.camera = false; model.resumeCamera = true }
    model.localVideo = if (model.camera) room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack else null
}
