/*
 * Holds the signed-in account and the current call as Compose state for the screens, and drives
 * the work behind them. Construction registers the network callback and event collectors, and
 * restore then reads the display cache, marks the session signed in and starts the poll loop. That
 * loop syncs the profile when needed and then fetches call events. Every server call snapshot,
 * whether from polling, pushes or user actions, passes through applyCall, which joins media, tears
 * it down, plays tones or ends a lost call. connectMedia builds an encrypted LiveKit room and
 * stopMedia dismantles it, while user actions run one at a time through action.
 */
package app.privetor.android

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.PowerManager
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.io.IOException
import java.time.Instant
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import livekit.LivekitModels
import org.json.JSONArray
import org.json.JSONObject



const val UPDATE_REQUIRED = "Эта версия Privetor устарела"

private const val RESTORING = "Восстанавливаем связь…"

private const val MISSED_SEEN = "missedSeenAt"

/**
 * This flag is process-wide, not per view model, so once it is set later instances skip warming.
 * warmMedia clears it again when LiveKit.init throws, so a later ringing call tries again.
 */
@Volatile private var mediaWarm = false

/**
 * Maps the frontCamera flag to a LiveKit position, so it can be compared with a track's reported
 * position in flipCamera and syncCameraSide.
 */
private fun cameraSide(front: Boolean) = if (front) CameraPosition.FRONT else CameraPosition.BACK

class ConnectedViewModel(application: Application) : AndroidViewModel(application) {
    internal val proximity = CallProximity(application)
    internal val encryption = CallEncryption.of(application)

    internal val subscriptions = EncryptedSubscriptions()

    internal val frameRecovery = FrameRecovery()

    /**
     * Decides for each publication sid whether an own track may be enabled. ownPublished records
     * confirmations and gateOwnTracks reads ownGate.open for each local publication.
     */
    internal val ownGate = OwnTrackGate()
    /**
     * Own audio and video tracks published in the current room. holdOwnTracks disables all of
     * them, and stopMedia empties the list.
     */
    private val ownTracks = mutableListOf<Track>()
    /**
     * Checked again whenever the app comes to the foreground and when the server answers
     * client_update_required.
     */
    val updates = AppUpdates(application, viewModelScope)
    private val settings = DeviceSettings(application)
    /**
     * Account display data kept per server and user id. restore reads it on IO before any network
     * answer, and persistDisplayCache writes it back.
     */
    internal val localCache = LocalAccountCache(SessionVault(application, "privetor_display_cache"))
    // Last cached account responses.
    private var cachedMe = JSONObject()
    /**
     * The three lists start as objects with an empty items array, which is the shape people() and
     * restore read.
     */
    private var cachedContacts = JSONObject().put("items", JSONArray())
    private var cachedBlocks = JSONObject().put("items", JSONArray())
    private var cachedCalls = JSONObject().put("items", JSONArray())
    /**
     * While true, the next non-idle pass of the poll loop re-reads /v1/me and /v1/sync before
     * asking for events. It is set again after resync_required, after invalid_cursor and when the
     * cache is cleared.
     */
    private var needsSessionSync = true
    /**
     * Cleared for the lifetime of this model when long polling answers 400 with any code other
     * than invalid_cursor. The loop then requests /v1/events directly and waits up to a second
     * between passes.
     */
    private var longPoll = true
    internal var api: PrivetorApi = PrivetorRuntime.api(application)
    /**
     * Holds missedSeenAt and the replacedBy and replacedUser pair, which are read at start-up and
     * removed once shown.
     */
    private val connection = application.getSharedPreferences("privetor_connection", Context.MODE_PRIVATE)
    /**
     * Regenerated on every sign-out, so a new account never starts with the previous account's
     * value.
     */
    internal var invitationRequestId = UUID.randomUUID().toString()

    /**
     * Every audio device seen during the current call. WatchAudioRouteSync adds and drops devices
     * here and passes the set to manualAudio, and applyCall empties it when a different call
     * arrives.
     */
    internal var knownAudio: Set<AudioDevice> = emptySet()

    // Wakes the poll loop; conflated so that several wakes in a row collapse into one.
    internal val pollWake = Channel<Unit>(Channel.CONFLATED)
    internal val connectivity = application.getSystemService(ConnectivityManager::class.java)
    /**
     * Registered as the default network callback in init and unregistered in onCleared. Each event
     * updates networkUsable, wakes polling, and may try to return to a dropped call.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Both steps run in one coroutine, so markNetworkUsable completes before
            // returnCallOnNetwork starts.
            viewModelScope.launch { markNetworkUsable(this@ConnectedViewModel); returnCallOnNetwork(this@ConnectedViewModel) }
            pollWake.trySend(Unit)
            // signedIn is read inside the coroutine, at the time it runs, not when the network
            // appeared.
            viewModelScope.launch { if (signedIn) runStartPollingRefresh(this@ConnectedViewModel) }
        }
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            // Usable means validated, so a connected network that has not passed validation counts
            // as unusable.
            update(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        }
        override fun onLost(network: Network) {
            // Marks the network unusable at once, then hands the lost network to
            // updateNetworkAfterLoss to settle the final state.
            update(false)
            viewModelScope.launch { updateNetworkAfterLoss(this@ConnectedViewModel, network) }
        }

        // Wakes polling when usability flips and reconnects a dropped room once the network is back.
        private fun update(usable: Boolean) {
            // Comparing first means repeated reports of the same usability do not wake the poll
            // loop again.
            val changed = networkUsable != usable
            networkUsable = usable
            if (changed) pollWake.trySend(Unit)
            // terminal == false holds only for a present, live call, so with no call the reconnect
            // check is skipped.
            if (usable && call?.terminal == false) {
                room?.let { currentRoom ->
                    if (currentRoom.state != Room.State.CONNECTED) viewModelScope.launch { returnCallOnNetwork(this@ConnectedViewModel) }
                }
            }
        }
    }
    /**
     * Tracks the rejoin window of a dropped call through connected, lost, expired, pauseMillis and
     * leftMillis. A fresh instance replaces it when a new call arrives or a call ends.
     */
    private var mediaReturn = MediaReturn()

    // Not reference counted: a single release frees it however often it was acquired.
    private val returnWake = application.getSystemService(PowerManager::class.java)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Privetor:call-return").apply { setReferenceCounted(false) }

    // Server endpoint, encryption, update, session, and local-access handlers.
    var encryptionReady by mutableStateOf(false)
        internal set

    /**
     * Copied from encryption.verificationCode once keys are established. It is set to an empty
     * string whenever media or the session is torn down.
     */
    var securityCode: String? by mutableStateOf(null)
        private set

    var peerKeyChanged by mutableStateOf(false)
        private set



    /**
     * Starts from the stored setting, so the chosen theme is in place before any screen reads it.
     */
    var theme: ThemeMode by mutableStateOf(settings.theme)
        private set

    /** Stores the chosen theme and applies it right away. */
    fun selectTheme(mode: ThemeMode) {
        settings.setTheme(mode)
        theme = mode
    }

    /**
     * Read on every ringback tick, so switching it changes the connecting tone within about 200 ms
     * while dialing.
     */
    var connectingSound by mutableStateOf(settings.connectingSound)
        private set

    fun selectConnectingSound(on: Boolean) {
        settings.setConnectingSound(on)
        connectingSound = on
    }

    /** Server base URL. */
    val server: String = EnvironmentConfig.requireServer()

    /** Host of registration and contact links. */
    val links: String = EnvironmentConfig.requireLinks()

    // Account state shown across the main screens and visible call surfaces.
    /** True once the server accepted our sign-in. */
    var signedIn by mutableStateOf(api.hasSession)
        private set

    /**
     * Starts equal to signedIn and is cleared when restore finishes. verify and the signup
     * confirmation raise it again around their own restore.
     */
    var restoring by mutableStateOf(signedIn)
        private set

    /**
     * True while a stored or newly saved session is being restored. restore, report and sign-out
     * clear it.
     */
    var sessionRecovery by mutableStateOf(api.hasSession)
        private set

    var notice: String? by mutableStateOf(null)
        private set

    /**
     * Sign-in step, which this code sets to an empty string or to password. report compares it
     * with enroll to choose between the two wrong-credentials texts.
     */
    var challenge: String? by mutableStateOf(null)
        internal set

    /** Display name shown in the top bar. */
    var name by mutableStateOf("")
        private set

    var email by mutableStateOf("")
        internal set

    var emailVerified by mutableStateOf(false)
        private set

    /**
     * Email sub-flow. reset-entry and verify-entry are set by the entry openers, while signup,
     * reset and verify are the only purposes confirmEmailCode will submit.
     */
    var emailFlow by mutableStateOf("")
        private set

    /**
     * Deadline in elapsedRealtime milliseconds; before it passes, resendEmailCode does nothing.
     */
    var emailRetryAt: Long by mutableStateOf(0L)
        private set
    /**
     * Challenge id from the last accepted email challenge. It is sent with resend and confirm
     * requests and cleared together with the flow.
     */
    private var emailChallengeId = ""

    var publicId by mutableStateOf("")
        private set

    /** Reusable registration-invite token. */
    var shareToken by mutableStateOf("")
        private set

    /** Keeps queued registration and contact links across restarts. */
    private val linkPrefs: SharedPreferences =
        application.getSharedPreferences("links", Context.MODE_PRIVATE)

    /** Registration code taken from an opened invite link, kept under "registration". */
    var registrationCode: String? by mutableStateOf(linkPrefs.getString("registration", null))
        private set

    var invitationState: JSONObject? by mutableStateOf(null)
        internal set
    var invitationError: String? by mutableStateOf(null)
        internal set
    /** Set while an invitation request runs, so a second one cannot start. */
    var invitationBusy by mutableStateOf(false)
        internal set

    /**
     * The in-memory value becomes an empty string while the stored key is removed, so the next
     * start reads null.
     */
    fun clearRegistrationCode() {
        registrationCode = ""
        linkPrefs.edit().remove("registration").apply()
    }

    /**
     * Does nothing while another invitation request runs or when signed out. The user id is read
     * here, before the coroutine starts, and handed to the top-level loader along with the create
     * and revoke choice.
     */
    fun loadInvitations(create: Boolean = false, revokeId: String? = null) {
        if (!invitationBusy && signedIn) {
            val userId = userId
            invitationBusy = true
            invitationError = null
            viewModelScope.launch { app.privetor.android.loadInvitations(create, this@ConnectedViewModel, revokeId, userId) }
        }
    }

    /** A contact link waiting to be resolved into a contact card; kept under "link". */
    var pendingContact: String? by mutableStateOf(linkPrefs.getString("link", null))
        private set

    /** The resolved card to confirm; null = nothing to show. */
    var contactCard: ServerPerson? by mutableStateOf(null)
        private set

    /**
     * Routes an opened link or typed code. An invitation is refused when already signed in and
     * stored otherwise, a contact token replaces any pending one, and anything else shows an
     * error.
     */
    fun queueContactLink(value: String) {
        // A registration invite is checked before a contact link.
        registrationInvite(value, links)?.let { link ->
            if (signedIn) {
                setError("Вы уже зарегистрированы в Privetor")
                return
            }
            registrationCode = link
            challenge = ""
            // Saved under registration, so the invite survives a restart until
            // clearRegistrationCode removes it.
            linkPrefs.edit().putString("registration", link).apply()
            return
        }
        val token = contactToken(value, links) ?: run {
            setError("Это не ссылка на контакт Privetor")
            return
        }
        pendingContact = token
        // Drops a card resolved for an earlier link, so that card cannot be confirmed as this one.
        contactCard = null
        linkPrefs.edit().putString("link", token).apply()
    }
    fun dismissContactCard() { contactCard = null; pendingContact = null; linkPrefs.edit().remove("link").apply() }
    /**
     * Runs as an action. The lookup result becomes the card only while pendingContact still holds
     * the same token, so a link queued during the request is not overwritten.
     */
    fun openPendingContact() = action {
        val token = pendingContact ?: return@action
        try {
            val resolved = api.request("/v1/directory/lookup", JSONObject().put("shareToken", token))
            if (pendingContact == token) contactCard = ServerPerson(resolved.getString("id"), resolved.getString("name"), resolved.optString("publicId"))
        } finally {
            // Only clear the link if no newer one replaced it meanwhile.
            if (pendingContact == token) { pendingContact = null; linkPrefs.edit().remove("link").apply() }
        }
    }

    /**
     * Starts true. restore, the profile load and saveProfile replace it, and clearDisplayCache
     * sets it to false.
     */
    var onlyContacts by mutableStateOf(true)
        private set

    var busy by mutableStateOf(false)
        private set

    var updateRequired by mutableStateOf(false)
        private set

    /**
     * Set once the lists came from the cache or from the server, and cleared together with the
     * display cache.
     */
    var listsLoaded by mutableStateOf(false)
        private set

    /** A pull-to-refresh is running. */
    var refreshing by mutableStateOf(false)
        private set

    /** Why the last account deletion failed. */
    var deleteFailure: String? by mutableStateOf(null)
        private set

    fun clearDeleteFailure() { deleteFailure = null }

