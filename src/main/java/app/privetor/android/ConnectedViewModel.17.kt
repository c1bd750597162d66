package app.privetor.android

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull
import livekit.LivekitModels

// This file shows part 16 of 18 of the ConnectedViewModel class. This part covers
// the peer audio sampling, the lapse status text, the encryption readiness check,
// the media teardown, the call foreground service and the microphone publishing.
//
// Members used here that are declared in other parts:
//   var encryptionReady: Boolean       (setter internal)
//   val room: Room?                    (setter private)
//   val remoteVideo: VideoTrack?       (setter private)
//   val localVideo: VideoTrack?        (setter internal)
//   val microphone: Boolean
//   val camera: Boolean                (setter internal)
//   val audioDevices: List<AudioDevice> (setter internal)
//   val audioDevice: AudioDevice?      (setter internal)
//   val mediaStatus: String            (setter internal)
//   val microphoneBusy: Boolean        (setter internal)
//   val cameraBusy: Boolean            (setter internal)
//   val mediaReady: Boolean            (setter private)
//   val joiningId: String?             (setter private)
//   internal fun ownPublished(r: Room, publication: LocalTrackPublication)
//   private fun stopRingback()
class ConnectedViewModel(application: Application) : AndroidViewModel(application) {
    private companion object {
        /**
         * Timeout per track in milliseconds. Tracks are sampled one after another, so three audio
         * tracks can take up to 1500 ms.
         */
        const val AudioSampleTimeoutMs = 500L
    }

    internal val ownGate = OwnTrackGate()

    private var join: Job? = null

    internal var foreground = false

    internal var resumeCamera = false

    private var roomEvents: Job? = null

    private var mediaReconcile: Job? = null

    private var microphoneSync: Job? = null

    private var microphoneMissing = 0

    internal val encryption = CallEncryption()

    private val ownTracks = mutableListOf<Track>()

    private var callService = false

    private var leavingRoom: Room? = null

    internal val subscriptions = EncryptedSubscriptions(
        room = { room },
        directCallId = { directCallId },
        retryKey = { retryKey == encryption.peerIdentity },
        afterChange = ::onEncrypted
    )

    internal val frameRecovery = FrameRecovery(
        room = { room },
        directCallId = { directCallId },
        joinedAt = encryption::joinedAt,
        afterChange = ::onEncrypted
    )

    /**
     * Runs only while r is still the current, connected room. Every unmuted, subscribed remote
     * audio publication gets one received() call. Its packets are null when there is no audio
     * track, sampling timed out, or sampling failed.
     */
    internal suspend fun samplePeerAudio(r: Room) {
        if (room !== r || r.state != Room.State.CONNECTED) return
        r.remoteParticipants.values
            .flatMap { it.trackPublications.values }
            .filterIsInstance<RemoteTrackPublication>()
            .filter { it.kind == Track.Kind.AUDIO && !it.muted && it.subscribed }
            .forEach { publication ->
                val track = publication.track as? RemoteAudioTrack
                val stats = if (track != null) {
                    try {
                        // A sample that takes longer than the timeout yields null rather than
                        // delaying the remaining tracks.
                        withTimeoutOrNull(AudioSampleTimeoutMs) { track.sampleStats() }
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so that cancelling the coroutine stops the loop
                        // instead of being recorded as a missing sample.
                        throw error
                    } catch (error: Exception) {
                        null
                    }
                } else {
                    null
                }
                // Sampling suspends, and the room may be replaced meanwhile. In that case the
                // stale room's statistics are dropped and the loop ends.
                if (room !== r) return
                frameRecovery.received(
                    trackSid = publication.sid,
                    packets = stats?.let { inboundAudioPackets(it.statsMap.values) },
                    nowMs = SystemClock.elapsedRealtime()
                )
            }
    }

    /**
     * Sets the lapse text only when no other status is shown and media is ready. It clears only
     * its own text, so other messages are never overwritten.
     */
    private fun showPeerLapse(lapsed: Boolean) {
        if (lapsed) {
            if (mediaStatus.isNotEmpty() || !mediaReady) return
            mediaStatus = "У собеседника пропала связь"
        } else if (mediaStatus == "У собеседника пропала связь" && mediaReady) {
            mediaStatus = ""
        }
    }

