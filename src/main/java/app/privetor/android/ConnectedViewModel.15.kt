package app.privetor.android

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ConnectedViewModel(application: Application) : AndroidViewModel(application) {

    var foreground = false
    var wantCamera = false
    var returningCall: String? = null

    private var callService = false
    private var answeringId: String? = null
    // resumeCamera records a camera turned off by backgrounding so it can revive on return.
    var resumeCamera = false
    var encryptionFailureCallId: String? = null
    private var encryptionFailureCheck: Job? = null
    private var join: Job? = null
    private var roomEvents: Job? = null
    private var mediaReconcile: Job? = null

    val encryption = CallEncryption()
    val frameRecovery = FrameRecovery()
    var api = PrivetorApi()
    private var mediaReturn = MediaReturn()

    private fun connectMedia(current: ServerCall) {
        // Skips a call already joining or answering, a call that is ending, and a background app
        // without the call service.
        if (joiningId == current.id || answeringId == current.id || ending || (!foreground && !callService)) return
        // A pending encryption failure check for this call blocks a new join.
        if (encryptionFailureCallId == current.id && encryptionFailureCheck?.isActive == true) return
        // Picks the status text and the retry budget for a rejoin.
        val returning = returningCall == current.id
        stopMedia(true)
        joiningId = current.id
        mediaStatus = if (returning) returningStatus(current) else "Соединяем…"
        frameRecovery.start(current.id)
        join = viewModelScope.launch {
            var keyAccepted = false
            try {
                // establish may already return the media grant; otherwise it is fetched below.
                val acceptedKeys = encryption.establish(api, current)
                // Past this point a failure no longer ends the encrypted call by itself; see the
                // catch branches.
                keyAccepted = true
                securityCode = encryption.verificationCode
                peerKeyChanged = encryption.peerKeyChanged
                encryption.confirm(
                    viewModelScope,
                    api,
                    current,
                    { val keyed = room; if (keyed != null) updateEncryptionReady(keyed) },
                ) { reason ->
                    // An ended session is reported; any other terminal failure ends the encrypted call.
                    if (reason is ApiFailure && reason.sessionOver) report(reason)
                    else failEncryptedCall(current.id)
                }
                val grant = acceptedKeys ?: retryTemporary(if (returning) 1 else 4) {
                    val live = call
                    if (live?.id != current.id || live.terminal || ending ||
                        (!foreground && !callService)
                    ) throw CancellationException("Call connection outlived session")
                    else api.connectMedia(current.id)
                }
                val live = call
                // Call state may change while waiting for the grant; clearing joiningId lets a
                // later connectMedia try again.
                if (live == null || live.id != current.id || live.terminal || ending || (!foreground && !callService)) { joiningId = null; audioDevices = emptyList(); audioDevice = null; return@launch }
                val url = grant.getString("url")
                // A grant URL outside the expected gateway ends the encrypted call without
                // connecting.
                if (!trustedMediaGateway(url, "https://api.calls.example")) {
                    failEncryptedCall(current.id)
                    return@launch
                }
                val app = getApplication<Application>()
                startCallService(wantCamera && current.media == "video")
                LiveKit.init(app)
                val room = LiveKit.create(
                    app,
                    RoomOptions(adaptiveStream = false, dynacast = true, e2eeOptions = encryption.options()),
                )
                // The preferred audio route order depends on whether this is a video call.
                room.audioSwitchHandler?.setPreferredDeviceList(preferredAudioDevices(current.media == "video"))
                room.videoTrackCaptureDefaults =
                    room.videoTrackCaptureDefaults.copy(position = cameraSide(frontCamera))
                // The room is stored before connecting; later identity checks against it detect
                // that a newer join has replaced this one.
                this@ConnectedViewModel.room = room
                room.audioSwitchHandler?.let { handler -> watchAudio(handler) { this@ConnectedViewModel.room === room } }
                // UNDISPATCHED runs the event collector up to its first suspension before
                // room.connect is reached, so it is already listening while the room connects.
                roomEvents = viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) { connectMediaEvents(room, current) }
                room.connect(
                    url = url,
                    token = grant.getString("token"),
                    options = ConnectOptions(autoSubscribe = false),
                )
                mediaReconcile = viewModelScope.launch { reconcileMedia(room) }
                // connect suspends, so the room, ending flag or call may have changed meanwhile.
                if (this@ConnectedViewModel.room !== room || ending || call?.terminal != false) return@launch
                // Media never continues without end-to-end encryption enabled; the encrypted call
                // fails instead.
                if (room.e2eeManager?.enabled != true) { failEncryptedCall(current.id); return@launch }
                if (!subscribeEncrypted(room)) return@launch
                refreshRemoteVideo(room)

                publishMicrophone(room)
                // The camera starts only for a video call while the app is in the foreground.
                camera = wantCamera && current.media == "video" && foreground
                // A false result throws IllegalStateException, which the generic handler treats as
                // a dropped media connection.
                if (camera) check(publishCamera(room))
                // The app may have left the foreground while the camera was being published.
                if (!foreground && camera) { room.localParticipant.setCameraEnabled(false); camera = false }
                localVideo = if (camera)
                    room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
                else null
                resumeCamera = !camera && wantCamera && current.media == "video"
                mediaStatus = ""
                mediaReady = true
                feel(Haptic.TAP)
                mediaReturn.connected(SystemClock.elapsedRealtime())
                stopReturning()
                enableAgreedVideo()
            } catch (e: TimeoutCancellationException) {
                failEncryptedCall(current.id)
            } catch (e: CancellationException) {
                // TimeoutCancellationException is a CancellationException, so it must be caught
                // first; any other cancellation is rethrown to keep the coroutine cancelled.
                throw e
            } catch (e: Exception) {
                // Failures after this job is cancelled are ignored.
                if (!isActive) return@launch
                if (!keyAccepted) {
                    failEncryptedCall(current.id)
                } else if (e is ApiFailure && e.sessionOver) {
                    report(e)
                } else {
                    mediaDropped(current.id, mediaRefused(e))
                }
            }
        }
    }
}