    /** Creation time of the newest missed call already seen. */
    private var missedSeenAt: String by mutableStateOf(connection.getString(MISSED_SEEN, null).orEmpty())

    /** Missed incoming calls newer than the last seen one. */
    val unseenMissed: Int
        get() {
            val me = userId
            return history.count {
                it.calleeId == me && it.outcome(me) == "Пропущенный" && it.createdAt > missedSeenAt
            }
        }

    /**
     * Has an internal setter for the api.reached hook, which runs SetOfflineAction with each
     * reachability report.
     */
    var offline by mutableStateOf(false)
        internal set

    /**
     * Counters of open cards and forms. OpenCardDisposable lowers openCards when its effect is
     * disposed.
     */
    var openCards by mutableIntStateOf(0)
    var openForms by mutableIntStateOf(0)

    private val _error = mutableStateOf<String?>(null)
    /**
     * Every write, this private setter included, goes through setError, so a newly shown error
     * also buzzes.
     */
    var error: String?
        get() = _error.value
        private set(value) = setError(value)

    /**
     * The unlimited extra buffer lets tryEmit succeed without suspending. With no active
     * collector, an emitted haptic is dropped.
     */
    private val hapticEvents = MutableSharedFlow<Haptic>(extraBufferCapacity = Int.MAX_VALUE)
    val haptics: SharedFlow<Haptic> = hapticEvents

    /** Fire-and-forget: a haptic must never block. */
    internal fun feel(haptic: Haptic) { hapticEvents.tryEmit(haptic) }
    internal fun setError(value: String?) {
        // Only a newly shown error buzzes; during a joinable call on screen it buzzes as attention.
        if (value != null && _error.value == null) {
            val inCall = showCall && call?.joinable == true
            feel(if (inCall) Haptic.ATTENTION else Haptic.ERROR)
        }
        _error.value = value
    }
    /**
     * Text shown after another device replaced this session. It is kept so offersPasswordReset can
     * tell that error apart from any later one.
     */
    private var replacedError: String? = null
    /**
     * True only while signed out and while the visible error is still the replaced-session text.
     */
    val offersPasswordReset: Boolean get() = !signedIn && error != null && error == replacedError

    /**
     * Shows a notice together with a success haptic. The success messages in this model go through
     * here.
     */
    private fun confirm(text: String) { notice = text; feel(Haptic.SUCCESS) }
    fun copied(text: String) = confirm(text)
    /** Id of the call whose failure already buzzed, so its end does not buzz again. */
    private var failureFelt: String? = null
    /**
     * Remembers which call's failure already buzzed, so that callEnded for the same id stays
     * silent.
     */
    internal fun callFailed(text: String?) { failureFelt = call?.id; setError(text) }
    /**
     * Example: callFailed on call c1 sets failureFelt to c1, so callEnded(c1) skips the tap, while
     * ending c2 instead taps. In both cases the mark is forgotten afterwards.
     */
    private fun callEnded(id: String?) {
        if (failureFelt != id) feel(Haptic.TAP)
        failureFelt = null
    }

    /**
     * Observers are notified only when a new list is assigned; the state holds the list reference.
     */
    // Server-backed collections and polling scheduling owned by the view model.
    private val contactsState = mutableStateOf<List<ServerPerson>>(emptyList())
    var contacts: List<ServerPerson>
        get() = contactsState.value
        private set(value) { contactsState.value = value }
    private val historyState = mutableStateOf<List<ServerCall>>(emptyList())
    var history: List<ServerCall>
        get() = historyState.value
        private set(value) { historyState.value = value }
    private val blocksState = mutableStateOf<List<ServerPerson>>(emptyList())
    var blocks: List<ServerPerson>
        get() = blocksState.value
        private set(value) { blocksState.value = value }
    private val foundState = mutableStateOf<ServerPerson?>(null)
    var found: ServerPerson?
        get() = foundState.value
        private set(value) { foundState.value = value }

    var idLookup: Pair<String, IdLookup>? by mutableStateOf(null)
        internal set

    var idFound: ServerPerson? by mutableStateOf(null)
        internal set

    private val callState = mutableStateOf<ServerCall?>(null)
    /**
     * The private setter also runs followReconnecting, so every call assignment, null included,
     * recalculates reconnectingShown.
     */
    var call: ServerCall?
        get() = callState.value
        private set(value) {
            callState.value = value
            // Every call update re-applies the reconnecting display rule.
            followReconnecting(value)
        }
    private val reconnectingShownState = mutableStateOf(false)
    var reconnectingShown: Boolean
        get() = reconnectingShownState.value
        internal set(value) { reconnectingShownState.value = value }
    /** Timer that re-checks the reconnecting state when the grace window ends. */
    private var reconnectingWait: Job? = null

    /**
     * Owns the grace window that delays showing reconnecting. followReconnecting feeds it on each
     * call update.
     */
    internal val reconnectingGrace = ReconnectingGrace()

    /**
     * Asks the grace tracker whether reconnecting shows now and how long to wait before asking
     * again. A timer from an earlier update is cancelled first, so at most one timer runs.
     */
    private fun followReconnecting(current: ServerCall?) {
        val now = SystemClock.elapsedRealtime()
        val wait = reconnectingGrace.update(current, now)
        reconnectingShown = reconnectingGrace.shown(current, now)
        reconnectingWait?.cancel()
        reconnectingWait = if (wait != null) viewModelScope.launch {
            followReconnectingDelay(wait, this@ConnectedViewModel)
        } else null
    }

    /** The state a call-list row shows; "reconnecting" only applies to the current call. */
    fun shownState(call: ServerCall): String = shownCallState(call.state, reconnectingShown && call.id == this.call?.id)
    /**
     * Whether the call screen is up. It is set when a new live call arrives or a dial starts, and
     * cleared by closeEndedCall, dismissUnreached, cancelStart and sign-out.
     */
    var showCall by mutableStateOf(false)

    /**
     * Raised when an ended call screen closes, and lowered through consumeHistoryRequest.
     */
    var historyRequested by mutableStateOf(false)
        private set
    fun consumeHistoryRequest() {
        historyRequested = false
    }

    /**
     * Leaves the screen up while an unreached notice is shown; dismissUnreached closes it later.
     */
    private fun closeEndedCall() {
        if (showCall && unreached == null) { showCall = false; historyRequested = true }
    }

    /**
     * The callback waiting for the permission result, and whether it asked for video.
     * awaitPermissions sets them and finishPermissions takes the callback once.
     */
    private var pendingPermissionAction: ((Boolean) -> Unit)? = null
    private var pendingPermissionVideo = false
    var unreached by mutableStateOf<Unreached?>(null)
        private set
    /**
     * Timer job of the unreached notice. It is replaced on each new notice and cancelled on
     * dismissal.
     */
    private var unreachedEnd: Job? = null
    /**
     * Tone and video flag of the hangup beeps being played. updateRingback plays them while this
     * is set.
     */
    private var hangupBeeps: Pair<CallTone, Boolean>? = null
    private var hangupBeepsEnd: Job? = null
    private val incomingSilencedState = mutableStateOf(false)
    var incomingSilenced: Boolean
        get() = incomingSilencedState.value
        internal set(value) { incomingSilencedState.value = value }

    /**
     * What the unreached screen shows: the person, a message, the tone to play, and whether the
     * call was a video call.
     */
    class Unreached(
        val person: ServerPerson,
        val text: String,
        val tone: CallTone,
        val video: Boolean
    )

    /**
     * Cancels an earlier notice's timer, buzzes an error and marks the call's failure as felt so
     * its end does not tap. It then starts the tone through updateRingback and launches the hold
     * timer.
     */
    internal fun holdUnreached(person: ServerPerson, text: String, tone: CallTone, video: Boolean) {
        unreachedEnd?.cancel()
        feel(Haptic.ERROR)
        failureFelt = call?.id
        unreached = Unreached(person, text, tone, video)
        showCall = true
        updateRingback()
        unreachedEnd = viewModelScope.launch {
            app.privetor.android.holdUnreached(tone, this@ConnectedViewModel)
        }
    }

    /**
     * Clears the notice and its tone. A live call stays on screen, and a dial still in progress
     * leaves the closing to startCall's finally block.
     */
    fun dismissUnreached() {
        if (unreached == null) return
        unreachedEnd?.cancel()
        unreachedEnd = null
        unreached = null
        updateRingback()
        if (showCall) {
            val call = call
            // Идущий звонок остаётся на экране.
            if (call != null && !call.terminal) return
            if (outgoing == null) {
                showCall = false
                historyRequested = true
            }
        }
    }

    /**
     * Records the hangup tone and launches its timer. A previous timer is cancelled first, so only
     * the newest tone runs.
     */
    private fun holdHangupBeeps(tone: CallTone, video: Boolean) {
        hangupBeepsEnd?.cancel()
        hangupBeeps = tone to video
        hangupBeepsEnd = viewModelScope.launch {
            app.privetor.android.holdHangupBeeps(tone, this@ConnectedViewModel)
        }
    }

    /**
     * The timer is cancelled even when no beeps are set; updateRingback runs only when beeps were
     * actually cleared.
     */
    internal fun stopHangupBeeps() {
        hangupBeepsEnd?.cancel()
        hangupBeepsEnd = null
        if (hangupBeeps == null) return
        hangupBeeps = null
        updateRingback()
    }

    // Глушит входящий звонок, который звонит этому пользователю.
    fun silenceIncoming(): Boolean {
        val call = call ?: return false
        if (call.state == "ringing" && call.calleeId == userId) {
            PrivetorPush.silence(getApplication<Application>(), call.id)
            incomingSilenced = true
            return true
        }
        return false
    }

    /**
     * State for opening a call from a notification: the request, whether it is being resolved, an
     * answer waiting for the UI, a callback offer, and the call id waiting for permissions.
     */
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

    /**
     * A pending notification answer takes the result first, and the stored action is dropped.
     * Without the microphone nothing runs and accessNeeded asks for it. Video passes only when
     * both requested and allowed; for example, video asked with the camera refused runs the action
     * with false.
     */
    fun finishPermissions(mic: Boolean, video: Boolean) {
        val action = pendingPermissionAction
        pendingPermissionAction = null
        if (notificationPermissionId != null) {
            finishNotificationAnswer(mic, video)
            return
        }
        if (!mic) {
            permissionDenied()
            return
        }
        if (pendingPermissionVideo && !video) cameraDenied()
        action?.invoke(pendingPermissionVideo && video)
    }

    val awaitingPermissions: Boolean
        get() = pendingPermissionAction != null || notificationPermissionId != null

    /**
     * Derived on each read from the call, whether a room exists, ending, remote video and the
     * camera.
     */
    val pictureInPicture: Boolean
        get() = callPictureInPicture(call, room != null, ending, remoteVideo != null, camera)

    val pictureInPictureGone: Boolean
        get() = callPictureInPictureGone(call, ending)

    // The rendered LiveKit room and transient controls for the active call.
    var room by mutableStateOf<Room?>(null)
        private set
    var remoteVideo by mutableStateOf<VideoTrack?>(null)
        private set
    var localVideo by mutableStateOf<VideoTrack?>(null)
        internal set
    var microphone by mutableStateOf(true)
        private set
    var camera by mutableStateOf(false)
        internal set
    var audioDevices by mutableStateOf<List<AudioDevice>>(emptyList())
        internal set
    var audioDevice by mutableStateOf<AudioDevice?>(null)
        internal set
    /**
     * Starts from whether any active network exists; the network callback then narrows it to
     * validated networks.
     */
    var networkUsable by mutableStateOf(connectivity.activeNetwork != null)
        internal set
    var mediaStatus by mutableStateOf("")
        internal set
    var microphoneBusy by mutableStateOf(false)
        internal set
    var cameraBusy by mutableStateOf(false)
        internal set
    /**
     * True from a finished join until stopMedia runs. Media actions, microphone sync, video
     * requests and agreed video all wait for it.
     */
    var mediaReady by mutableStateOf(false)
        private set
    var frontCamera by mutableStateOf(true)
        private set
    // Session, permission, navigation, and deletion coordination owned by the view model.
    var userId by mutableStateOf(api.userId)
        private set

    // Завершаемый звонок хранится и в настройках, и в состоянии экрана.
    private var pendingEnd by mutableStateOf(settings.pendingEnd)
    /**
     * The settings copy outlives the process, and onCleared and flushEnd read the id from there.
     */
    private fun holdEnd(id: String) { settings.pendingEnd = id; pendingEnd = id }

    val ending: Boolean get() = callEnding(pendingEnd, call)

    val hangupPending: Boolean get() = pendingEnd.isNotEmpty()

    /**
     * Id of the call this device dialed or answered. applyCall and setForeground join media only
     * for a joinable call with this id.
     */
    private var permittedCall by mutableStateOf<String?>(null)
    /**
     * Id of the call whose join is running. connectMedia refuses a second join for it, and
     * stopMedia clears it.
     */
    private var joiningId by mutableStateOf<String?>(null)

    /**
     * Raised by failEncryptedCall while the failure check runs. While it is raised, the
     * connection-loss and return rules treat the call as still being checked.
     */
    internal var mediaChecking by mutableStateOf(false)
    /**
     * Id of the call a drop check is running for. mediaDropped clears it when the newest check
     * finishes.
     */
    private var dropCheckId by mutableStateOf<String?>(null)

