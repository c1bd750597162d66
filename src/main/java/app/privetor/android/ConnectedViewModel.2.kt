package app.privetor.android

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.PowerManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONObject

class ConnectedViewModel(application: Application) : AndroidViewModel(application) {

    // Account state shown across the main screens and visible call surfaces.
    private var signedIn by mutableStateOf(false)
    private var restoring by mutableStateOf(true)
    private var sessionRecovery by mutableStateOf(false)
    private var notice by mutableStateOf<String?>(null)
    private var challenge by mutableStateOf<LoginChallenge?>(null)
    private var name by mutableStateOf("")
    private var email by mutableStateOf<String?>(null)
    private var emailVerified by mutableStateOf(false)
    private var emailFlow by mutableStateOf<EmailVerifyFlow?>(null)
    private var emailRetryAt by mutableStateOf<Instant?>(null)
    /**
     * Plain field, not Compose state, so changing it never triggers recomposition. The same holds
     * for the other non-delegated vars here.
     */
    private var emailChallengeId: String? = null
    private var publicId by mutableStateOf("")
    private var shareToken by mutableStateOf<String?>(null)
    private val linkPrefs = application.getSharedPreferences(LINK_PREFERENCES, Context.MODE_PRIVATE)
    private val connection = application.getSharedPreferences(CONNECTION_PREFERENCES, Context.MODE_PRIVATE)
    private var registrationCode by mutableStateOf<String?>(null)
    private var invitationState by mutableStateOf("noAccount")
    private var invitationError by mutableStateOf<String?>(null)
    private var invitationBusy by mutableStateOf(false)
    private var invitationRequestId: String? = null
    private var pendingContact by mutableStateOf<String?>(null)
    private var contactCard by mutableStateOf(ContactCard())
    private var onlyContacts by mutableStateOf(false)
    private var busy by mutableStateOf(false)
    private var updateRequired by mutableStateOf(false)
    private var listsLoaded by mutableStateOf(false)
    private var refreshing by mutableStateOf(false)
    private var deleteFailure by mutableStateOf<String?>(null)
    private var missedSeenAt by mutableStateOf<Instant?>(null)
    private var offline by mutableStateOf(false)
    /**
     * Int-specialised state holds the counter without boxing each value.
     */
    private var openCards by mutableIntStateOf(0)
    private var openForms by mutableIntStateOf(0)
    private var errorText by mutableStateOf<String?>(null)
    /**
     * With one extra slot and DROP_OLDEST, emitting never suspends, so tryEmit always succeeds. If
     * events come faster than the collector takes them, only the newest waiting haptic is kept.
     * With no collector at all, events are simply lost, because nothing is replayed.
     */
    private val hapticEvents = MutableSharedFlow<Haptic>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val haptics = hapticEvents.asSharedFlow()

    // Server-backed collections and polling scheduling owned by the view model.
    private var contacts by mutableStateOf<List<Contact>>(emptyList())
    private var history by mutableStateOf<List<HistoryEntry>>(emptyList())
    private var blocks by mutableStateOf<List<Block>>(emptyList())
    private var found by mutableStateOf<Contact?>(null)
    private var idLookup by mutableStateOf(false)
    private var idFound by mutableStateOf<String?>(null)
    /**
     * Kept as a MutableState object rather than a delegate, so code reads and writes it through
     * .value.
     */
    private val callState = mutableStateOf(ServerCall())
    private var reconnectingShown by mutableStateOf(false)
    private val reconnectingGrace = ReconnectingGrace()
    private var dropCheckId by mutableStateOf<String?>(null)
    private var dropCheck = 0
    private var cameraSwitchAt = 0L
    private var showCall by mutableStateOf(false)
    private var historyRequested by mutableStateOf(false)
    private var unreached by mutableStateOf<String?>(null)
    private var incomingSilenced by mutableStateOf<String?>(null)
    private var notificationRequest by mutableStateOf<String?>(null)
    private var notificationOpening by mutableStateOf<String?>(null)
    private var notificationAnswerId by mutableStateOf<String?>(null)
    private var notificationCallback by mutableStateOf<NotificationCallback?>(null)
    private var notificationPermissionId by mutableStateOf<String?>(null)
    private var callService = false
    private var pendingPermissionAction: ((Boolean) -> Unit)? = null
    private var pendingPermissionVideo = false
    private var poll: Job? = null
    private var join: Job? = null
    private var ringback: Job? = null
    private var reconnectingWait: Job? = null

    // The rendered LiveKit room and transient controls for the active call.
    private var room by mutableStateOf<Room?>(null)
    private var remoteVideo by mutableStateOf<VideoTrack?>(null)
    private var localVideo by mutableStateOf<VideoTrack?>(null)
    private var microphone by mutableStateOf(true)
    private var camera by mutableStateOf(false)
    private var wantCamera = false
    private var requestedAudio: AudioDevice? = null
    private var audioDevices by mutableStateOf<List<AudioDevice>>(emptyList())
    private var audioDevice by mutableStateOf<AudioDevice?>(null)
    private var knownAudio: Set<AudioDevice>? = null
    /**
     * Conflated, so any number of wakes sent before the poll loop reads collapse into one, and
     * trySend never fails for lack of room.
     */
    private val pollWake = Channel<Unit>(Channel.CONFLATED)
    private val connectivity =
        application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var networkUsable by mutableStateOf(false)
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            // A network counts as usable only once it is validated. A connected network that has
            // not passed validation keeps networkUsable false.
            update(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        }