    /**
     * True only when every condition holds: encryption confirmed, room connected, E2EE enabled, a
     * local GCM audio publication with a track, and a subscribed GCM audio publication from the
     * expected peer.
     */
    internal fun updateEncryptionReady(r: Room) {
        if (room !== r) return
        encryptionReady = encryption.confirmed && r.state == Room.State.CONNECTED &&
            r.e2eeManager?.enabled == true &&
            r.localParticipant.trackPublications.values.let { publications ->
                publications.isNotEmpty() && publications.any {
                    it.kind == Track.Kind.AUDIO && it.track != null &&
                        it.encryptionType == LivekitModels.Encryption.Type.GCM
                }
            } &&
            r.remoteParticipants.values.any { participant ->
                participant.identity?.value == encryption.peerIdentity &&
                    participant.trackPublications.values.any {
                        it.kind == Track.Kind.AUDIO && it.subscribed &&
                            it.encryptionType == LivekitModels.Encryption.Type.GCM
                    }
            }
    }

    private fun stopMedia(handoff: Boolean = false, leaveAfterEnd: Boolean = false) {
        // Finishes any room kept from an earlier leaveAfterEnd before a new one may be kept, so at
        // most one room waits here.
        leaveRoom(leavingRoom)
        encryptionReady = false
        mediaReconcile?.cancel()
        mediaReconcile = null
        subscriptions.clear()
        frameRecovery.clear()
        ownGate.clear()
        ownTracks.clear()
        microphoneSync?.cancel()
        microphoneSync = null
        microphoneMissing = 0
        stopRingback()
        joiningId = null
        join?.cancel()
        join = null
        roomEvents?.cancel()
        roomEvents = null
        // The room is captured before the field is cleared, so it is disconnected only after all
        // call state is reset.
        val disconnecting = room
        room = null
        remoteVideo = null
        localVideo = null
        camera = false
        resumeCamera = false
        microphoneBusy = false
        cameraBusy = false
        mediaReady = false
        // A handoff keeps the audio device list, the selected device and the call service.
        if (!handoff) {
            audioDevices = emptyList()
            audioDevice = null
        }
        if (leaveAfterEnd && disconnecting != null) {
            disconnecting.localParticipant.trackPublications.values.forEach {
                // Disabled tracks stop sending media while the room stays connected until
                // leaveRoom runs.
                it.track?.setEnabled(false)
            }
            leavingRoom = disconnecting
        } else {
            disconnecting?.disconnect()
            disconnecting?.release()
        }
        if (!handoff) stopCallService()
    }

    private fun leaveRoom(left: Room?) {
        // Only the room currently kept in leavingRoom is released, so one room is never
        // disconnected or released twice.
        if (left == null || leavingRoom !== left) return
        leavingRoom = null
        left.disconnect()
        left.release()
    }

    internal fun startCallService(video: Boolean) {
        val application = getApplication<Application>()
        // Does nothing unless the app is in the foreground and microphone permission is granted.
        // Android restricts starting foreground services from the background.
        if (!foreground || ContextCompat.checkSelfPermission(
                application, Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        ContextCompat.startForegroundService(
            application,
            Intent(application, CallForegroundService::class.java).putExtra("video", video)
        )
        callService = true
    }

    private fun stopCallService() {
        callService = false
        val application = getApplication<Application>()
        application.stopService(Intent(application, CallForegroundService::class.java))
    }

    private suspend fun publishMicrophone(r: Room) {
        // Throws IllegalStateException when publishing returns false, so callers see it as a
        // failure.
        check(publishMicrophoneTrack(r, microphone))
    }

    private suspend fun publishMicrophoneTrack(r: Room, enabled: Boolean): Boolean {
        val local = r.localParticipant
        val track = local.createAudioTrack()
        track.prewarm()
        // The track is published disabled; a failed publication releases it again.
        track.setEnabled(false)
        val published = try {
            local.publishAudioTrack(track)
        } catch (error: Throwable) {
            track.stopPrewarm()
            track.stop()
            track.dispose()
            throw error
        }
        if (!published) {
            track.stopPrewarm()
            track.stop()
            track.dispose()
            return false
        }
        // Only successfully published tracks are recorded here.
        ownTracks += track
        val audio = local.trackPublications.values.firstOrNull {
            it.track === track
        } as? LocalTrackPublication
        // A missing publication skips both the mute and ownPublished.
        if (!enabled) audio?.setMuted(true)
        if (audio != null) ownPublished(r, audio)
        return true
    }
}