    // Идёт проверка медиа или проверка обрыва текущего звонка.
    private val checking: Boolean
        get() = mediaChecking || (dropCheckId != null && dropCheckId == call?.id)

    /**
     * The dial in progress, set before placeCall and cleared in startCall's finally block.
     * cancelStart marks it cancelled.
     */
    var outgoing by mutableStateOf<OutgoingCall?>(null)
        private set

    /**
     * A rejoin may run only while the shared rules allow it for the current call. Those rules look
     * at whether a join or room exists, whether a check runs, and whether the call is ending.
     */
    private val canReturn: Boolean
        get() = canReturnToCall(
            call, permittedCall, encryption.callId,
            joiningId != null || room != null, checking, ending
        )
    val connectionLost: Boolean get() = callConnectionLost(call, permittedCall, checking, ending)

    /**
     * True for a joinable call that is neither ending nor lost when one of two status texts is
     * shown, when the network is unusable, or when no status is shown while the row reads
     * reconnecting. init turns changes of this value into attention haptics.
     */
    private val restoringLink: Boolean
        get() = call?.let {
            it.joinable && !ending && !connectionLost &&
                (mediaStatus == "Восстанавливаем связь…" ||
                    mediaStatus == "У собеседника пропала связь" ||
                    !networkUsable || mediaStatus.isEmpty() &&
                    shownState(it) == "reconnecting")
        } ?: false

    // Выполняет одно действие за раз; ошибка показывается с текстом failure.
    private fun action(failure: String = "Не удалось выполнить действие", block: suspend () -> Unit) {
        // A call while busy is dropped, not queued. Cancellation is rethrown so a cleared scope is
        // not shown as a failure, and busy is reset in every outcome.
        if (busy) return
        viewModelScope.launch {
            busy = true ; setError(null)
            try { block() } catch (cancellation: CancellationException) { throw cancellation } catch (exception: Exception) { report(exception, failure) } finally { busy = false }
        }
    }

    fun dismissError() = setError(null)
    fun dismissNotice() { notice = null }

    /**
     * Marks every call in the history as seen for the push side. It then moves missedSeenAt to the
     * newest createdAt only if that is later, so the mark never moves back.
     */
    fun markMissedSeen() {
        val context = getApplication<Application>()
        val user = userId
        val seen = history.map { it.id }.toSet()
        PrivetorPush.markMissedSeen(context, user, seen)
        val newest = history.maxOfOrNull { it.createdAt }?.takeIf { it > missedSeenAt }
        if (newest != null) {
            missedSeenAt = newest
            connection.edit().putString("missedSeenAt", newest).apply()
        }
    }

    /**
     * Stores the request from a notification tap and drops an older callback offer;
     * resolveNotificationCall picks the request up.
     */
    fun requestNotificationCall(id: String, answer: Boolean, callbackUserId: String? = null) {
        notificationCallback = null
        notificationRequest = NotificationCallRequest(id, answer, callbackUserId)
        notificationOpening = true
    }
    var accessNeeded by mutableStateOf<DeviceAccess?>(null)
        private set
    private var notificationWantsVideo = false
    private var poll: Job? = null
    private var receipt: Job? = null
    private var listRefresh: Job? = null

    /**
     * Fetches the call and acts only when this user is its callee. A callback request either
     * offers a call back to the caller or, when refused during another live call, shows that call
     * with an error. Otherwise the call is applied and, if it is still current, queued for
     * answering.
     */
    private suspend fun resolveNotificationCall(request: NotificationCallRequest) {
        val serverCall = ServerCall.parse(api.request("/v1/calls/${request.id}"))
        if (serverCall.calleeId != userId) return
        if (request.callbackUserId != null) {
            if (canCallbackNotification(serverCall, userId, request.callbackUserId, call)) {
                notificationCallback = NotificationCallback(
                    userId,
                    ServerPerson(serverCall.callerId, displayName(serverCall.callerId)),
                )
            } else if (call?.terminal == false) {
                showCall = true
                error = "Идёт другой звонок"
            }
            return
        }
        applyCall(serverCall)
        // applyCall may reject a stale snapshot, so the screen and answer follow only if this call
        // actually became current.
        if (call?.id != request.id) return
        showCall = call?.terminal == false
        if (request.answer && canAnswerNotification(request.id, call, userId)) {
            notificationAnswerId = request.id
        }
    }

    /**
     * Hands the callback offer to the UI exactly once.
     */
    fun consumeNotificationCallback(): NotificationCallback? {
        val callback = notificationCallback
        notificationCallback = null
        return callback
    }

    /**
     * Calls back only while the account that received the notification is still signed in, and
     * always as an audio call.
     */
    fun finishNotificationCallback(target: NotificationCallback) {
        if (signedIn && target.userId == userId && target.userId == api.userId) {
            startCall(target.person, false)
        }
    }

    /**
     * Accepts the answer only for the id it was stored with and only while the call is still
     * answerable, then waits for permissions. Video is wanted when the call is a video call.
     */
    fun consumeNotificationAnswer(id: String): Boolean {
        if (notificationAnswerId != id) return false
        notificationAnswerId = null
        if (!canAnswerNotification(id, call, userId)) return false
        notificationPermissionId = id
        notificationWantsVideo = call?.media == "video"
        return true
    }

    fun finishNotificationAnswer(microphoneAllowed: Boolean, cameraAllowed: Boolean) {
        val id = notificationPermissionId ?: return
        notificationPermissionId = null
        if (!microphoneAllowed) {
            permissionDenied()
            return
        }
        // Without the camera the call is still answered, but audio only.
        if (notificationWantsVideo && !cameraAllowed) cameraDenied()
        acceptCall(notificationWantsVideo && cameraAllowed, id)
    }

    fun dismissAccess() {
        accessNeeded = null
    }

    /**
     * Microphone access wins: it overwrites any pending camera request, while cameraDenied only
     * fills an empty slot.
     */
    fun permissionDenied() {
        accessNeeded = DeviceAccess.MICROPHONE
    }

    private fun cameraDenied() {
        if (accessNeeded == null) accessNeeded = DeviceAccess.CAMERA
    }

    /**
     * Turns a failure into UI state. An ended session wipes account, media and notification state
     * and shows either the replaced-device text, keeping the email, or a generic ended message. A
     * plain IO error shows a network message, update-required starts an update check, known API
     * codes map to texts, and anything else shows fallback.
     */
    internal fun report(exception: Exception, fallback: String = "Не удалось выполнить действие") {
        if (exception is ApiFailure && exception.sessionOver) {
            val app = getApplication<Application>()
            PrivetorPush.markMissedSeen(app, userId)
            val rememberedEmail = email
            // The email is kept aside because clearDisplayCache empties it; it is put back only
            // when the session was replaced.
            clearDisplayCache(); stopMedia(); stopReturning(); encryption.clear()
            securityCode = ""; peerKeyChanged = false; poll?.cancel(); api.clearSession(); signedIn = false; challenge = ""
            listRefresh?.cancel(); receipt?.cancel()
            userId = ""
            sessionRecovery = false
            showCall = false; call = null; contacts = emptyList(); history = emptyList(); blocks = emptyList()
            found = null; searchId(null); holdEnd(""); settings.pendingStart = ""; notificationRequest = null; notificationOpening = false
            notificationCallback = null; notificationAnswerId = null; notificationPermissionId = null; pendingPermissionAction = null
            connection.edit().remove("replacedBy").remove("replacedUser").apply()
            replacedError = if (exception.reason == "replaced") replacedText(exception.device) else null
            if (replacedError != null) email = rememberedEmail
            error = replacedError ?: "Сессия завершена"
            return
        }
        // ApiFailure is handled as an IOException in placeCall, so it is excluded here to reach
        // the code mapping below.
        if (exception !is ApiFailure && exception is IOException) {
            // A usable network means the server itself was not reached, which picks the first
            // message.
            error = if (networkUsable) "Нет связи с сервером" else "Нет сети"
            return
        }
        if (exception is ApiFailure && exception.code == "client_update_required") {
            updateRequired = true; updates.check(); return
        }
        error = when ((exception as? ApiFailure)?.code) {
            "invalid_credentials" -> if (challenge == "enroll") "Неверная почта или код приглашения" else "Неверная почта или пароль"
            "rate_limited" -> "Слишком много попыток"
            "invalid_code" -> "Код неверный или устарел"
            "video_request_expired" -> "Предложение видео истекло"
            "auth_busy" -> "Сервис входа занят"
            "registration_invite_required" -> "Нужен код приглашения"
            "registration_invite_invalid" -> "Приглашение недействительно"
            "call_not_joinable" -> "Звонок уже завершён или принят"
            "busy" -> "Занято"
            "wrong_device" -> "Звонок принят на другом устройстве"
            "e2ee_required" -> "Нужна новая версия Privetor на обоих телефонах"
            "e2ee_update_required" -> "Нужна новая версия Privetor на обоих телефонах"
            "video_not_agreed" -> "Собеседник ещё не согласился на видео"
            "cannot_call_self" -> "Нельзя позвонить самому себе"
            "user_unavailable" -> "Пользователь не найден"
            "email_unavailable" -> "Эта почта уже зарегистрирована"
            "email_already_verified" -> "Почта уже подтверждена"
            "email_unavailable_service" -> "Отправка писем временно недоступна"
            "media_not_configured" -> "Звонки временно недоступны"
            else -> fallback
        }
    }

    fun requestEntry(value: String) = action { runRequestEntry(this, value) }
    /**
     * Both email resets are ignored while an action runs, so a request in flight keeps its
     * challenge id.
     */
    fun changeEmail() {
        if (!busy) { challenge = ""; cancelEmailFlow(); error = null }
    }
    fun cancelEmailFlow() {
        if (!busy) { emailFlow = ""; emailChallengeId = ""; error = null }
    }
    fun openPasswordReset() {
        if (!busy) { emailFlow = "reset-entry"; error = null }
    }
    fun openEmailVerification() {
        if (!busy) { emailFlow = "verify-entry"; error = null }
    }
    /**
     * Example: retryAfter 30 at elapsed time 100000 gives emailRetryAt 130000. Without retryAfter
     * the wait is 60 s.
     */
    internal fun acceptEmailChallenge(payload: JSONObject, purpose: String) {
        emailChallengeId = payload.getString("challengeId")
        emailFlow = purpose
        // The server gives the resend delay in seconds.
        emailRetryAt = SystemClock.elapsedRealtime() + payload.optLong("retryAfter", 60L) * 1000
    }
    fun startPasswordReset(value: String) = action { runStartPasswordReset(this, value) }
    /**
     * Takes the stored request and clears it before resolving. Afterwards the opening flag is
     * cleared only when no newer request arrived meanwhile.
     */
    fun resolveNotificationCall() = action {
        val request = notificationRequest
        if (request == null) {
            notificationOpening = false
            return@action
        }
        notificationRequest = null
        try {
            resolveNotificationCall(request)
        } finally {
            if (notificationRequest == null) notificationOpening = false
        }
    }


    /**
     * Logs in, saves the session and drops the invite code, then restores with restoring raised.
     * restoring is lowered even when restore throws.
     */
    fun verify(password: String, invite: String = "") = action {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("invite", invite)
            .put("deviceId", settings.deviceId)
        api.saveSession(api.request("/v1/auth/email/login", body, false))
        clearRegistrationCode()
        userId = api.userId
        sessionRecovery = true
        restoring = true
        try {
            restore()
        } finally {
            restoring = false
        }
    }

    fun startEmailVerification() = action {
        acceptEmailChallenge(api.request("/v1/me/email/start", JSONObject()), "verify")
    }

    /**
     * A request before emailRetryAt is ignored. A verify flow uses the signed-in resend path and
     * other flows use the auth path, and each response restarts the wait.
     */
    fun resendEmailCode() = action {
        if (android.os.SystemClock.elapsedRealtime() < emailRetryAt) return@action
        val verification = emailFlow == "verify"
        val path = if (verification) "/v1/me/email/resend" else "/v1/auth/email/resend"
        val response = api.request(path, JSONObject().put("challengeId", emailChallengeId), verification)
        acceptEmailChallenge(response, emailFlow)
        confirm(
            if (verification || emailFlow == "signup") {
                "Новый код отправлен"
            } else {
                "Если почта подтверждена, придёт новый код"
            },
        )
    }

    /**
     * Submits only for signup, reset or verify. signup also sends the device id and signs in the
     * way verify does, reset sends the new password and returns to password entry, and verify
     * marks the email verified in memory and in the cache.
     */
    fun confirmEmailCode(code: String, password: String = "") = action {
        val purpose = emailFlow.takeIf { it in listOf("signup", "reset", "verify") } ?: return@action
        val body = JSONObject()
            .put("challengeId", emailChallengeId)
            .put("code", code)
            .apply {
                if (purpose == "signup") put("deviceId", settings.deviceId)
                if (purpose == "reset") put("password", password)
            }
        val path = if (purpose == "verify") {
            "/v1/me/email/confirm"
        } else {
            "/v1/auth/email/$purpose/confirm"
        }
        val response = api.request(path, body, purpose == "verify")
        // Cleared right after a successful request and before the branch runs, so a later failure
        // in restore leaves no challenge to resubmit.
        emailFlow = ""
        emailChallengeId = ""
        when (purpose) {
            "signup" -> {
                api.saveSession(response)
                clearRegistrationCode()
                userId = api.userId
                sessionRecovery = true
                restoring = true
                try {
                    restore()
                } finally {
                    restoring = false
                }
            }
            "reset" -> {
                challenge = "password"
                confirm("Пароль изменён")
            }
            "verify" -> {
                emailVerified = true
                cachedMe.put("emailVerified", true)
                persistDisplayCache()
                confirm("Почта подтверждена")
            }
        }
    }

