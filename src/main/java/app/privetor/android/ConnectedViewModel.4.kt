package app.privetor.android

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class ConnectedViewModel(application: Application) : AndroidViewModel(application) {
    var encryptionReady by mutableStateOf(false)
        internal set

    var securityCode: String? by mutableStateOf(null)
        private set

    var peerKeyChanged by mutableStateOf(false)
        private set

    val updates: AppUpdates = AppUpdates(application)

    private val settings: DeviceSettings = DeviceSettings(application)

    var theme: ThemeMode by mutableStateOf(settings.theme)
        private set

    /** Stores the chosen theme and applies it right away. */
    fun selectTheme(mode: ThemeMode) {
        // Saved before the state changes, so the choice is stored even if the screen is recreated.
        settings.setTheme(mode)
        theme = mode
    }

    var connectingSound by mutableStateOf(settings.connectingSound)
        private set

    fun selectConnectingSound(on: Boolean) {
        settings.setConnectingSound(on)
        connectingSound = on
    }

    /**
     * server and links are read once at construction, so replacing api later does not change them.
     */
    internal var api: PrivetorApi = PrivetorApi(application)

    /** Server base URL. */
    val server: String = api.serverUrl

    /** Host of registration and contact links. */
    val links: String = api.linkHost

    /** True once the server accepted our sign-in. */
    var signedIn by mutableStateOf(api.hasIdentity)
        private set

    /**
     * Starts true only when an identity is already stored.
     */
    var restoring by mutableStateOf(signedIn)
        private set

    var sessionRecovery by mutableStateOf(false)
        private set

    var notice: String? by mutableStateOf(null)
        private set

    var challenge: String? by mutableStateOf(null)
        internal set

    /** Display name shown in the top bar. */
    var name: String? by mutableStateOf(null)
        private set

    var email: String? by mutableStateOf(null)
        internal set

    var emailVerified by mutableStateOf(false)
        private set

    var emailFlow: String? by mutableStateOf(null)
        private set

    var emailRetryAt: Long by mutableStateOf(0L)
        private set

    var publicId: String? by mutableStateOf(null)
        private set

    /** Reusable registration-invite token. */
    var shareToken: String? by mutableStateOf(null)
        private set

    /** Keeps queued registration and contact links across restarts. */
    private val linkPrefs: SharedPreferences =
        application.getSharedPreferences("links", Context.MODE_PRIVATE)

    /** Registration code taken from an opened invite link, kept under "registration". */
    var registrationCode: String? by mutableStateOf(null)
        private set

    var invitationState: JSONObject? by mutableStateOf(null)
        internal set
    var invitationError: String? by mutableStateOf(null)
        internal set
    /** Set while an invitation request runs, so a second one cannot start. */
    var invitationBusy by mutableStateOf(false)
        internal set

    fun clearRegistrationCode() {
        // Clearing leaves an empty string rather than null in memory and drops the stored copy, so
        // the link is not restored on the next start.
        registrationCode = ""
        linkPrefs.edit().remove("registration").apply()
    }

    fun loadInvitations(create: Boolean = false, revokeId: String? = null) {
        // Does nothing while a request runs or when signed out; the previous error then stays as
        // it was.
        if (!invitationBusy && signedIn) {
            // The user id is captured now, so the sync works for the account that was signed in
            // when the request was made.
            val userId = userId
            invitationBusy = true
            invitationError = null
            viewModelScope.launch { syncInvitations(create, revokeId, userId) }
        }
    }

    /** A contact link waiting to be resolved into a contact card; kept under "link". */
    var pendingContact: String? by mutableStateOf(null)
        private set

    /** The resolved card to confirm; null = nothing to show. */
    var contactCard: ServerPerson? by mutableStateOf(null)
        private set

    fun queueContactLink(value: String) {
        // A registration invite is checked before a contact link.
        registrationInvite(value, links)?.let { link ->
            if (signedIn) {
                setError("Вы уже зарегистрированы в Privetor")
                return
            }
            registrationCode = link
            challenge = ""
            linkPrefs.edit().putString("registration", link).apply()
            return
        }
        val token = contactToken(value, links) ?: run {
            setError("Это не ссылка на контакт Privetor")
            return
        }
        pendingContact = token
        // A new link discards any card still shown for an earlier one.
        contactCard = null
        linkPrefs.edit().putString("link", token).apply()
    }
    fun dismissContactCard() { contactCard = null; pendingContact = null; linkPrefs.edit().remove("link").apply() }
    fun openPendingContact() = action {
        val token = pendingContact ?: return@action
        // The finally block drops the link even when the lookup fails, so a failing link is not
        // retried on the next start.
        try {
            val resolved = api.request("/v1/directory/lookup", JSONObject().put("shareToken", token))
            // The card is shown only if the same link is still pending; otherwise a slower answer
            // would replace the card for a newer link.
            if (pendingContact == token) contactCard = ServerPerson(resolved.getString("id"), resolved.getString("name"), resolved.optString("publicId"))
        } finally {
            // Only clear the link if no newer one replaced it meanwhile.
            if (pendingContact == token) { pendingContact = null; linkPrefs.edit().remove("link").apply() }
        }
    }

    var onlyContacts by mutableStateOf(true)
        private set

    var busy by mutableStateOf(false)
        private set

    var updateRequired by mutableStateOf(false)
        private set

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
    private var missedSeenAt: String by mutableStateOf("")

    /** Missed incoming calls newer than the last seen one. */
    val unseenMissed: Int
        get() {
            val me = userId
            return history.count {
                // createdAt is compared as text, which follows time order only while all values
                // share one fixed-width format.
                it.calleeId == me && outcome(it, me) == "Пропущенный" && it.createdAt > missedSeenAt
            }
        }

    var offline by mutableStateOf(false)
        internal set

    var openCards by mutableIntStateOf(0)
    var openForms by mutableIntStateOf(0)

    private val _error = mutableStateOf<String?>(null)
    val error: String? get() = _error.value

    /**
     * The unbounded buffer keeps tryEmit from ever failing. With no replay, haptics emitted while
     * nothing collects are lost.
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
        // Setting an error while another is shown replaces the text without a second buzz.
        _error.value = value
    }
    private var replacedError: String? = null
    val offersPasswordReset: Boolean get() = !signedIn && error != null && error == replacedError

    private fun confirm(text: String) { notice = text; feel(Haptic.SUCCESS) }
    fun copied(text: String) = confirm(text)
    /** Id of the call whose failure already buzzed, so its end does not buzz again. */
    private var failureFelt: String? = null
    internal fun callFailed(text: String?) { failureFelt = call?.id; setError(text) }
    private fun callEnded(id: String?) {
        // An id of null matches a cleared failureFelt, so an end with no id never taps.
        if (failureFelt != id) feel(Haptic.TAP)
        // Reset so only the one end after a failure is silenced.
        failureFelt = null
    }

    /**
     * Observers are notified only when a new list is assigned; the state holds the list reference.
     */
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

    internal val reconnectingGrace = ReconnectingGrace()

    private fun followReconnecting(current: ServerCall?) {
        // The monotonic clock is unaffected by changes to the wall clock.
        val now = SystemClock.elapsedRealtime()
        val wait = reconnectingGrace.update(current, now)
        reconnectingShown = reconnectingGrace.shown(current, now)
        // Only the newest timer may re-check; a stale one could overwrite a newer result.
        reconnectingWait?.cancel()
        reconnectingWait = if (wait != null) viewModelScope.launch {
            delay(wait)
            // Reads the current call, not the one passed in, since the call may have changed
            // during the wait.
            reconnectingShown = reconnectingGrace.shown(call, SystemClock.elapsedRealtime())
        } else null
    }

    /** The state a call-list row shows; "reconnecting" only applies to the current call. */
    fun shownState(call: ServerCall): String = shownCallState(call.state, reconnectingShown && call.id == this.call?.id)
    var showCall by mutableStateOf(false)

    var historyRequested by mutableStateOf(false)
        private set
    fun consumeHistoryRequest() {
        historyRequested = false
    }

    private fun closeEndedCall() {
        // Acts only while the call screen is open and unreached is null, and then asks for the
        // history view.
        if (showCall && unreached == null) { showCall = false; historyRequested = true }
    }

}