        // Losing any tracked network marks it unusable. A later onCapabilitiesChanged with a
        // validated network sets it back.
        override fun onLost(network: Network) {
            update(false)
        }

        // Wakes polling when usability flips and reconnects a dropped room once the network is back.
        private fun update(usable: Boolean) {
            // Read before the assignment below, or the comparison would always see the new value
            // and never report a change.
            val changed = networkUsable != usable
            networkUsable = usable
            // Only an actual flip wakes polling, so repeated capability callbacks with the same
            // answer don't trigger extra polls.
            if (changed) pollWake.trySend(Unit)
            // Unlike the wake above, this runs on every usable callback, not just on a flip. Each
            // callback during a non-idle call retries reconnect while the room is not CONNECTED.
            if (usable && callState.value.visibleState != VisibleCallState.IDLE) {
                room?.let { currentRoom ->
                    if (currentRoom.state != Room.State.CONNECTED) reconnect(currentRoom)
                }
            }
        }
    }
    private var mediaStatus by mutableStateOf(MediaOpening())
    private var microphoneBusy by mutableStateOf(false)
    private var cameraBusy by mutableStateOf(false)
    private var mediaReady by mutableStateOf(false)
    private var frontCamera by mutableStateOf(true)

    // Session, permission, navigation, and deletion coordination owned by the view model.
    private var userId by mutableStateOf<String?>(null)
    private var pendingEnd by mutableStateOf<CallPendingEnd?>(null)
    private var cursor: String? = null
    private var permittedCall by mutableStateOf<String?>(null)
    private var joiningId by mutableStateOf<String?>(null)
    private var mediaChecking by mutableStateOf(false)
    private var cacheWrite: Job? = null
    private var mediaReturn: MediaReturn? = null
    /**
     * Reference counted, so every acquire needs its own release, and the CPU stays awake until the
     * count returns to zero. A partial lock keeps the CPU running with the screen off, but not the
     * screen.
     */
    private val returnWake = application.getSystemService(Context.POWER_SERVICE)
        .let { it as PowerManager }
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Privetor:waitForMediaRoute")
        .apply { setReferenceCounted(true) }
    private var returnAttempt: Job? = null
    private var returnLimit: Job? = null
    private var outgoing by mutableStateOf<String?>(null)
    private var replacedError: String? = null
    private var accessNeeded by mutableStateOf(false)
    private var videoConsent: String? = null
    private var listsRefreshedAt = 0L
    private var resumeCamera = false
    private var removedCall: String? = null
    private var foreground = false
    private var returningCall: String? = null
    private var ringingAudio: AudioSwitchHandler? = null
    private var answeringId: String? = null
    private var hangupBeeps: Pair<CallTone, Boolean>? = null
    private var roomEvents: Job? = null
    private var microphoneSync: Job? = null
    private var microphoneMissing = 0
    private var ringDeadline: Job? = null
    private var notificationWantsVideo = false
    private val ownTracks: List<Track> = emptyList()
    private var listRefresh: Job? = null
    private var hangupBeepsEnd: Job? = null
    private var idLookupJob: Job? = null
    private var receipt: Job? = null
    private var failureFelt: String? = null
    private var encryptionFailureCallId: String? = null
    private var encryptionFailureCheck: Job? = null
    private var leavingRoom: Room? = null
    private var needsSessionSync = false
    private var longPoll = false
    private var mediaReconcile: Job? = null
    private var unreachedEnd: Job? = null

    // Last cached account responses.
    private var cachedMe: JSONObject? = null
    private var cachedContacts: JSONObject? = null
    private var cachedBlocks: JSONObject? = null
    private var cachedCalls: JSONObject? = null

    // Server endpoint, encryption, update, session, and local-access handlers.
    private var api: PrivetorApi? = null
    /**
     * These two must stay above settings, updates and localCache, whose initializers use them.
     * Property initializers run top to bottom, so settings must also precede updates, theme and
     * connectingSound.
     */
    private val server = EnvironmentConfig.requireServer()
    private val links = EnvironmentConfig.requireLinks()
    private val settings = DeviceSettings(application.applicationContext, EnvironmentConfig.environment, server)
    private val updates = AppUpdates(application.applicationContext, settings)
    private val subscriptions = EncryptedSubscriptions()
    private val frameRecovery = FrameRecovery()
    private val encryption = CallEncryption(application.applicationContext)
    private var encryptionReady by mutableStateOf(false)
    private var securityCode by mutableStateOf<String?>(null)
    private var peerKeyChanged by mutableStateOf(false)
    private val ownGate = OwnTrackGate()
    private val proximity = CallProximity(application.applicationContext)
    /**
     * Read from settings once at construction. Later changes to stored settings reach this only if
     * the field is assigned again.
     */
    private var theme by mutableStateOf(settings.readTheme())
    private var connectingSound by mutableStateOf(settings.readSound())
    private val localCache = LocalAccountCache(application.applicationContext, EnvironmentConfig.environment, server)
}