    fun registerAccount(value: String, displayName: String, password: String, inviteCode: String) = action {
        startEmailSignup(this, value, displayName, password, inviteCode)
    }

    private suspend fun restore() {
        val restoredUserId = userId
        val cached = withContext(Dispatchers.IO) { localCache.read(server, restoredUserId) }
        // A restore must not overwrite a newer login or logout
        // completed while this coroutine waited.
        if (restoredUserId != userId || !api.hasSession) return
        // All parsing happens before any field is assigned, so a cache that fails to parse is
        // skipped whole rather than half applied.
        if (cached != null) runCatching {
            val me = cached.getJSONObject("me")
            val contactsJson = cached.getJSONObject("contacts")
            val blocksJson = cached.getJSONObject("blocks")
            val callsJson = cached.getJSONObject("calls")
            val restoredContacts = people(contactsJson)
            val restoredBlocks = people(blocksJson)
            val items = callsJson.getJSONArray("items")
            val restoredHistory = (0 until items.length()).map { ServerCall.parse(items.getJSONObject(it)) }
            name = me.optString("name")
            readIdentity(me)
            onlyContacts = me.optBoolean("onlyContacts")
            contacts = restoredContacts; blocks = restoredBlocks
            history = restoredHistory; listsLoaded = true
            cachedMe = me; cachedContacts = contactsJson
            cachedBlocks = blocksJson; cachedCalls = callsJson
        }
        // The session is marked signed in whether or not a cache was found. The poll loop then
        // syncs with the server because needsSessionSync is set.
        signedIn = true; restoring = false
        sessionRecovery = false; needsSessionSync = true
        // A zero refresh time makes the first poll pass treat the lists as stale.
        listsRefreshedAt = 0L
        startPolling()
    }

  /**
   * The last launched cache write. The next write or a cleared cache cancels it.
   */
  private var cacheWrite: Job? = null
  private var idLookupJob: Job? = null
  // Момент последнего обновления списков.
  internal var listsRefreshedAt: Long = 0L

  /**
   * Writes only for a signed-in user with an id. The four JSON objects and the cache generation
   * are captured on the calling thread before the write switches to IO.
   */
  private fun persistDisplayCache() {
    val uid = userId
    if (uid.isEmpty()) return
    if (!signedIn) return
    val host = server
    val version = localCache.generation()
    val me = cachedMe
    val contacts = cachedContacts
    val blocks = cachedBlocks
    val calls = cachedCalls

    cacheWrite?.cancel()
    cacheWrite =
      viewModelScope.launch {
        withContext(Dispatchers.IO) {
          app.privetor.android.persistDisplayCache(this@ConnectedViewModel, version, host, uid, me, contacts, blocks, calls)
        }
      }
  }

  // Состояние сессии чистится целиком — не только кеш: флаг ограничения, идентификаторы
  // и cachedMe сбрасываются до пустоты.
  private fun clearDisplayCache() {
    cacheWrite?.cancel()
    cacheWrite = null
    runCatching { localCache.clear() }
    cachedMe = JSONObject()
    cachedContacts = JSONObject().put("items", JSONArray())
    cachedBlocks = JSONObject().put("items", JSONArray())
    cachedCalls = JSONObject().put("items", JSONArray())

    name = ""
    email = ""
    emailVerified = false
    emailFlow = ""
    emailChallengeId = ""
    publicId = ""
    shareToken = ""
    contactCard = null
    onlyContacts = false
    // Следующий аккаунт заново синхронизирует сессию.
    needsSessionSync = true
    listsRefreshedAt = 0
    listsLoaded = false
  }

  /**
   * optString and optBoolean give empty text and false for missing fields instead of throwing.
   */
  private fun readIdentity(me: JSONObject) {
    email = me.optString("email")
    emailVerified = me.optBoolean("emailVerified")
    publicId = me.optString("publicId")
    shareToken = me.optString("shareToken")
  }

  /**
   * Saves the trimmed name and the restriction, then rebuilds cachedMe from the in-memory fields
   * only, so other fields of the last server response are not kept.
   */
  fun saveProfile(value: String, restricted: Boolean) = action("Не удалось сохранить профиль") {
    api.request("/v1/me", JSONObject().put("name", value.trim()).put("onlyContacts", restricted))
    name = value.trim()
    onlyContacts = restricted
    cachedMe = JSONObject().put("name", name)
      .put("email", email)
      .put("emailVerified", emailVerified)
      .put("publicId", publicId)
      .put("shareToken", shareToken)
      .put("onlyContacts", onlyContacts)
    persistDisplayCache()
    confirm("Профиль сохранён")
  }

  // Поиск по публичному id. Повтор того же id запускается, только если прошлый поиск
  // не удался или запрошен немедленный поиск.
  fun searchId(id: String?, now: Boolean = false) {
    if (!now && id != null) {
      // Example: searching the same id while it is LOOKING or already found returns at once. After
      // OFFLINE or FAILED, the search runs again.
      if (idLookup?.first == id && idLookup?.second !in setOf(IdLookup.OFFLINE, IdLookup.FAILED)) return
    }
    idLookupJob?.cancel()
    idLookupJob = null
    // A null id cancels any running lookup and clears both results.
    if (id == null) {
      idLookup = null
      idFound = null
      return
    }
    idLookup = id to IdLookup.LOOKING
    idFound = null
    idLookupJob = viewModelScope.launch {
      runSearchId(this@ConnectedViewModel, id, now)
    }
  }

  // Избранное сохраняется на сервере, затем список контактов и кеш обновляются локально.
  fun setFavorite(person: ServerPerson, favorite: Boolean) = action(
    if (favorite) "Не удалось добавить в избранное" else "Не удалось убрать из избранного",
  ) {
    val owner = userId
    api.request("/v1/contacts", JSONObject().put("userId", person.id).put("saved", true).put("favorite", favorite))
    // The update is dropped if the user changed or signed out while the request ran.
    if (owner != userId || !signedIn) return@action

    // A running list refresh is cancelled so its older data cannot replace the local change. A
    // zeroed refresh time and a poll wake then fetch fresh lists.
    listRefresh?.cancel()
    listRefresh = null
    contacts = contacts.map { if (it.id == person.id) it.copy(favorite = favorite) else it }
    cachedContacts = JSONObject().put(
      "items",
      JSONArray(contacts.map { JSONObject().put("id", it.id).put("name", it.name).put("publicId", it.publicId).put("favorite", it.favorite) }),
    )
    persistDisplayCache()
    confirm(if (favorite) "Добавлено в избранное" else "Убрано из избранного")
    listsRefreshedAt = 0L
    pollWake.trySend(Unit)
  }


  fun saveContact(person: ServerPerson, nickname: String) {
    action("Не удалось сохранить имя") {
      val owner = userId
      // Example: a 70-character nickname with surrounding spaces is trimmed, then cut to its first
      // 60 characters.
      val name = nickname.trim().take(60)
      val existed = contacts.any { it.id == person.id }
      api.request(
        "/v1/contacts",
        JSONObject().put("userId", person.id).put("saved", true).put("nickname", name)
      )
      // Ответ учитывается, только если за время запроса не сменился пользователь.
      if (owner == userId && signedIn) {
        listRefresh?.cancel()
        listRefresh = null
        val favorite = contacts.firstOrNull { it.id == person.id }?.favorite == true
        // The contact moves to the end of the list with the new name and keeps its favorite flag.
        contacts = contacts.filter { it.id != person.id } + person.copy(name = name, favorite = favorite)
        cachedContacts = JSONObject().put(
          "items",
          JSONArray(contacts.map {
            JSONObject().put("id", it.id).put("name", it.name)
              .put("publicId", it.publicId).put("favorite", it.favorite)
          })
        )
        persistDisplayCache()
        confirm(if (existed) "Имя контакта сохранено" else "Контакт добавлен")
        listsRefreshedAt = 0L
        pollWake.trySend(Unit)
      }
    }
  }

  fun removeContact(person: ServerPerson) {
    action("Не удалось удалить контакт") {
      api.request("/v1/contacts", JSONObject().put("userId", person.id).put("saved", false))
      // Removal and blocking reload all lists from the server instead of editing them locally.
      reloadLists()
      confirm("Контакт удалён")
    }
  }

  fun block(person: ServerPerson, blocked: Boolean) {
    action(if (blocked) "Не удалось заблокировать" else "Не удалось разблокировать") {
      api.request("/v1/blocks", JSONObject().put("userId", person.id).put("blocked", blocked))
      reloadLists()
      confirm(if (blocked) "Пользователь заблокирован" else "Пользователь разблокирован")
    }
  }

  fun logout() {
    action {
      // Выход во время незавершённого вызова недопустим.
      check(call?.terminal != false)
      // During a live call, check throws an IllegalStateException, which action reports with its
      // generic failure text.
      api.request("/v1/auth/logout", JSONObject())
      signedOutHere()
    }
  }

  /**
   * Runs outside action so failures land in deleteFailure instead of error. It is refused while
   * busy, during a live call or while a hangup is pending. A password outside 10 to 128 characters
   * fails locally; for example, a 9-character one never reaches the server.
   */
  fun deleteAccount(password: String) {
    if (busy) return
    if (call?.terminal == false) return
    if (hangupPending) return
    if (password.length !in 10..128) {
      deleteFailure = "Неверный пароль"
      feel(Haptic.ERROR)
      return
    }
    viewModelScope.launch {
      busy = true
      deleteFailure = null
      error = null
      try {
        api.request("/v1/me/delete", JSONObject().put("password", password))
        signedOutHere()
        confirm("Аккаунт удалён")
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // A wrong password and other failures stay in the dialog, while an ended session or a
        // required update go through report to the general state.
        if (e is ApiFailure && e.code == "invalid_credentials") {
          deleteFailure = "Неверный пароль"
          feel(Haptic.ERROR)
        } else if (e is ApiFailure && (e.sessionOver || e.code == "client_update_required")) {
          report(e)
        } else {
          // Ошибка показывается в диалоге удаления, а не общим текстом.
          report(e, "Не удалось удалить аккаунт")
          deleteFailure = error
          error = null
        }
      } finally {
        busy = false
      }
    }
  }

    /**
     * Ignored while a refresh runs or when signed out. Ended sessions and required updates are
     * reported, other API failures show a short message, and non-API errors are silent.
     */
    fun refresh() {
        if (refreshing || !signedIn) return
        refreshing = true
        viewModelScope.launch {
            try { reloadLists() }
            catch (cancelled: CancellationException) { throw cancelled }
            catch (failure: ApiFailure) { if (failure.sessionOver || failure.code == "client_update_required") report(failure) else error = "Не удалось обновить" }
            catch (_: Exception) { }
            finally { refreshing = false }
        }
    }

    /**
     * Clears everything tied to the account: cache, polling, media, encryption, session, lists,
     * lookups, the pending end and start, and every notification handoff.
     */
    private fun signedOutHere() {
        clearDisplayCache(); PrivetorPush.markMissedSeen(getApplication<Application>(), userId); poll?.cancel(); stopMedia(); encryption.clear(); securityCode = ""; peerKeyChanged = false
        api.clearSession(); signedIn = false; challenge = ""; listRefresh?.cancel(); receipt?.cancel(); userId = ""; contacts = emptyList(); history = emptyList(); blocks = emptyList(); found = null
        searchId(null); call = null; showCall = false; sessionRecovery = false; notice = null; invitationState = null; invitationError = null; invitationRequestId = UUID.randomUUID().toString(); holdEnd(""); settings.pendingStart = ""
        notificationRequest = null; notificationOpening = false; notificationCallback = null; notificationAnswerId = null; notificationPermissionId = null; pendingPermissionAction = null
    }

    /**
     * Parses an items array into people. A missing publicId becomes empty and a missing favorite
     * becomes false, while a missing id or name throws.
     */
    private fun people(json: JSONObject): List<ServerPerson> { val items = json.getJSONArray("items"); return (0 until items.length()).map { index -> val item = items.getJSONObject(index); ServerPerson(item.getString("id"), item.getString("name"), item.nullable("publicId").orEmpty(), item.optBoolean("favorite", false)) } }

