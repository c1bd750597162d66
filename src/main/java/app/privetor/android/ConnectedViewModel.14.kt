package app.privetor.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ConnectedViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = DeviceSettings(application)
    private val updates = AppUpdates(application, settings)

    internal var api = PrivetorApi(settings)
    internal val encryption = CallEncryption()
    internal val pollWake = Channel<Unit>(Channel.CONFLATED)

    internal var wantCamera = false
    private var videoConsent: String? = null
    private var callService = false
    private var leavingRoom: Room? = null

    /** Sends a pending hangup to the server; a call it no longer knows or allows counts as ended. */
    private suspend fun flushEnd() {
        val id = settings.pendingEnd.ifEmpty {
            pendingEnd = ""; return
        }
        try {
            applyCall(ServerCall.parse(api.request("/v1/calls/$id/end", JSONObject())))
        } catch (e: ApiFailure) {
            // A 404 or 403 means the server no longer has or allows this call; any other failure
            // is rethrown and the pending end is kept.
            if (e.status != 404 && e.status != 403) throw e
        }
        // Clears only if no newer hangup was stored while the request ran.
        if (settings.pendingEnd == id) holdEnd("")
    }

    internal var foreground = false
    internal var resumeCamera = false
    private var listRefresh: Job? = null
    private var cachedCalls: JSONObject? = null

    fun setForeground(value: Boolean) {
        // True only when moving from background to foreground, so repeated foreground calls don't
        // reload the lists.
        val open = value && !foreground
        foreground = value
        // An active refresh is reused rather than started twice.
        if (open && signedIn) listRefresh?.takeIf { it.isActive } ?: run {
            listRefresh = viewModelScope.launch {
                try {
                    reloadLists()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                }
            }
        }
        if (value) {
            pollWake.trySend(Unit)
            acknowledgeIncoming()
        }
        updateRingback()
        if (value) {
            updates.check()
        }
        if (value) enableAgreedVideo()
        // In the background the camera is turned off and marked to come back on later.
        if (!value && camera) {
            resumeCamera = true
            toggleCamera(false)
        }
        // The camera is requested only for video calls that want it.
        if (value && !callService) (call?.takeUnless { it.terminal || permittedCall != it.id || ending })?.let {
            startCallService(wantCamera && it.media == "video")
        }
        if (value) call?.takeIf { it.joinable && permittedCall == it.id && !ending }
            ?.let(::connectMedia)
    }

    fun endCall() {
        val call = call ?: return
        if (call.terminal) {
            closeEndedCall()
            return
        }
        if (ending) return
        // The id is held as the pending end before local teardown, and flushEnd sends it.
        holdEnd(call.id)
        permittedCall = null
        callEnded(call.id)
        stopMedia(finished = true)
        stopReturning()
        encryption.clear()
        securityCode = ""
        peerKeyChanged = false
        error = null
        closeEndedCall()
        videoConsent = null
        val ended = call.copy(
            status = "ended",
            endReason = if (call.state == "ringing") {
                if (call.callerId == userId) "cancelled" else "declined"
            } else "completed",
            endedAt = Instant.now().toString()
        )
        this.call = ended
        // The ended call goes first, its older copy is dropped, and at most 50 entries are kept.
        history = (listOf(ended) + history.filter { it.id != ended.id }).take(50)
        cachedCalls = JSONObject().put("items", JSONArray(history.map { it.toJson() }))
        persistDisplayCache()
        PrivetorPush.cancel(getApplication(), call.id)
        // Captured now so both coroutines leave the same room even if leavingRoom changes.
        val leaving = leavingRoom
        viewModelScope.launch {
            delay(1_000)
            leaveRoom(leaving)
        }
        viewModelScope.launch {
            try {
                flushEnd()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only a session-over failure is reported; others are dropped.
                if (e is ApiFailure && e.sessionOver) report(e)
            }
            leaveRoom(leaving)
            try {
                reloadLists()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (e is ApiFailure && e.sessionOver) report(e)
            }
        }
    }

    /** Shows the first unmuted remote video track of the current room. */
    internal fun refreshRemoteVideo(connectedRoom: Room) {
        // Ignores updates from a room that is no longer current.
        if (room !== connectedRoom) return
        remoteVideo = connectedRoom.remoteParticipants.values.asSequence()
            .flatMap { it.trackPublications.values.asSequence() }
            .filter { !it.muted }
            .mapNotNull { it.track as? VideoTrack }
            .firstOrNull()
    }
}
