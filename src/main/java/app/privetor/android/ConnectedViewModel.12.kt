package app.privetor.android

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.LiveKit
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class ConnectedViewModel(application: Application) : AndroidViewModel(application) {
    val encryption: CallEncryption
    var api: PrivetorApi
    var requestedAudio: AudioDevice? = null
    var knownAudio: Set<AudioDevice> = emptySet()
    var foreground: Boolean = false
    var resumeCamera: Boolean = false
    private var videoConsent: String? = null

    private fun warmMedia() {
        // The flag is set before the launch so repeated calls start only one init, and it is
        // cleared on failure so a later call can retry.
        if (mediaWarm || !foreground) return
        mediaWarm = true
        viewModelScope.launch {
            try { LiveKit.init(getApplication<Application>()) } catch (_: Throwable) {
                mediaWarm = false
            }
        }
    }

    private var removedCall: String? = null
    private val settings = DeviceSettings(application)
    private val settingUpCall: Boolean
        get() {
        val current = call ?: return false
        return !current.terminal &&
            current.state in setOf("ringing", "connecting")
    }

    private var receipt: Job? = null
    var ringDeadline: Job? = null
    private var mediaReturn: MediaReturn? = MediaReturn()

    internal fun applyCall(incoming: ServerCall) {
        // A call this device is already ending ignores non-terminal updates, so a late update
        // cannot bring it back.
        if (incoming.id == settings.pendingEnd && !incoming.terminal) return
        val context = getApplication<Application>()
        PrivetorPush.reconcile(context, incoming, userId, displayName(incoming.callerId))
        val current = call
        // A different call replaces the current one only if it was created strictly later; on
        // equal timestamps the current call stays.
        if (current != null && current.id != incoming.id &&
            incoming.createdAt.compareTo(current.createdAt) <= 0
        ) return
        if (!shouldApplyCall(current, incoming)) return
        call = incoming
        // The media kind changed: rank the audio routes for the new kind.
        if (current?.id == incoming.id && current.media != incoming.media) {
            room?.audioSwitchHandler?.setPreferredDeviceList(
                preferredAudioDevices(incoming.media == "video")
            )
        }
        // The ring timer is dropped when the call changes, stops ringing or gets a new deadline;
        // the caller's branch below then starts a fresh one.
        if (current?.id != incoming.id || incoming.state != "ringing" ||
            current?.deadline != incoming.deadline
        ) ringDeadline?.cancel()
        if (incoming.state == "ringing" && incoming.callerId == userId &&
            ringDeadline?.isActive != true
        ) ringDeadline = viewModelScope.launch {
            delay(incoming.remainingRingMillis())
            // The call may have changed while waiting, so it ends only if this call is still
            // ringing.
            if (call?.id == incoming.id && call?.state == "ringing") endCall()
        }
        if (incoming.state == "ringing" &&
            listOf(incoming.callerId, incoming.calleeId).contains(userId)
        ) warmMedia()
        incomingSilenced = PrivetorPush.silenced(context, incoming.id)
        // The notification is shown only while ring time is left.
        if (incoming.state == "ringing" && incoming.calleeId == userId &&
            incoming.remainingRingMillis() > 0
        ) PrivetorPush.show(
            context,
            incoming,
            displayName(incoming.callerId),
            incoming.remainingRingMillis(),
        )
        // Switching calls resets per-call state; media is stopped here only if the previous call
        // was still live, since a terminal call was already cleaned up when it ended.
        if (current?.id != incoming.id) {
            if (current != null && !current.terminal) {
                stopMedia()
                encryption.clear()
                securityCode = ""
                peerKeyChanged = false
            }
            stopHangupBeeps()
            permittedCall = null
            requestedAudio = null
            knownAudio = emptySet()
            microphone = true
            frontCamera = true
            mediaStatus = ""
            showCall = !incoming.terminal
            stopReturning()
            mediaReturn = MediaReturn()
            removedCall = null
        }
        if (incoming.state == "ringing" && incoming.calleeId == userId)
            encryption.prepareAnswer(viewModelScope, api, incoming)
        if (incoming.terminal) {
            // The end tones and callEnded run only on the first terminal update of this call; the
            // cleanup below runs on every terminal update.
            if (current != null && current.id == incoming.id && !current.terminal) {
                if (unreached == null) {
                    unreached(incoming, userId)?.let { (text, tone) ->
                        holdUnreached(person(incoming.calleeId), text, tone, incoming.media == "video")
                    }
                }
                callEnded(incoming.id)
                val tone = hangupTone(incoming, incoming.id == pendingEnd)
                if (tone != null) holdHangupBeeps(tone, incoming.media == "video")
            }
            closeEndedCall()
            stopMedia()
            encryption.clear()
            securityCode = ""
            peerKeyChanged = false
            permittedCall = null
            stopReturning()
            mediaReturn = MediaReturn()
        }
        else if (incoming.joinable && permittedCall == incoming.id && !ending)
            connectMedia(incoming)
        else if (outgoing == null && endsLostCall(incoming, permittedCall, removedCall, checking, ending)) {
            callFailed("Соединение прервано. Звонок завершён.")
            endCall()
        }
        updateRingback()
        acknowledgeIncoming()
        enableAgreedVideo()
    }

    fun requestVideo() {
        action {
            val current = call ?: return@action
            if (!current.joinable || current.media != "audio" || ending || !mediaReady) return@action
            val requestId = UUID.randomUUID().toString()
            // Consent is recorded before the request, then kept only if the server reports this
            // user's request as pending or accepted.
            videoConsent = requestId
            val updated = ServerCall.parse(api.request(
                "/v1/calls/${current.id}/video",
                JSONObject().put("action", "request").put("requestId", requestId),
            ))
            videoConsent = updated.videoRequest
                ?.takeIf { it.from == userId && it.state in setOf("pending", "accepted") }
                ?.id
            applyCall(updated)
            enableAgreedVideo()
        }
    }

    fun respondVideo(requestId: String, decision: String) {
        // Only the request currently on the call can be answered.
        action {
            val current = call ?: return@action
            if (!current.joinable || current.videoRequest?.id != requestId || ending) return@action
            // Accepting records consent so enableAgreedVideo can turn the camera on once the
            // server reports the request as accepted.
            videoConsent = if (decision == "accept") requestId else null
            applyCall(
                ServerCall.parse(
                    api.request(
                        "/v1/calls/${current.id}/video",
                        JSONObject().put("action", decision).put("requestId", requestId),
                    ),
                ),
            )
        }
    }

    internal fun enableAgreedVideo() {
        val current = call ?: return
        if (current.terminal) {
            videoConsent = null
            resumeCamera = false
            return
        }
        if (current.media == "video" && foreground && mediaReady && !cameraBusy && !ending) {
            val request = current.videoRequest
            // The camera turns on only for the request this device consented to; clearing the
            // consent makes that happen once.
            if (request?.state == "accepted" && videoConsent == request.id) {
                videoConsent = null
                toggleCamera(true)
            } else if (resumeCamera && !camera) {
                if (ContextCompat.checkSelfPermission(
                        getApplication<Application>(), Manifest.permission.CAMERA,
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    toggleCamera(true)
                } else {
                    resumeCamera = false
                }
            }
        }
    }

    private fun acknowledgeIncoming() {
        val current = call ?: return
        // An incoming call is acknowledged once, while it is still ringing unanswered with time
        // left and the app is in the foreground.
        if (!foreground || current.calleeId != userId || current.state != "ringing" ||
            current.receivedAt != null || current.remainingRingMillis() <= 0) return
        if (receipt?.isActive == true) return
        receipt = viewModelScope.launch {
            try {
                applyCall(
                    ServerCall.parse(
                        api.request("/v1/calls/${current.id}/received", JSONObject()),
                    )
                )
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // A failed acknowledgement is ignored.
            }
        }
    }

}