    /**
     * Fetches contacts, blocks and calls one after another and applies them only if the same user
     * is still signed in. Missed incoming calls are then reconciled with notifications, the calls
     * cache is rebuilt from the parsed history, and the refresh time is set.
     */
    suspend fun reloadLists() {
            val expected = userId; val contactResponse = api.request("/v1/contacts"); val blockResponse = api.request("/v1/blocks"); val callResponse = api.request("/v1/calls")
            val loadedContacts = people(contactResponse); val loadedBlocks = people(blockResponse); val callItems = callResponse.getJSONArray("items")
            // Keep the local terminal state of a call whose end is still pending.
            val loadedHistory = (0 until callItems.length()).map { ServerCall.parse(callItems.getJSONObject(it)) }.map { loaded -> if (loaded.id == settings.pendingEnd && call?.id == loaded.id && call?.terminal == true) checkNotNull(call) else loaded }
            if (expected != userId || !signedIn) return
            contacts = loadedContacts; blocks = loadedBlocks; history = loadedHistory; cachedContacts = contactResponse; cachedBlocks = blockResponse; loadedHistory.filter { isMissedIncoming(it, expected) }.forEach { PrivetorPush.reconcile(getApplication(), it, expected, displayName(it.callerId)) }
            cachedCalls = JSONObject().put("items", JSONArray(loadedHistory.map { it.toJson() })); listsRefreshedAt = System.currentTimeMillis(); listsLoaded = true; persistDisplayCache()
    }

    /**
     * Reads the sync cursor, then applies the server's active call or, when none is reported,
     * re-fetches a call that is still live here. The saved pending start is cleared afterwards.
     */
    private suspend fun sync() { val response = api.request("/v1/sync"); cursor = response.getString("cursor"); response.optJSONObject("activeCall")?.let { applyCall(ServerCall.parse(it)) } ?: run { call?.takeUnless { it.terminal }?.let { applyCall(ServerCall.parse(api.request("/v1/calls/${it.id}"))) } }; settings.pendingStart = "" }

  /**
   * True once startCallService started the foreground service. It keeps polling active and allows
   * joins in the background.
   */
  private var callService: Boolean = false
  /**
   * Set by setForeground and read by warmMedia, acknowledgeIncoming, startCallService,
   * connectMedia and the poll loop's idle check.
   */
  internal var foreground: Boolean = false
  /**
   * Event cursor from /v1/sync and from each events page, sent as after= on plain polls.
   */
  internal var cursor: String = ""

  /**
   * Replaces any running loop. Each pass waits while idle, sends a pending end, syncs the session
   * when needed, fetches events, applies each payload, acknowledges ringing, refreshes stale
   * lists, and then waits according to hasMore and the poll mode. Errors back off, and an ended
   * session stops the loop.
   */
  private fun startPolling() {
    poll?.cancel()
    poll = viewModelScope.launch {
      var failures = 0
      while (isActive && signedIn) {
        // Idle means no visible screen, no call service, no room and no pending end.
        val idle = !foreground && !callService && room == null && pendingEnd.isEmpty()
        if (idle) {
          // Nothing to follow in the background: wait up to a second, then look again.
          withTimeoutOrNull(1000) { receivePollWakeInLoop(this@ConnectedViewModel) }
          continue
        }
        try {
          // Send any pending call end first.
          flushEnd()
          if (needsSessionSync) {
            val me = api.request("/v1/me")
            name = me.getString("name")
            readIdentity(me)
            onlyContacts = me.getBoolean("onlyContacts")
            cachedMe = me
            persistDisplayCache()
            sync()
            needsSessionSync = false
            PrivetorPush.register(getApplication<Application>())
          }
          val started = SystemClock.elapsedRealtime()
          // A null result from either branch restarts the loop with the cursor unchanged.
          val events =
            if (!longPoll) {
              api.request("/v1/events?after=$cursor")
            } else
              try {
                coroutineScope {
                  pollEventsOrWake(this@ConnectedViewModel)
                }
              } catch (e: ApiFailure) {
                if (e.status == 400 && e.code != "invalid_cursor") {
                  // A 400 other than invalid_cursor: fall back to plain polling.
                  longPoll = false
                  null
                } else throw e
              } ?: continue
          val items = events.getJSONArray("items")
          for (i in 0 until items.length()) {
            val item = items.getJSONObject(i).getJSONObject("payload")
            // Each event payload is a full call snapshot and goes through applyCall like snapshots
            // from any other source.
            applyCall(ServerCall.parse(item))
          }
          cursor = events.getString("cursor")
          failures = 0
          // Runs after every successful page, so a ringing incoming call is acknowledged soon
          // after it appears.
          acknowledgeIncoming()
          // Refresh the lists when events arrived or they are over a minute old.
          val stale =
            items.length() > 0 ||
              System.currentTimeMillis() - listsRefreshedAt > 60_000
          // No refresh starts while a call is ringing or connecting, or while another refresh
          // runs.
          if (stale && !settingUpCall && listRefresh?.isActive != true) {
            listRefresh = viewModelScope.launch { runStartPollingRefresh(this@ConnectedViewModel) }
          }
          if (events.optBoolean("hasMore")) {
            // More events are waiting, so the loop pauses at most 50 ms before fetching the next
            // page.
            withTimeoutOrNull(50) { runStartPollingFirstWait(this@ConnectedViewModel) }
          } else if (longPoll) {
            if (items.length() == 0) {
              // An empty long poll that came back early: wait out the rest of the second.
              val rest = 1_000 - (SystemClock.elapsedRealtime() - started)
              if (rest > 0) withTimeoutOrNull(rest) { receivePollWake(this@ConnectedViewModel) }
            }
          } else withTimeoutOrNull(1_000) { receivePollWakeAgain(this@ConnectedViewModel) }
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          // After these two codes the loop still backs off before the next pass.
          if (e is ApiFailure && (e.code == "resync_required" || e.code == "invalid_cursor")) {
            // Re-read the session on the next pass.
            needsSessionSync = true
          } else if (e is ApiFailure && e.sessionOver) {
            report(e)
            break
          } else if (
            e is ApiFailure &&
            e.code == "client_update_required" &&
            !updateRequired
          ) {
            // Only the first update-required failure starts a check; later ones just back off.
            updateRequired = true
            updates.check()
          }
          // Exponential backoff with jitter, capped at 2^4 seconds.
          failures = (failures + 1).coerceAtMost(4)
          // Example: the first failure waits 2 s plus up to 0.5 s, and the fourth and later
          // failures wait 16 s plus jitter.
          withTimeoutOrNull((1000L shl failures) + Random.nextLong(500)) { runStartPollingSecondWait(this@ConnectedViewModel) }
        }
      }
    }
  }

    /**
     * Id of a video request this user made or accepted. enableAgreedVideo turns the camera on once
     * that request is accepted.
     */
    private var videoConsent: String? = null

    /**
     * Initializes LiveKit once per process ahead of a ringing call, and only while in the
     * foreground. A failure resets the flag, so the next ringing call tries again.
     */
    private fun warmMedia() {
        if (mediaWarm || !foreground) return
        mediaWarm = true
        viewModelScope.launch {
            try { LiveKit.init(getApplication<Application>()) } catch (_: Throwable) {
                mediaWarm = false
            }
        }
    }

    private var removedCall: String? = null
    /**
     * True for a live call still ringing or connecting. The poll loop holds list refreshes back
     * during that time.
     */
    private val settingUpCall: Boolean
        get() {
        val current = call ?: return false
        return !current.terminal &&
            current.state in setOf("ringing", "connecting")
    }

    /**
     * Job following a ringing outgoing call's deadline. applyCall cancels it when the call, its
     * state or its deadline changes.
     */
    var ringDeadline: Job? = null

