package app.privetor.android

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.os.PowerManager
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ConnectedViewModel(application: Application) : AndroidViewModel(application) {
    internal val proximity = CallProximity(application)
    internal val encryption = CallEncryption.of(application)
    private val encryptionReadyState = mutableStateOf(false)
    private val securityCodeState = mutableStateOf("")
    private val peerKeyChangedState = mutableStateOf(false)

    internal val subscriptions = EncryptedSubscriptions()

    internal val frameRecovery = FrameRecovery()

    internal val ownGate = OwnTrackGate()
    private val ownTracks = mutableListOf<Track>()
    private val updates = AppUpdates(application, viewModelScope)
    private val settings = DeviceSettings(application)
    private val themeState = mutableStateOf(settings.theme)
    private val connectingSoundState = mutableStateOf(settings.connectingSound)
    internal val localCache = LocalAccountCache(SessionVault(application, "privetor_display_cache"))
    private var cachedMe = JSONObject()
    /**
     * Lists start with an empty "items" array, so readers find the key before any cache or server
     * data arrives.
     */
    private var cachedContacts = JSONObject().put("items", JSONArray())
    private var cachedBlocks = JSONObject().put("items", JSONArray())
    private var cachedCalls = JSONObject().put("items", JSONArray())
    private var needsSessionSync = true
    private var longPoll = true
    internal var api: PrivetorApi = PrivetorRuntime.api(application)
    private val server = "https://api.calls.example"
    private val links = "https://calls.example"
    private val signedInState = mutableStateOf(false)
    /**
     * Both start true only when a stored session exists, so the first frame shows restoring
     * instead of sign-in until restore() settles.
     */
    private val restoringState = mutableStateOf(api.hasSession)
    private val sessionRecoveryState = mutableStateOf(api.hasSession)
    private val noticeState = mutableStateOf<Any?>(null)
    private val challengeState = mutableStateOf("")
    private val nameState = mutableStateOf("")
    private val emailState = mutableStateOf("")
    private val emailVerifiedState = mutableStateOf(false)
    private val emailFlowState = mutableStateOf("")
    private val emailRetryAtState = mutableStateOf(0L)
    private var emailChallengeId = ""

    private val publicIdState = mutableStateOf("")

    private val shareTokenState = mutableStateOf("")

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private val linkPrefs = application.getSharedPreferences("privetor_contact_link", 0)
    private val connection = application.getSharedPreferences("privetor_connection", 0)
    /**
     * getString is nullable in Kotlin even with a non-null default, hence the fallback.
     */
    private val registrationCodeState = mutableStateOf(linkPrefs.getString("registration", "") ?: "")
    private val invitationStateState = mutableStateOf<Any?>(null)
    private val invitationErrorState = mutableStateOf<String?>(null)
    private val invitationBusyState = mutableStateOf(false)
    /**
     * A fresh id for each view model instance; it is a var so it can be replaced later.
     */
    internal var invitationRequestId = UUID.randomUUID().toString()

    private val pendingContactState = mutableStateOf(linkPrefs.getString("link", null))
    private val contactCardState = mutableStateOf<Any?>(null)
    private val onlyContactsState = mutableStateOf(false)
    private val busyState = mutableStateOf(false)
    private val updateRequiredState = mutableStateOf(false)
    private val listsLoadedState = mutableStateOf(false)
    private val refreshingState = mutableStateOf(false)
    private val deleteFailureState = mutableStateOf<Any?>(null)
    private val missedSeenAtState = mutableStateOf(connection.getString("missedSeenAt", "") ?: "")
    private val offlineState = mutableStateOf(false)
    private val openCardsState = mutableIntStateOf(0)
    private val openFormsState = mutableIntStateOf(0)
    private val errorTextState = mutableStateOf<String?>(null)

    // One-shot haptic events; a flow so that repeated events are not collapsed like state would be.
    private val hapticEvents = MutableSharedFlow<Haptic>(extraBufferCapacity = 8)
    val haptics: SharedFlow<Haptic> = hapticEvents.asSharedFlow()

    private val contactsState = mutableStateOf<List<Any>>(emptyList())
    private val historyState = mutableStateOf<List<Any>>(emptyList())
    private val blocksState = mutableStateOf<List<Any>>(emptyList())
    private val foundState = mutableStateOf<Any?>(null)
    private val idLookupState = mutableStateOf<Any?>(null)
    private val idFoundState = mutableStateOf<Any?>(null)
    private val callState = mutableStateOf<ServerCall?>(null)
    private val reconnectingShownState = mutableStateOf(false)
    internal val reconnectingGrace = ReconnectingGrace()
    private val showCallState = mutableStateOf(false)
    private val historyRequestedState = mutableStateOf(false)
    private val unreachedState = mutableStateOf<Any?>(null)
    private val incomingSilencedState = mutableStateOf(false)
    private val notificationRequestState = mutableStateOf<Any?>(null)
    private val notificationOpeningState = mutableStateOf(false)
    private val notificationAnswerIdState = mutableStateOf<String?>(null)
    private val notificationCallbackState = mutableStateOf<Any?>(null)
    private val notificationPermissionIdState = mutableStateOf<String?>(null)
    private val roomState = mutableStateOf<Any?>(null)
    private val remoteVideoState = mutableStateOf<VideoTrack?>(null)
    private val localVideoState = mutableStateOf<VideoTrack?>(null)
    private val microphoneState = mutableStateOf(true)
    private val cameraState = mutableStateOf(false)
    private val audioDevicesState = mutableStateOf<List<AudioDevice>>(emptyList())
    private val audioDeviceState = mutableStateOf<AudioDevice?>(null)
    internal var knownAudio: Set<AudioDevice> = emptySet()

    // Wakes the poll loop; conflated so that several wakes in a row collapse into one.
    internal val pollWake = Channel<Unit>(Channel.CONFLATED)
    internal val connectivity = application.getSystemService(ConnectivityManager::class.java)
    /**
     * Only a first guess; the callback keeps the network state current after registration.
     */
    private val networkUsableState = mutableStateOf(connectivity.activeNetwork != null)
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Network callbacks run on a ConnectivityManager thread, so state-changing work is
            // launched into viewModelScope rather than run here.
            viewModelScope.launch { handleNetworkAvailable() }
            // trySend needs no coroutine, and on a conflated channel it always succeeds, so a
            // burst of network changes leaves at most one pending wake.
            pollWake.trySend(Unit)
            viewModelScope.launch { refreshAfterNetwork() }
        }
        override fun onLost(network: Network) {
            viewModelScope.launch { handleNetworkLost(network) }
        }
    }
    private val mediaStatusState = mutableStateOf("")
    private val microphoneBusyState = mutableStateOf(false)
    private val cameraBusyState = mutableStateOf(false)
    private val mediaReadyState = mutableStateOf(false)
    private val frontCameraState = mutableStateOf(true)
    private val userIdState = mutableStateOf(api.userId)
    private val pendingEndState = mutableStateOf(settings.pendingEnd)
    internal var pollCursor = "0"
    private val permittedCallState = mutableStateOf<Any?>(null)
    private val joiningIdState = mutableStateOf<String?>(null)
    private val mediaCheckingState = mutableStateOf(false)
    private val dropCheckIdState = mutableStateOf<String?>(null)
    private var mediaReturn = MediaReturn()

    // Not reference counted: a single release frees it however often it was acquired.
    private val returnWake = application.getSystemService(PowerManager::class.java)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Privetor:call-return").apply { setReferenceCounted(false) }

    private val outgoingState = mutableStateOf<Any?>(null)
    private var replacedError: String? = null

    init {
        // The callback may arrive on any thread, so the update is launched into viewModelScope.
        api.setReached { reached -> viewModelScope.launch { reachedUpdate(reached) } }
        viewModelScope.launch {
            // Recomputed whenever any of the call screen's inputs change.
            snapshotFlow {
                val s = call?.state; val id = call?.callerId
                // snapshotFlow skips values equal to the last one, so setScreenOff is only called
                // when the blank decision actually flips.
                shouldBlankCallScreen(s, id == userId, call?.media == "audio" && !camera && remoteVideo == null, audioDevice is AudioDevice.Earpiece, ending)
            }
                .collect { blank -> proximity.setScreenOff(blank) }
        }
        viewModelScope.launch {
            // Runs once on collection with the current value, then again on each change.
            snapshotFlow { restoringLink }.collect { declareGuardStateIfChanged(restoringLink, R.string.statusRestoringLink, "restoring-link") }
        }
        viewModelScope.launch { PrivetorPush.silenceEvents.collect { reason -> processIncomingSilence(reason, R.string.statusAlreadyAnswered) } }
        viewModelScope.launch { CallForegroundService.hangups.collect { endFromNotification() } }
        viewModelScope.launch {
            PrivetorRuntime.signedOutElsewhere.collect { reason -> processSignedOutSession(reason, getApplication()) }
        }
        viewModelScope.launch { PrivetorRuntime.callUpdates.collect { update -> applyCallUpdate(update) } }
        // Registered only after the collectors above are running. If a default network already
        // exists, onAvailable fires right away, which triggers the first network refresh.
        connectivity.registerDefaultNetworkCallback(networkCallback)
        // Without a session, a stored takeover reason is shown once and then cleared.
        if (api.hasSession) viewModelScope.launch { restore() } else {
            // Another device took over the session: show why, then pre-fill the address if known.
            connection.getString("replacedBy", null)?.let { code ->
                val accountEmail = connection.getString("replacedUser", null) ?: ""
                val text = replacedText(code)
                replacedError = text
                setError(text)
                // Removed right after reading so the takeover message is not shown again on the
                // next launch.
                connection.edit().remove("replacedBy").remove("replacedUser").apply()
                viewModelScope.launch {
                    // Reading the stored address is done off the main thread.
                    val known = withContext(Dispatchers.IO) { loadKnownEmail(accountEmail) }
                    // Rechecked after the load, because the user may have signed in or typed an
                    // address while it ran.
                    if (!signedIn && email.isEmpty()) setEmail(known)
                }
            }
        }
    }

    private val accessNeededState = mutableStateOf<Any?>(null)

}
