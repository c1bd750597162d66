package app.privetor.android

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ConnectedViewModel(application: Application) : AndroidViewModel(application) {
    internal val encryption: CallEncryption
    private val settings = DeviceSettings(application)
    private val connection: SharedPreferences
    private var pendingPermissionAction: ((Boolean) -> Unit)? = null
    private var pendingPermissionVideo = false
    var unreached by mutableStateOf<Unreached?>(null)
        private set
    private var unreachedEnd: Job? = null
    private var hangupBeeps: Pair<CallTone, Boolean>? = null
    private var hangupBeepsEnd: Job? = null
    // Id звонка, на котором уже была вибрация ошибки.
    private var failureFelt: String? = null
    private val incomingSilencedState = mutableStateOf(false)
    var incomingSilenced: Boolean
        get() = incomingSilencedState.value
        internal set(value) { incomingSilencedState.value = value }

    class Unreached(
        val person: ServerPerson,
        val text: String,
        val tone: CallTone,
        val video: Boolean
    )

    /**
     * Cancels the previous timer first, so an older timer cannot dismiss this newer notice early.
     */
    internal fun holdUnreached(person: ServerPerson, text: String, tone: CallTone, video: Boolean) {
        unreachedEnd?.cancel()
        feel(Haptic.ERROR)
        /**
         * Records the call id so the error vibration is not repeated for the same call.
         */
        failureFelt = call?.id
        unreached = Unreached(person, text, tone, video)
        showCall = true
        updateRingback()
        /**
         * The notice clears itself once the tone has played for its full duration.
         */
        unreachedEnd = viewModelScope.launch {
            delay(tone.durationMillis)
            dismissUnreached()
        }
    }

    fun dismissUnreached() {
        // Does nothing when no notice is held, so the screen and history stay as they are.
        if (unreached == null) return
        unreachedEnd?.cancel()
        unreachedEnd = null
        unreached = null
        updateRingback()
        if (showCall) {
            val call = call
            // Идущий звонок остаётся на экране.
            if (call != null && !call.terminal) return
            // The call screen closes and history opens only when no outgoing call is waiting.
            if (outgoing == null) {
                showCall = false
                setHistoryRequested(true)
            }
        }
    }

    private fun holdHangupBeeps(tone: CallTone, video: Boolean) {
        // Starting new beeps restarts the timer, so only the latest tone's duration counts.
        hangupBeepsEnd?.cancel()
        hangupBeeps = tone to video
        hangupBeepsEnd = viewModelScope.launch {
            delay(tone.durationMillis)
            stopHangupBeeps()
        }
    }

    internal fun stopHangupBeeps() {
        hangupBeepsEnd?.cancel()
        hangupBeepsEnd = null
        // The timer is cancelled even without beeps, but ringback is updated only when beeps were
        // actually held.
        if (hangupBeeps == null) return
        hangupBeeps = null
        updateRingback()
    }

    // Глушит входящий звонок, который звонит этому пользователю.
    fun silenceIncoming(): Boolean {
        val call = call ?: return false
        // Only a ringing call whose callee is this user can be silenced.
        if (call.state == "ringing" && call.calleeId == userId) {
            PrivetorPush.silence(getApplication<Application>(), call.id)
            incomingSilenced = true
            return true
        }
        return false
    }

    var notificationRequest: NotificationCallRequest? by mutableStateOf(null)
        private set
    var notificationOpening by mutableStateOf(false)
        private set
    var notificationAnswerId by mutableStateOf<String?>(null)
        private set
    var notificationCallback by mutableStateOf<NotificationCallback?>(null)
        private set
    var notificationPermissionId by mutableStateOf<String?>(null)
        private set

    fun awaitPermissions(video: Boolean, action: (Boolean) -> Unit) {
        pendingPermissionVideo = video
        pendingPermissionAction = action
    }

    fun finishPermissions(mic: Boolean, video: Boolean) {
        val action = pendingPermissionAction
        // Cleared before any branch, so the stored action runs at most once.
        pendingPermissionAction = null
        // A permission request from a notification takes precedence, and the stored action is then
        // dropped without being run.
        if (notificationPermissionId != null) {
            finishNotificationAnswer(mic, video)
            return
        }
        if (!mic) {
            permissionDenied()
            return
        }
        // If the camera is refused for a video request, the action still runs, but as audio-only.
        if (pendingPermissionVideo && !video) cameraDenied()
        action?.invoke(pendingPermissionVideo && video)
    }

    val awaitingPermissions: Boolean
        get() = pendingPermissionAction != null || notificationPermissionId != null

    val pictureInPicture: Boolean
        get() = callPictureInPicture(call, room != null, ending, remoteVideo != null, camera)

    val pictureInPictureGone: Boolean
        get() = callPictureInPictureGone(call, ending)

    var room by mutableStateOf<Room?>(null)
        private set
    var remoteVideo by mutableStateOf<VideoTrack?>(null)
        private set
    var localVideo by mutableStateOf<VideoTrack?>(null)
        internal set
    var microphone by mutableStateOf(false)
        private set
    var camera by mutableStateOf(false)
        internal set
    var audioDevices by mutableStateOf<List<AudioDevice>?>(null)
        internal set
    var audioDevice by mutableStateOf<AudioDevice?>(null)
        internal set
    var networkUsable by mutableStateOf(true)
        internal set
    var mediaStatus by mutableStateOf("")
        internal set
    var microphoneBusy by mutableStateOf(false)
        internal set
    var cameraBusy by mutableStateOf(false)
        internal set
    var mediaReady by mutableStateOf(false)
        private set
    var frontCamera by mutableStateOf(false)
        private set
    var userId by mutableStateOf<String?>(null)
        private set

    // Завершаемый звонок хранится и в настройках, и в состоянии экрана.
    private var pendingEnd by mutableStateOf(settings.pendingEnd)
    private fun holdEnd(id: String) { settings.pendingEnd = id; pendingEnd = id }

    val ending: Boolean get() = callEnding(pendingEnd, call)

    /**
     * An empty id means no hangup is pending.
     */
    val hangupPending: Boolean get() = pendingEnd.isNotEmpty()

    private var permittedCall by mutableStateOf<String?>(null)
    private var joiningId by mutableStateOf<String?>(null)

    internal var mediaChecking by mutableStateOf(false)
    private var dropCheckId by mutableStateOf<String?>(null)

    // Идёт проверка медиа или проверка обрыва текущего звонка.
    private val checking: Boolean
        get() = mediaChecking || (dropCheckId != null && dropCheckId == call?.id)

    var outgoing by mutableStateOf<OutgoingCall?>(null)
        private set

    private val canReturn: Boolean
        get() = canReturnToCall(
            call, permittedCall, encryption.callId,
            joiningId != null || room != null, checking, ending
        )
    val connectionLost: Boolean get() = callConnectionLost(call, permittedCall, checking, ending)

    private val restoringLink: Boolean
        get() = call?.let {
            // `&&` binds tighter than `||`, so an empty status counts only together with the
            // "reconnecting" state.
            it.joinable && !ending && !connectionLost &&
                (mediaStatus == "Восстанавливаем связь…" ||
                    mediaStatus == "У собеседника пропала связь" ||
                    !networkUsable || mediaStatus.isEmpty() &&
                    shownState(it) == "reconnecting")
        } ?: false

    // Выполняет одно действие за раз; ошибка показывается с текстом failure.
    private fun action(failure: String = "Не удалось выполнить действие", block: suspend () -> Unit) {
        // A call made while another action is running is dropped, not queued.
        if (busy) return
        viewModelScope.launch {
            busy = true ; setError(null)
            // Cancellation is rethrown so that clearing the scope is not reported as a failure,
            // and `finally` always releases `busy`.
            try { block() } catch (cancellation: CancellationException) { throw cancellation } catch (exception: Exception) { report(exception, failure) } finally { busy = false }
        }
    }

    fun dismissError() = setError(null)
    fun dismissNotice() = setNotice(null)

    fun markMissedSeen() {
        val context = getApplication<Application>()
        // This requires a signed-in user and throws when `userId` is null.
        val user = userId!!
        val seen = history.map { it.id }.toSet()
        PrivetorPush.markMissedSeen(context, user, seen)
        // The timestamp only moves forward, with strings compared as strings, and empty history
        // stores nothing.
        val newest = history.maxOfOrNull { it.createdAt }?.takeIf { it > missedSeenAt }
        if (newest != null) {
            missedSeenAt = newest
            connection.edit().putString("missedSeenAt", newest).apply()
        }
    }

    fun requestNotificationCall(id: String, answer: Boolean, callbackUserId: String? = null) {
        // Clears any earlier callback so that it does not carry over into the new request.
        notificationCallback = null
        notificationRequest = NotificationCallRequest(id, answer, callbackUserId)
        notificationOpening = true
    }
}