    /**
     * Merges one server snapshot into local state, whatever its source. Order matters: stale or
     * unwanted snapshots are dropped and the notification is reconciled, then a new call resets
     * per-call state. After that the terminal, join or lost-call branch runs, and finally tones,
     * acknowledgement and agreed video are updated.
     */
    internal fun applyCall(incoming: ServerCall) {
        // A snapshot still showing a call as live after this device ended it would revive it, so
        // for that call only terminal snapshots pass.
        if (incoming.id == settings.pendingEnd && !incoming.terminal) return
        val context = getApplication<Application>()
        // Notifications are reconciled even for snapshots that are rejected below.
        PrivetorPush.reconcile(context, incoming, userId, displayName(incoming.callerId))
        val current = call
        // Example: while call B is current, a snapshot of call A created no later than B is
        // ignored, while one created after B replaces it.
        if (current != null && current.id != incoming.id &&
            incoming.createdAt.compareTo(current.createdAt) <= 0
        ) return
        if (!shouldApplyCall(current, incoming)) return
        call = incoming
        // The media kind changed: rank the audio routes for the new kind.
        if (current?.id == incoming.id && current.media != incoming.media) {
            // Re-ranks the routes of the running room without reconnecting.
            room?.audioSwitchHandler?.preferredDeviceList =
                preferredAudioDevices(incoming.media == "video")
        }
        // The deadline job is cancelled whenever it would no longer follow the same ringing
        // deadline of the same call.
        if (current?.id != incoming.id || incoming.state != "ringing" ||
            current?.deadline != incoming.deadline
        ) ringDeadline?.cancel()
        // Only the caller follows the ring deadline, and only one job does so at a time.
        if (incoming.state == "ringing" && incoming.callerId == userId &&
            ringDeadline?.isActive != true
        ) ringDeadline = viewModelScope.launch {
            ApplyCallJob(incoming, this@ConnectedViewModel).run()
        }
        if (incoming.state == "ringing" &&
            listOf(incoming.callerId, incoming.calleeId).contains(userId)
        ) warmMedia()
        // Re-read from push state on every snapshot, so silencing done elsewhere shows here.
        incomingSilenced = PrivetorPush.silenced(context, incoming.id)
        // The callee gets a ringing notification only while ring time remains.
        if (incoming.state == "ringing" && incoming.calleeId == userId &&
            incoming.remainingRingMillis() > 0
        ) PrivetorPush.show(
            context,
            incoming,
            displayName(incoming.callerId),
            incoming.remainingRingMillis(),
        )
        // When a different call arrives, a live previous call loses its media and keys, and all
        // per-call choices reset to their defaults.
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
        // The callee prepares its answer keys as soon as the call rings.
        if (incoming.state == "ringing" && incoming.calleeId == userId)
            encryption.prepareAnswer(viewModelScope, api, incoming)
        if (incoming.terminal) {
            // Tones and the unreached screen come only when a call known here as live turns
            // terminal. A call that is already terminal when first seen only gets the teardown
            // below.
            if (current != null && current.id == incoming.id && !current.terminal) {
                if (unreached == null) {
                    incoming.unreached(userId)?.let { (text, tone) ->
                        holdUnreached(person(incoming.calleeId), text, tone, incoming.media == "video")
                    }
                }
                callEnded(incoming.id)
                // The tone depends on whether this device ended the call itself.
                val tone = incoming.hangupTone(incoming.id == pendingEnd)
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
        // These run for every applied snapshot, so tones, acknowledgement and video follow the new
        // state.
        updateRingback()
        acknowledgeIncoming()
        enableAgreedVideo()
    }

    /**
     * Only a joinable audio call with ready media may ask for video. The request id is stored
     * before sending, then replaced by this user's pending or accepted request from the server's
     * answer, or cleared.
     */
    fun requestVideo() {
        action {
            val current = call ?: return@action
            if (!current.joinable || current.media != "audio" || ending || !mediaReady) return@action
            val requestId = UUID.randomUUID().toString()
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
            // Accepting records consent, so enableAgreedVideo starts the camera once the call
            // turns into a video call; declining clears the consent.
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

    /**
     * A terminal call drops the consent and the camera resume mark. Otherwise, for a foreground
     * video call with ready media and an idle camera, an accepted request matching this user's
     * consent starts the camera. Failing that, a camera turned off by backgrounding resumes if the
     * permission is still granted.
     */
    internal fun enableAgreedVideo() {
        val current = call ?: return
        if (current.terminal) {
            videoConsent = null
            resumeCamera = false
            return
        }
        if (current.media == "video" && foreground && mediaReady && !cameraBusy && !ending) {
            val request = current.videoRequest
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

    /**
     * Tells the server a ringing incoming call arrived, at most once per call. It runs only in the
     * foreground, before any receivedAt is set, while ring time remains and no receipt request is
     * running.
     */
    private fun acknowledgeIncoming() {
        val current = call ?: return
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

    /**
     * Id of the call whose accept request is in flight. connectMedia refuses to join it until the
     * answer returns.
     */
    private var answeringId: String? = null
    /**
     * Whether the user wants the camera on in the current call; set when dialing and when
     * answering.
     */
    var wantCamera = false

    /**
     * Ignored while the unreached screen is up. With no network and no live call, the unreached
     * screen shows at once, and a live call blocks a second one. Otherwise placeCall runs with the
     * dial on screen.
     */
    fun startCall(person: ServerPerson, video: Boolean) = action("Не удалось позвонить") {
            // Пока на экране «не дозвонились», новый звонок не начинаем.
            if (unreached != null) {
                return@action
            }
            stopHangupBeeps()

            // Без сети и без живого звонка сразу показываем «Нет сети».
            if (!networkUsable && (call?.terminal ?: true)) {
                holdUnreached(person, "Нет сети", CallTone.unreachable, video)
                return@action
            }
            // Второй звонок поверх живого не начинаем.
            if (call != null && !call!!.terminal) { error = "Идёт другой звонок"; return@action }

            outgoing = OutgoingCall(person, video)
            showCall = true
            feel(Haptic.TAP)

            try {
                placeCall(person, video)
            } finally {
                // Набор закончен при любом исходе; экран звонка закрываем,
                // если живого звонка нет и «не дозвонились» не показывается.
                outgoing = null
                if ((call?.terminal ?: true) && unreached == null) showCall = false
            }
        }

    /**
     * Marks the dial cancelled instead of stopping it. placeCall checks the mark after the server
     * answers and ends the call it created.
     */
    fun cancelStart() {
        val dialing = outgoing ?: return
        outgoing = dialing.copy(cancelled = true)
        showCall = false
    }

    /**
     * Sends a pending end first, then resumes or creates a saved start request, asks the server to
     * start an encrypted call, and applies the result. The saved request keeps the same key and
     * call id across retries.
     */
    private suspend fun placeCall(person: ServerPerson, video: Boolean) {
        // Сначала досылаем незавершённое «Завершить» прошлого звонка.
        if (pendingEnd.isNotEmpty()) {
            try {
                flushEnd()
            } catch (e: IOException) {
                // ApiFailure counts as an IOException here, so server errors are rethrown and only
                // transport errors show the message.
                if (e is ApiFailure) throw e
                error = "Нет связи с сервером"
                return
            }
        }
        // An end that still could not be sent blocks the new call.
        if (pendingEnd.isNotEmpty()) { error = "Идёт другой звонок"; return }
        if (call != null && !call!!.terminal) { error = "Идёт другой звонок"; return }

        // Сохранённая заявка продолжается, только если она к тому же абоненту
        // и с тем же типом связи; иначе сверяемся с сервером.
        val resumed = settings.pendingStart.takeIf { it.isNotEmpty() }
        val req = resumed?.let { JSONObject(it) }
        if (req != null) {
            val resumedMedia = if (video) "video" else "audio"
            // Example: a saved audio request to person A fails this check when video to A is now
            // being dialed. The model then syncs and reports failure instead of reusing the
            // request.
            if (req.getString("calleeId") != person.id || req.getString("media") != resumedMedia) {
                sync()
                error = "Не удалось позвонить"
                return
            }
        }

        val key = req?.getString("key") ?: UUID.randomUUID().toString()
        // A saved request without an id sends no id, while a fresh request gets a new UUID,
        // lowercased below.
        val id = if (req != null) req.optString("id").takeIf { it.isNotEmpty() } else UUID.randomUUID().toString()
        val callId = id?.lowercase()

        val body = JSONObject()
            .put("calleeId", person.id)
            .put("media", if (video) "video" else "audio")
            .put("e2ee", 1)
        // Заявку сохраняем до запроса: при повторе уйдут тот же ключ и тот же id.
        settings.pendingStart = JSONObject(body.toString()).put("key", key).put("id", callId).toString()

        val response = try {
            encryption.startCall(api, body, key, callId)
        } catch (cause: IOException) {
            // A dial cancelled meanwhile stays silent unless the session itself ended.
            val cancelled = outgoing?.cancelled == true &&
                    (cause !is ApiFailure || !cause.sessionOver)
            if (cause is ApiFailure) {
                // Ответ 4xx: сохранённую заявку сбрасываем.
                if (cause.status in 400..499) settings.pendingStart = ""
                if (cancelled) return
                if (cause.code != "busy") throw cause
                holdUnreached(person, "Занято", CallTone.busy, video)
                return
            }
            if (!cancelled) error = "Нет связи с сервером"
            return
        }

        // found keeps the callee among the known people used for display names.
        found = person
        settings.pendingStart = ""
        applyCall(ServerCall.parse(response))
        if (outgoing?.cancelled == true) {
            // Набор отменили, пока ждали сервер: завершаем созданный звонок.
            showCall = false
            endCall(); return
        }
        // From here on the call belongs to this device, so applyCall may join it.
        permittedCall = call?.id
        wantCamera = video
        showCall = call?.terminal == false
        // A call the server ended at once (no device of the callee to ring) is held here: applyCall
        // holds the notice only when a call it knew as live turns terminal.
        call?.takeIf { it.terminal && unreached == null }?.unreached(userId)?.let { (text, tone) -> holdUnreached(person, text, tone, video) }
        // The service starts only for a live call, with video only when it was asked for and the
        // server kept the call as video.
        if (call?.terminal == false) startCallService(video && call?.media == "video")
        // While the call rings, the caller waits for the callee's answer keys.
        call?.takeIf { it.state == "ringing" }?.let { encryption.awaitAnswer(viewModelScope, api, it) }
        call?.takeIf { it.joinable }?.let { connectMedia(it) }
    }

    /**
     * Answers the current call or the one a notification named. The service starts before the
     * request, and answeringId blocks a join while the request runs.
     */
    fun acceptCall(video: Boolean, expectedCallId: String? = null) = action {
            val current = call ?: return@action
            val expectedCall = expectedCallId ?: current.id
            // Отвечаем, только если ответ относится к текущему звонку.
            if (!canAnswerNotification(expectedCall, current, userId)) return@action
            PrivetorPush.cancel(getApplication(), current.id)

            wantCamera = video
            permittedCall = current.id
            // Службу поднимаем до ответа серверу.
            startCallService(video && current.media == "video")
            answeringId = current.id
            val response = try {
                encryption.accept(api, current, !video)
            } catch (e: Exception) {
                answeringId = null
                val fresh = call
                // Звонок, который уже можно соединить и который разрешён, подключаем и после ошибки.
                if (fresh != null && fresh.id == current.id && fresh.joinable && permittedCall == fresh.id) {
                    connectMedia(fresh)
                }
                // Службу гасим, только если нет ни комнаты, ни подключения к ней.
                if (room == null && joiningId == null) stopCallService()
                throw e
            }
            answeringId = null
            applyCall(ServerCall.parse(response))
            call?.takeIf { it.joinable }?.let(::connectMedia)
        }

    /** Sends a pending hangup to the server; a call it no longer knows or allows counts as ended. */
    private suspend fun flushEnd() {
        // Nothing is stored, so the screen copy is cleared to match.
        val id = settings.pendingEnd.ifEmpty {
            pendingEnd = ""; return
        }
        try {
            applyCall(ServerCall.parse(api.request("/v1/calls/$id/end", JSONObject())))
        } catch (e: ApiFailure) {
            // 404 and 403 count as ended; other failures keep the end pending for the next flush.
            if (e.status != 404 && e.status != 403) throw e
        }
        // Cleared only if no other end replaced this one meanwhile.
        if (settings.pendingEnd == id) holdEnd("")
    }

    /**
     * Called on every visibility change. Coming forward reloads lists once, wakes polling,
     * acknowledges ringing, checks for updates, restores agreed video, and may restart the service
     * and the join. Going to the background turns the camera off and sets the resume mark.
     */
    fun setForeground(value: Boolean) {
        val open = value && !foreground
        foreground = value
        // A refresh that is already running is kept instead of starting a second one.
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
        // Restarts the service when the app comes back for a live call owned here that is not
        // ending.
        if (value && !callService) (call?.takeUnless { it.terminal || permittedCall != it.id || ending })?.let {
            startCallService(wantCamera && it.media == "video")
        }
        if (value) call?.takeIf { it.joinable && permittedCall == it.id && !ending }
            ?.let(::connectMedia)
    }

    /**
     * Ends the current call locally at once and sends the end in the background. A terminal call
     * only closes its screen, and a second end while ending is ignored. The pending end is saved
     * first, so it survives failures and restarts.
     */
    fun endCall() {
        val call = call ?: return
        if (call.terminal) {
            closeEndedCall()
            return
        }
        if (ending) return
        holdEnd(call.id)
        permittedCall = null
        // A failure that ends this call keeps its message; callEnded forgets it.
        val failed = failureFelt == call.id
        callEnded(call.id)
        // leaveAfterEnd parks the room in leavingRoom with own tracks disabled. It is left after
        // one second or after the end is sent, whichever comes first.
        stopMedia(leaveAfterEnd = true)
        stopReturning()
        encryption.clear()
        securityCode = ""
        peerKeyChanged = false
        if (!failed) error = null
        closeEndedCall()
        videoConsent = null
        // Example: a ringing call ended by its caller becomes cancelled and one ended by its
        // callee becomes declined; any other state becomes completed.
        val ended = call.copy(
            state = "ended",
            reason = if (call.state == "ringing") {
                if (call.callerId == userId) "cancelled" else "declined"
            } else "completed",
            endedAt = Instant.now().toString()
        )
        this.call = ended
        // The ended call moves to the top of the history, which is capped at 50 entries.
        history = (listOf(ended) + history.filter { it.id != ended.id }).take(50)
        cachedCalls = JSONObject().put("items", JSONArray(history.map { it.toJson() }))
        persistDisplayCache()
        PrivetorPush.cancel(getApplication(), call.id)
        // Both coroutines call leaveRoom with the same room, and only the first finds it still
        // parked.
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
        if (room !== connectedRoom) return
        remoteVideo = connectedRoom.remoteParticipants.values.asSequence()
            .flatMap { it.trackPublications.values.asSequence() }
            .filter { !it.muted }
            .mapNotNull { it.track as? VideoTrack }
            .firstOrNull()
    }

    /**
     * Id of the call being rejoined after a drop. It selects the returning status text and a
     * single grant attempt in connectMedia.
     */
    var returningCall: String? = null

    // resumeCamera records a camera turned off by backgrounding so it can revive on return.
    var resumeCamera = false
    /**
     * Call id of the running encryption failure check. connectMedia and failEncryptedCall skip
     * their work while that check runs.
     */
    var encryptionFailureCallId: String? = null
    private var encryptionFailureCheck: Job? = null
    /**
     * Jobs of the current join, the room event collector and media sync; stopMedia cancels all
     * three.
     */
    private var join: Job? = null
    private var roomEvents: Job? = null
    private var mediaReconcile: Job? = null

    /**
     * Joins a permitted call: it establishes keys, gets a media grant, creates and connects an
     * encrypted room, subscribes to encrypted peer tracks, and publishes the microphone and
     * possibly the camera. It refuses duplicates, calls being answered or ended, and background
     * use without the service. After each await it checks again that the call is still current.
     */
    private fun connectMedia(current: ServerCall) {
        if (joiningId == current.id || answeringId == current.id || ending || (!foreground && !callService)) return
        // A pending encryption failure check for this call blocks a new join.
        if (encryptionFailureCallId == current.id && encryptionFailureCheck?.isActive == true) return
        // Picks the status text and the retry budget for a rejoin.
        val returning = returningCall == current.id
        // handoff keeps the audio device state and the call service while the old room is
        // dismantled.
        stopMedia(true)
        joiningId = current.id
        mediaStatus = if (returning) returningStatus(current) else "Соединяем…"
        frameRecovery.start(current.id)
        join = viewModelScope.launch {
            var keyAccepted = false
            try {
                // establish may already return the media grant; otherwise it is fetched below.
                val acceptedKeys = encryption.establish(api, current)
                keyAccepted = true
                // The code is exposed as soon as keys are accepted, before the room exists.
                securityCode = encryption.verificationCode
                peerKeyChanged = encryption.peerKeyChanged
                // confirm runs in viewModelScope. Its first callback re-checks readiness on
                // whatever room is current, and the second handles a failed confirmation.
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
                // A rejoin gets one attempt and a first join gets four. Each attempt first checks
                // that the call is still current and throws a cancellation otherwise.
                val grant = acceptedKeys ?: retryTemporary(if (returning) 1 else 4) {
                    val live = call
                    if (live?.id != current.id || live.terminal || ending ||
                        (!foreground && !callService)
                    ) throw CancellationException("Call connection outlived session")
                    else requestMediaToken(this@ConnectedViewModel, current)
                }
                val live = call
                // Checked again after the awaits: if the call has moved on, the join and the
                // device list are cleared and the join stops here.
                if (live == null || live.id != current.id || live.terminal || ending || (!foreground && !callService)) { joiningId = null; audioDevices = emptyList(); audioDevice = null; return@launch }
                val url = grant.getString("url")
                // A grant pointing outside the gateway allowed for this server fails the encrypted
                // call.
                if (!trustedMediaGateway(url, server)) {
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
                room.audioSwitchHandler?.preferredDeviceList = preferredAudioDevices(current.media == "video")
                room.videoTrackCaptureDefaults =
                    room.videoTrackCaptureDefaults.copy(position = cameraSide(frontCamera))
                this@ConnectedViewModel.room = room
                room.audioSwitchHandler?.let { handler -> watchAudio(handler) { this@ConnectedViewModel.room === room } }
                // Started undispatched, so the collector is attached before connect can emit room
                // events.
                roomEvents = viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) { collectRoomEvents(this@ConnectedViewModel, room, current) }
                // Nothing is subscribed automatically; subscribeEncrypted chooses which encrypted
                // tracks to subscribe.
                room.connect(
                    url = url,
                    token = grant.getString("token"),
                    options = ConnectOptions(autoSubscribe = false),
                )
                mediaReconcile = viewModelScope.launch { keepMediaSynced(this, this@ConnectedViewModel, room) }
                // After connecting, the join stops silently if another room replaced this one or
                // the call is ending or over.
                if (this@ConnectedViewModel.room !== room || ending || call?.terminal != false) return@launch
                // A room without working end-to-end encryption is never used.
                if (room.e2eeManager?.enabled != true) { failEncryptedCall(current.id); return@launch }
                if (!subscribeEncrypted(room)) return@launch
                refreshRemoteVideo(room)

                publishMicrophone(room)
                // The camera starts only for a video call while the app is in the foreground.
                camera = wantCamera && current.media == "video" && foreground
                if (camera) check(publishCamera(room))
                // The app may have gone to the background during publishing, in which case the
                // camera is switched off again.
                if (!foreground && camera) { room.localParticipant.setCameraEnabled(false); camera = false }
                localVideo = if (camera)
                    room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
                else null
                // A wanted camera that is not on now is marked to resume later.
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
                throw e
            } catch (e: Exception) {
                // Failures after the job was cancelled are ignored.
                if (!isActive) return@launch
                // A failure before keys were accepted fails the encrypted call, while later
                // failures count as dropped media.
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
    private var returnAttempt: Job? = null
    private var returnLimit: Job? = null
    /**
     * Counter of drop checks; only the latest check applies its result.
     */
    private var dropCheck = 0

    /**
     * Handles a lost room. A drop while already returning just reschedules the return. Otherwise a
     * removal forgets the call's permission and keys while a plain drop starts the return window,
     * and then the server's view, fetched for up to 3 s, decides whether to return.
     */
    internal fun mediaDropped(id: String, removed: Boolean) {
        val now = SystemClock.elapsedRealtime()
        if (returningCall == id && !removed) { stopMedia(handoff = true); mediaReturn.lost(now); armReturnLimit(id, now); scheduleReturn(id); return }
        stopMedia(handoff = !removed)
        if (removed) {
            stopReturning()
            removedCall = id
            permittedCall = null; encryption.clear(); securityCode = ""; peerKeyChanged = false
        } else { mediaReturn.lost(now); returningCall = id; armReturnLimit(id, now) }
        // Example: two drops in a row get tokens 1 and 2, so when the first check ends its token
        // no longer matches and it does nothing.
        val token = ++dropCheck; dropCheckId = id
        viewModelScope.launch {
            val current = try {
                withTimeoutOrNull(3_000) { requestServerCall(this@ConnectedViewModel, id) }
            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                if (error is ApiFailure && error.sessionOver) report(error); null
            }
            if (token != dropCheck) return@launch; dropCheckId = null
            if (current != null) applyCall(current)
            when (droppedMediaOutcome(id, call, ending, joiningId != null || room != null, mediaChecking, permittedCall == id, removed)) {
                DropOutcome.RETURN -> scheduleReturn(id)
                DropOutcome.REMOVED -> mediaStatus = ""
                null -> Unit
            }
        }
    }

    /**
     * Gives up once the return window is over. Otherwise it shows the returning status and retries
     * after the current pause.
     */
    private fun scheduleReturn(id: String) {
        returnAttempt?.cancel()
        if (mediaReturn.expired(SystemClock.elapsedRealtime())) { giveUpReturn(id); return }
        val current = call; if (current != null && current.id == id) mediaStatus = returningStatus(current)
        val wait = mediaReturn.pauseMillis
        returnAttempt = viewModelScope.launch { runScheduleReturn(wait, this@ConnectedViewModel, id) }
    }

    /**
     * Holds the CPU until 5 s after the window ends, unless stopReturning releases it earlier.
     */
    private fun armReturnLimit(id: String, now: Long) {
        returnLimit?.cancel(); val left = mediaReturn.leftMillis(now)
        returnLimit = viewModelScope.launch { ReturnLimitTimer(left, this@ConnectedViewModel, id).run() }
        returnWake.acquire(left + 5_000)
    }

    /**
     * Joins again only for the call being returned to, and only while the return rules allow it.
     */
    internal fun returnNow(id: String) {
        val current = call
        if (current != null && returningCall == id && current.id == id && canReturn) connectMedia(current)
    }

    internal fun returnOnNetwork(id: String) {
        if (returningCall != id || call?.id != id) return
        // A join for this call that is neither ready nor checking is dropped before rejoining.
        if (joiningId == id && !mediaReady && !checking) stopMedia(handoff = true)
        returnNow(id)
    }

    /**
     * Ends the call when the window runs out, unless it already recovered, ended or was replaced.
     */
    internal fun giveUpReturn(id: String) {
        val current = call
        if (current == null || returningCall != id || current.id != id || !current.joinable || ending || mediaReady) return
        stopReturning(); callFailed("Связь не восстановилась. Звонок завершён."); endCall()
    }

    /**
     * Stops every part of a return: both timers, the returning id and the wake lock.
     */
    private fun stopReturning() {
        returnAttempt?.cancel(); returnAttempt = null; returnLimit?.cancel(); returnLimit = null
        returningCall = null; if (returnWake.isHeld) returnWake.release()
    }

    /**
     * Handles an encryption failure of the current call at most once per running check. It drops
     * permission, media and keys, then launches the top-level check with mediaChecking raised.
     */
    internal fun failEncryptedCall(id: String? = call?.id) {
        if (id == null || !encryptionFailureIsCurrent(id, call, ending)) return
        if (encryptionFailureCallId == id && encryptionFailureCheck?.isActive == true) return
        encryptionFailureCheck?.cancel(); encryptionFailureCallId = id; permittedCall = null
        stopMedia(); stopReturning(); encryption.clear(); securityCode = ""; peerKeyChanged = false
        mediaChecking = true
        encryptionFailureCheck = viewModelScope.launch { app.privetor.android.failEncryptedCall(id, this@ConnectedViewModel) }
    }

    /**
     * Chooses which remote tracks to subscribe. It returns true without doing anything before the
     * room connects, and false after failing or ending the call, which stops the join.
     */
    internal fun subscribeEncrypted(r: Room): Boolean {
        if (room !== r) return false
        if (r.state != Room.State.CONNECTED) return true
        val remote = mutableMapOf<String, RemoteTrackPublication>(); val rules = mutableListOf<EncryptedTrack>()
        r.remoteParticipants.values.forEach { participant ->
            if (participant.identity?.value != encryption.peerIdentity) { failEncryptedCall(); return false }
            participant.trackPublications.values.mapNotNull { it as? RemoteTrackPublication }.forEach { track ->
                remote[track.sid] = track; rules += EncryptedTrack(track.sid, participant.identity!!.value, track.encryptionType == LivekitModels.Encryption.Type.GCM, track.subscribed)
            }
        }
        val now = SystemClock.elapsedRealtime()
        // A hidden user keeps audio but does not download the invisible video stream.
        remote.values.filter { it.kind == Track.Kind.VIDEO }.forEach { it.setEnabled(foreground) }
        // Tracks counted as live: unmuted and subscribed, and for video only while the app is
        // visible.
        val live = remote.values.filter { !it.muted && it.subscribed && (it.kind != Track.Kind.VIDEO || foreground) }.map { it.sid }.toSet()
        // When the frame tracker reports expiry for these tracks, the call fails.
        if (frameRecovery.expired(remote.keys, live, now)) { failEncryptedCall(); return false }
        // Rules that the subscription tracker refuses also fail the call.
        val desired = try { subscriptions.requests(rules, encryption.peerIdentity.orEmpty(), now) } catch (e: IllegalArgumentException) { failEncryptedCall(); return false }
        desired.forEach { remote[it]?.setSubscribed(true) }
        updateEncryptionReady(r)
        val sound = remote.values.any { it.kind == Track.Kind.AUDIO && it.subscribed }
        // When the frame tracker reports the peer's audio lost, the call fails and ends with a
        // sound error.
        if (frameRecovery.audioLost(sound, now)) { callFailed("Не удалось подключить звук собеседника"); endCall(); return false }
        // Only live audio tracks count toward the peer lapse status.
        showPeerLapse(frameRecovery.lapsed(remote.values.filter { it.kind == Track.Kind.AUDIO && it.sid in live }.map { it.sid }.toSet(), now))
        return true
    }
    private companion object {
        /**
         * Upper bound in milliseconds for one stats read per track during sampling.
         */
        const val AudioSampleTimeoutMs = 500L
    }

    private var microphoneSync: Job? = null

    /**
     * Consecutive syncMicrophone checks that found no microphone publication.
     */
    private var microphoneMissing = 0

    /**
     * A room kept after an end until leaveRoom runs; stopMedia first leaves any earlier parked
     * room.
     */
    private var leavingRoom: Room? = null
    /**
     * Feeds the inbound audio packet count of each subscribed, unmuted peer audio track to the
     * frame tracker. A stats read that fails or takes longer than 500 ms reports a null count.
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
                        withTimeoutOrNull(AudioSampleTimeoutMs) { runSamplePeerAudioStats(track) }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        null
                    }
                } else {
                    null
                }
                // Stops if the room changed while stats were being read.
                if (room !== r) return
                frameRecovery.received(
                    track = publication.sid,
                    count = stats?.let { inboundAudioPackets(it.statsMap.values) },
                    now = SystemClock.elapsedRealtime()
                )
            }
    }

    /**
     * Shows the peer-lapse text only when no other status is shown and media is ready, and clears
     * only that text.
     */
    private fun showPeerLapse(lapsed: Boolean) {
        if (lapsed) {
            if (mediaStatus.isNotEmpty() || !mediaReady) return
            mediaStatus = "У собеседника пропала связь"
        } else if (mediaStatus == "У собеседника пропала связь" && mediaReady) {
            mediaStatus = ""
        }
    }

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

    /**
     * Dismantles the current join and room and resets all media state. handoff keeps the audio
     * devices and the service for a rejoin, and leaveAfterEnd parks the room in leavingRoom with
     * its own tracks disabled instead of disconnecting at once.
     */
    internal fun stopMedia(handoff: Boolean = false, leaveAfterEnd: Boolean = false) {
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
        val disconnecting = room
        room = null
        remoteVideo = null
        localVideo = null
        camera = false
        resumeCamera = false
        microphoneBusy = false
        cameraBusy = false
        mediaReady = false
        if (!handoff) {
            audioDevices = emptyList()
            audioDevice = null
        }
        if (leaveAfterEnd && disconnecting != null) {
            disconnecting.localParticipant.trackPublications.values.forEach {
                it.track?.enabled = false
            }
            leavingRoom = disconnecting
        } else {
            disconnecting?.disconnect()
            disconnecting?.release()
        }
        if (!handoff) stopCallService()
    }

    /**
     * Leaves a parked room only if it is still the parked one, so the two leave attempts in
     * endCall run it once.
     */
    private fun leaveRoom(left: Room?) {
        if (left == null || leavingRoom !== left) return
        leavingRoom = null
        left.disconnect()
        left.release()
    }

    /**
     * Starts the foreground service only in the foreground and with microphone permission;
     * otherwise callService keeps its previous value.
     */
    internal fun startCallService(video: Boolean) {
        val application = getApplication<Application>()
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

    /**
     * Clears the flag first, then asks the service to stop.
     */
    private fun stopCallService() {
        callService = false
        val application = getApplication<Application>()
        application.stopService(Intent(application, CallForegroundService::class.java))
    }

    private suspend fun publishMicrophone(r: Room) {
        // A refused publication throws, which ends the join through connectMedia's error handling.
        check(publishMicrophoneTrack(r, microphone))
    }

    /**
     * On success the track is kept in ownTracks, muted when the microphone should be off, and
     * reported to ownPublished.
     */
    private suspend fun publishMicrophoneTrack(r: Room, enabled: Boolean): Boolean {
        val local = r.localParticipant
        val track = local.createAudioTrack()
        track.prewarm()
        // The track is published disabled; a failed publication releases it again.
        track.enabled = false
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
        ownTracks += track
        val audio = local.trackPublications.values.firstOrNull {
            it.track === track
        } as? LocalTrackPublication
        if (!enabled) audio?.muted = true
        if (audio != null) ownPublished(r, audio)
        return true
    }
  /**
   * Time of the last camera flip. flipCamera and syncCameraSide use it for a 3 s grace period.
   */
  private var cameraSwitchAt = 0L
  /**
   * Audio handler created by updateRingback for tones. selectAudioDevice falls back to it when no
   * room exists.
   */
  private var ringingAudio: AudioSwitchHandler? = null
  /**
   * The device the user picked; WatchAudioRouteSync keeps or drops it as devices change.
   */
  internal var requestedAudio: AudioDevice? = null

  /** Повторная публикация не должна открыть локальную камеру до подтверждения. */
  internal suspend fun publishCamera(r: Room): Boolean {
    val lp = r.localParticipant
    // Повтор того же проверяемого действия не создает второй capture и не трогает чужой source.
    if (lp.getTrackPublication(Track.Source.CAMERA) != null) return lp.setCameraEnabled(true)
    // Этот track остается disabled до подтверждения; иначе preview обойдет gate owner-control.
    val track = lp.getOrCreateDefaultVideoTrack().also { it.enabled = false }
    var confirmed = false
    try {
      track.start()
      track.startCapture()
      confirmed = lp.publishVideoTrack(track)
    } finally {
      if (!confirmed) {
        track.stopCapture()
        track.stop()
      }
    }
    if (!confirmed) return false
    ownTracks += track
    (lp.trackPublications.values.firstOrNull { it.track === track } as? LocalTrackPublication)
      ?.let { ownPublished(r, it) }
    return true
  }

  // Confirmations for a room that has since been replaced are ignored.
  internal fun ownPublished(r: Room, publication: LocalTrackPublication) {
    if (room !== r) return
    ownGate.confirmed(publication.sid, SystemClock.elapsedRealtime())
    gateOwnTracks(r)
  }

  /**
   * Enables each own track only when it is unmuted and the gate allows its sid, and touches a
   * track only when its state differs.
   */
  internal fun gateOwnTracks(r: Room) {
    if (room === r && r.state == Room.State.CONNECTED) {
      val now = SystemClock.elapsedRealtime()
      r.localParticipant.trackPublications.values.forEach { pub ->
        val publication = pub as? LocalTrackPublication ?: return@forEach
        val track = publication.track ?: return@forEach
        val enabled = !publication.muted && ownGate.open(publication.sid, now)
        if (track.enabled != enabled) track.enabled = enabled
      }
    }
  }

  /**
   * Disables every own track without unpublishing it.
   */
  internal fun holdOwnTracks() { ownTracks.forEach { it.enabled = false } }

  /**
   * Periodic repair that needs ready media, no microphone action running, no earlier sync running
   * and a connected room. Extra microphone publications are unpublished and the first one's mute
   * state is aligned with microphone.
   */
  internal fun syncMicrophone(r: Room) {
    if (!mediaReady || microphoneBusy) return
    if (microphoneSync?.isActive == true || r.state != Room.State.CONNECTED) return
    val microphones = r.localParticipant.trackPublications.values
      .filterIsInstance<LocalTrackPublication>()
      .filter { it.source == Track.Source.MICROPHONE && it.track != null }
    microphones.drop(1).forEach { stale -> stale.track?.let { r.localParticipant.unpublishTrack(it) } }
    microphones.firstOrNull()?.let { if (it.muted == microphone) it.muted = !microphone }
    // След три поредни проверки без микрофонна публикация тя се публикува отново.
    microphoneMissing = if (microphones.isEmpty()) microphoneMissing + 1 else 0
    if (microphoneMissing < 3) return
    microphoneMissing = 0
    microphoneSync = viewModelScope.launch {
      try { publishMicrophoneTrack(r, microphone) } catch (e: CancellationException) { throw e } catch (e: Exception) {}
    }
  }

  // Всяка микрофонна команда работи върху същия room object, от който идва решението.
  fun toggleMic() = mediaAction(Track.Source.MICROPHONE) { captured ->
    val enabled = !microphone
    val activeCall = call?.id
    if (captured.localParticipant.getTrackPublication(Track.Source.MICROPHONE) == null) {
      if (enabled) check(publishMicrophoneTrack(captured, true))
    } else check(captured.localParticipant.setMicrophoneEnabled(enabled))
    // The result updates microphone only when the call did not change meanwhile.
    if (call?.id == activeCall) microphone = enabled
  }

  fun toggleCamera(enabled: Boolean = !camera) =
    mediaAction(Track.Source.CAMERA) { captured ->
      applyCameraToggle(this@ConnectedViewModel, captured, enabled)
    }

  /**
   * Switches between front and back cameras. Example: a tap 1 s after a switch, while the track
   * still reports the old side, is ignored.
   */
  fun flipCamera() {
    val video = localVideo as? LocalVideoTrack ?: return
    val now = SystemClock.elapsedRealtime()
    val current = video.options.position ?: CameraPosition.FRONT
    if (current != cameraSide(frontCamera) && now - cameraSwitchAt < 3_000L) return
    val next = if (current == CameraPosition.FRONT) CameraPosition.BACK else CameraPosition.FRONT
    cameraSwitchAt = now
    video.switchCamera(position = next)
    frontCamera = next == CameraPosition.FRONT
    // Следващите camera publications трябва да стартират с последната избрана посока.
    room?.let { it.videoTrackCaptureDefaults = it.videoTrackCaptureDefaults.copy(position = next) }
  }

  // Within 3 s of a switch the native position may still lag behind and is not taken over.
  internal fun syncCameraSide() {
    val track = localVideo as? LocalVideoTrack ?: return
    val native = track.options?.position ?: return
    if (native != cameraSide(frontCamera) &&
      SystemClock.elapsedRealtime() - cameraSwitchAt >= 3_000L
    ) frontCamera = native == CameraPosition.FRONT
  }

  /**
   * Uses the room's handler, or the ringing handler when no room exists. A device that is no
   * longer listed shows a notice instead.
   */
  fun selectAudioDevice(device: AudioDevice) {
    val handler = room?.audioSwitchHandler
      ?: ringingAudio ?: return
    if (device !in audioDevices) {
      feel(Haptic.ATTENTION)
      notice = "Устройство отключено"
      return
    }
    // Запоминаем выбор пользователя перед переключением.
    requestedAudio = device
    handler.selectDevice(device)
  }

  /**
   * Registers a listener that, while this handler is still in use, buzzes when a known device
   * disappears and then runs the route sync on Main.
   */
  private fun watchAudio(handler: AudioSwitchHandler, current: () -> Boolean) {
    var known = emptyList<AudioDevice>()
    val sync = WatchAudioRouteSync(handler, current, this, Ref.ObjectRef<List<AudioDevice>>().apply { element = emptyList() })
    // Всеки callback се обработва на Main.
    handler.registerAudioDeviceChangeListener { _, _ ->
      viewModelScope.launch(Dispatchers.Main) {
        if (current()) {
          val devices = handler.availableAudioDevices
          val removed = known.any { it !in devices }
          known = devices
          if (removed) feel(Haptic.ATTENTION)
          sync()
        }
      }
    }
  }

    private var ringback: Job? = null

    /**
     * Plays tones only while something needs them and the app is visible or has the service. One
     * loop runs per handler, reading state every 200 ms and choosing between the unreached tone,
     * hangup beeps, the connecting tone and the ringback.
     */
    private fun updateRingback() {
        val call = call
        val unreached = unreached
        val hangupBeeps = hangupBeeps
        val active = call != null && call.state == "ringing"
            && call.callerId == userId && !ending
        // Read as: nothing to play, or no foreground and no service, stops everything.
        if (unreached == null && hangupBeeps == null && !active || !foreground && !callService) {
            stopRingback()
            return
        }
        // The running loop reads current state every tick.
        if (ringingAudio != null) return
        // Video routing comes from the notice first, then the beeps, then the call's media.
        val video = unreached?.video ?: hangupBeeps?.second ?: (call?.media == "video")
        val handler = AudioSwitchHandler(getApplication()).apply {
            preferredDeviceList = preferredAudioDevices(video)
        }
        ringingAudio = handler
        watchAudio(handler) { ringingAudio === handler }
        handler.start()
        val id = call?.id ?: ""
        // started is when the peer's device received the call and drives the ringing cue's timing;
        // request is when the next ringback tone may start.
        var started = 0L
        var request = 0L
        ringback = viewModelScope.launch {
            val fallback = CallTonePlayer()
            var beeps: ToneGenerator? = null
            try {
                // A short delay comes before the first tone.
                delay(300)
                while (isActive) {
                    val now = SystemClock.elapsedRealtime()
                    if (this@ConnectedViewModel.call?.receivedAt != null && started == 0L) started = now
                    val cue = this@ConnectedViewModel.call?.let {
                        it.ringingTone(id, userId,
                            if (started == 0L) null else now - started)
                    }
                    // Priority order: the unreached tone, then hangup beeps, then the connecting
                    // tone when it is enabled.
                    val spoken = this@ConnectedViewModel.unreached?.tone
                        ?: this@ConnectedViewModel.hangupBeeps?.first
                        ?: if (cue == RingingTone.CONNECTING && connectingSound)
                            CallTone.connecting else null
                    when {
                        spoken != null -> {
                            beeps?.stopTone()
                            fallback.play(spoken)
                            request = 0
                        }
                        cue == RingingTone.RINGBACK -> {
                            fallback.stop()
                            // Example: a 1 s tone started at time t is followed by the next no
                            // earlier than t plus 4 s.
                            if (now >= request) {
                                val player = beeps ?: ToneGenerator(
                                    AudioManager.STREAM_VOICE_CALL, 80).also { beeps = it }
                                player.startTone(
                                    ToneGenerator.TONE_SUP_RINGTONE, 1000)
                                request = now + 4000
                            }
                        }
                        else -> {
                            beeps?.stopTone()
                            fallback.stop()
                            request = 0
                        }
                    }
                    delay(200)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure just ends the tones.
            } finally {
                beeps?.stopTone()
                beeps?.release()
                fallback.stop()
            }
        }
    }

    /**
     * Stops the loop and the ringing audio handler, so a later updateRingback creates a fresh
     * handler.
     */
    private fun stopRingback() {
        ringback?.cancel()
        ringback = null
        ringingAudio?.stop()
        ringingAudio = null
    }

    // Runs the action on the room captured before launching.
    private fun mediaAction(source: Track.Source, function: suspend (Room) -> Unit) {
        val room = room ?: return
        val video = source == Track.Source.CAMERA
        // Runs only with ready media and no action of the same kind running.
        if (mediaReady && if (video) !cameraBusy else !microphoneBusy) viewModelScope.launch {
            runMediaAction(video, this@ConnectedViewModel, function, room)
        }
    }
    /**
     * Every person the model knows of: the lists first, then transient lookups and call peers.
     */
    private val knownPeople: List<ServerPerson>
        get() = contacts + blocks + listOfNotNull(
            found, call?.peerPerson, contactCard, idFound
        ) + history.mapNotNull(ServerCall::peerPerson)
    /**
     * Names are resolved against the known people and against the calls, the current one included.
     */
    fun displayName(id: String) = shownName(
        id, userId, knownPeople, history + listOfNotNull(call))
    /**
     * Builds a person with the known name, the first non-empty public id, and the contact's
     * favorite flag.
     */
    fun person(id: String) = ServerPerson(id, displayName(id),
        publicId = knownPeople.firstOrNull { it.id == id && it.publicId.isNotEmpty() }
            ?.publicId.orEmpty(),
        favorite = contacts.firstOrNull { it.id == id }?.favorite == true)

    /**
     * Saves the end of a call that ends with the app and queues any saved end for delivery. It
     * then releases the proximity, network, media, return and encryption resources.
     */
    override fun onCleared() {
        call?.takeIf { !ending && it.endsWithApp(userId) }?.let { call ->
            // Record the unfinished call so its end request still goes out.
            settings.pendingEnd = call.id
            PrivetorPush.cancel(getApplication(), call.id)
        }
        settings.pendingEnd.takeIf { it.isNotEmpty() }?.let { id ->
            PrivetorPush.enqueue(getApplication(), "end", id)
        }
        proximity.update(false)
        connectivity.unregisterNetworkCallback(networkCallback)
        stopMedia()
        stopReturning()
        encryption.clear()
        super.onCleared()
    }
    init {
        // Each reachability report runs SetOfflineAction in the scope.
        api.reached = { reached -> viewModelScope.launch { SetOfflineAction(this@ConnectedViewModel, reached).run() } }
        viewModelScope.launch {
            // Recomputed whenever any of the call screen's inputs change.
            snapshotFlow {
                // Screen blanking follows the call state, the audio-only view and the earpiece
                // route.
                shouldBlankCallScreen(call?.state, call?.callerId == userId, call?.media == "audio" && !camera && remoteVideo == null, audioDevice is AudioDevice.Earpiece, ending)
            }
                .collect { blank -> proximity.setScreenOff(blank) }
        }
        viewModelScope.launch {
            snapshotFlow { restoringLink }.collect(AttentionHapticCollector(this@ConnectedViewModel))
        }
        viewModelScope.launch { PrivetorPush.silenceEvents.collect(IncomingSilenceCollector(this@ConnectedViewModel)) }
        viewModelScope.launch { CallForegroundService.hangups.collect(EndCallCollector(this@ConnectedViewModel)) }
        viewModelScope.launch {
            PrivetorRuntime.signedOutElsewhere.collect(SessionReplacedCollector(this@ConnectedViewModel))
        }
        viewModelScope.launch { PrivetorRuntime.callUpdates.collect(CallUpdateCollector(this@ConnectedViewModel)) }
        connectivity.registerDefaultNetworkCallback(networkCallback)
        // A stored session is restored. Without one, a replacement notice from the connection
        // preferences is shown once and its keys are removed.
        if (api.hasSession) viewModelScope.launch { restore() } else {
            // Another device took over the session: show why, then pre-fill the address if known.
            connection.getString("replacedBy", null)?.let { code ->
                val replacedUserId = connection.getString("replacedUser", null) ?: ""
                val text = replacedText(code)
                replacedError = text
                setError(text)
                connection.edit().remove("replacedBy").remove("replacedUser").apply()
                viewModelScope.launch {
                    val known = withContext(Dispatchers.IO) { KnownEmailLookup(this@ConnectedViewModel, replacedUserId).run() }
                    // The looked-up email fills in only when still signed out and when no email is
                    // set yet.
                    if (!signedIn && email.isEmpty()) email = known
                }
            }
        }
    }
}
