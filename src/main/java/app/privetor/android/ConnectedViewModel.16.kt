package app.privetor.android

import android.app.Application
import android.os.PowerManager
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import livekit.LivekitModels

class ConnectedViewModel(application: Application) : AndroidViewModel(application) {
    var foreground = false

    internal val encryption = CallEncryption()
    internal val subscriptions = EncryptedSubscriptions()
    internal val frameRecovery = FrameRecovery(20_000)
    private lateinit var mediaReturn: MediaReturn
    private val returnWake = (application.getSystemService(PowerManager::class.java)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "privetor:return"))

    private var returnAttempt: Job? = null
    private var returnLimit: Job? = null
    private var removedCall: String? = null
    private var dropCheck = 0
    var returningCall: String? = null
    var encryptionFailureCallId: String? = null
    private var encryptionFailureCheck: Job? = null

    internal fun mediaDropped(id: String, removed: Boolean) {
        val now = SystemClock.elapsedRealtime()
        // A repeat drop of a call already returning skips the server check: the loss time,
        // deadline and retry are refreshed directly.
        if (returningCall == id && !removed) { stopMedia(keepCall = true); mediaReturn.lost(now); armReturnLimit(id, now); scheduleReturn(id); return }
        stopMedia(keepCall = !removed)
        if (removed) {
            stopReturning()
            removedCall = id
            permittedCall = null; encryption.clear(); setSecurityCode(""); setPeerKeyChanged(false)
        } else { mediaReturn.lost(now); returningCall = id; armReturnLimit(id, now) }
        // Each drop bumps the counter, so a slower check from an earlier drop sees a different
        // token and is discarded.
        val token = ++dropCheck; setDropCheckId(id)
        viewModelScope.launch {
            // The fetch is capped at 3 seconds; a timeout or failure leaves current null and the
            // decision uses the local call state. Cancellation is rethrown so the coroutine still
            // stops.
            val current = try {
                withTimeoutOrNull(3_000) { fetchCall(id) }
            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                if (error is ApiFailure && error.sessionOver) report(error); null
            }
            if (token != dropCheck) return@launch; setDropCheckId(null)
            if (current != null) applyCall(current)
            when (droppedMediaOutcome(id, call, ending, joiningId != null || room != null, mediaChecking, permittedCall == id, removed)) {
                DropOutcome.RETURN -> scheduleReturn(id)
                DropOutcome.REMOVED -> setMediaStatus("")
                null -> Unit
            }
        }
    }

    private fun scheduleReturn(id: String) {
        // Only one pending retry exists; a newer schedule replaces the older one.
        returnAttempt?.cancel()
        if (mediaReturn.expired(SystemClock.elapsedRealtime())) { giveUpReturn(id); return }
        val current = call; if (current != null && current.id == id) setMediaStatus(returningStatus(current))
        val wait = mediaReturn.pauseMillis
        returnAttempt = viewModelScope.launch { retryReturn(wait, id) }
    }

    private fun armReturnLimit(id: String, now: Long) {
        returnLimit?.cancel(); val left = mediaReturn.leftMillis(now)
        returnLimit = viewModelScope.launch { expireReturn(left, id) }
        // The wake lock times out 5 seconds after the return deadline, so it never outlives the
        // limit much even if release is missed.
        returnWake.acquire(left + 5_000)
    }

    internal fun returnNow(id: String) {
        val current = call
        if (current != null && returningCall == id && current.id == id && canReturn) connectMedia(current)
    }

    internal fun returnOnNetwork(id: String) {
        if (returningCall != id || call?.id != id) return
        // A join for this call that is neither ready nor checking is dropped before rejoining.
        if (joiningId == id && !mediaReady && !checking) stopMedia(keepCall = true)
        returnNow(id)
    }

    internal fun giveUpReturn(id: String) {
        val current = call
        // Giving up only applies while this same joinable call is still returning, not ending and
        // without ready media.
        if (current == null || returningCall != id || current.id != id || !current.joinable || ending || mediaReady) return
        stopReturning(); callFailed("Связь не восстановилась. Звонок завершён."); endCall()
    }

    private fun stopReturning() {
        returnAttempt?.cancel(); returnAttempt = null; returnLimit?.cancel(); returnLimit = null
        returningCall = null; if (returnWake.isHeld) returnWake.release()
    }

    internal fun failEncryptedCall(id: String? = call?.id) {
        if (id == null || !encryptionFailureIsCurrent(id, call, ending)) return
        // Repeated failures for the same call are ignored while its check is still running.
        if (encryptionFailureCallId == id && encryptionFailureCheck?.isActive == true) return
        encryptionFailureCheck?.cancel(); encryptionFailureCallId = id; permittedCall = null
        stopMedia(); stopReturning(); encryption.clear(); setSecurityCode(""); setPeerKeyChanged(false)
        mediaChecking = true
        encryptionFailureCheck = viewModelScope.launch { checkEncryptionFailure(id) }
    }

    internal fun subscribeEncrypted(r: Room): Boolean {
        if (room !== r) return false
        // A stale room reports false; a room not yet connected is not a failure.
        if (r.state != Room.State.CONNECTED) return true
        val remote = mutableMapOf<String, RemoteTrackPublication>(); val rules = mutableListOf<EncryptedTrack>()
        // Any remote participant other than the expected peer fails the whole call.
        r.remoteParticipants.values.forEach { participant ->
            if (participant.identity?.value != encryption.peerIdentity) { failEncryptedCall(); return false }
            participant.trackPublications.values.mapNotNull { it as? RemoteTrackPublication }.forEach { track ->
                remote[track.sid] = track; rules += EncryptedTrack(track.sid, participant.identity!!.value, track.encryptionType == LivekitModels.Encryption.Type.GCM, track.subscribed)
            }
        }
        val now = SystemClock.elapsedRealtime()
        // A hidden user keeps audio but does not download the invisible video stream.
        remote.values.filter { it.kind == Track.Kind.VIDEO }.forEach { it.setEnabled(foreground) }
        // Muted, unsubscribed, and background video tracks are left out, so they cannot count as
        // lapsed.
        val live = remote.values.filter { !it.muted && it.subscribed && (it.kind != Track.Kind.VIDEO || foreground) }.map { it.sid }.toSet()
        if (frameRecovery.expired(remote.keys, live, now)) { failEncryptedCall(); return false }
        val desired = try { subscriptions.requests(rules, encryption.peerIdentity.orEmpty(), now) } catch (e: IllegalArgumentException) { failEncryptedCall(); return false }
        // This only ever subscribes; nothing here unsubscribes a track.
        desired.forEach { remote[it]?.setSubscribed(true) }
        updateEncryptionReady(r)
        val sound = remote.values.any { it.kind == Track.Kind.AUDIO && it.subscribed }
        if (frameRecovery.audioLost(sound, now)) { callFailed("Не удалось подключить звук собеседника"); endCall(); return false }
        showPeerLapse(frameRecovery.lapsed(remote.values.filter { it.kind == Track.Kind.AUDIO && it.sid in live }.map { it.sid }.toSet(), now))
        return true
    }
}
