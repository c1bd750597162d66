package app.privetor.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ConnectedViewModel(application: Application) : AndroidViewModel(application) {
    lateinit var api: PrivetorApi; lateinit var encryption: CallEncryption; private var poll: Job? = null; private var receipt: Job? = null; private var listRefresh: Job? = null
    private lateinit var settings: DeviceSettings; private var cachedContacts: JSONObject? = null; private var cachedBlocks: JSONObject? = null; private var cachedCalls: JSONObject? = null; var listsRefreshedAt = 0L; var cursor: String? = null; private set
    lateinit var invitationRequestId: String; private var pendingPermissionAction: ((Boolean) -> Unit)? = null

    fun refresh() {
        // The refreshing flag stops refreshes from overlapping, and finally clears it even when
        // the reload fails. Nothing runs while signed out.
        if (refreshing || !signedIn) return
        refreshing = true
        viewModelScope.launch {
            // Cancellation is rethrown so the catch-all below cannot swallow viewModelScope
            // cancellation. Session-ending and update-required failures are reported, other API
            // failures show a message, and anything else is ignored.
            try { reloadLists() }
            catch (cancelled: CancellationException) { throw cancelled }
            catch (failure: ApiFailure) { if (failure.sessionOver || failure.code == "client_update_required") report(failure) else error = "Не удалось обновить" }
            catch (_: Exception) { }
            finally { refreshing = false }
        }
    }

    private fun signedOutHere() {
        // markMissedSeen must run while userId still holds the signed-out account, because the
        // next line clears it.
        clearDisplayCache(); val signedOutApp = getApplication<Application>(); PrivetorPush.markMissedSeen(signedOutApp, userId); poll?.cancel(); stopMedia(); encryption.clear(); securityCode = ""; peerKeyChanged = false
        api.clearSession(); signedIn = false; challenge = ""; listRefresh?.cancel(); receipt?.cancel(); userId = ""; contacts = emptyList(); history = emptyList(); blocks = emptyList(); found = null
        searchId(null); call = null; showCall = false; sessionRecovery = false; notice = null; invitationState = null; invitationError = null; invitationRequestId = UUID.randomUUID().toString(); holdEnd(""); settings.pendingStart = ""
        notificationRequest = null; notificationOpening = false; notificationCallback = null; notificationAnswerId = null; notificationPermissionId = null; pendingPermissionAction = null
    }

    private fun people(json: JSONObject): List<ServerPerson> { val items = json.getJSONArray("items"); return (0 until items.length()).map { index -> val item = items.getJSONObject(index); ServerPerson(item.getString("id"), item.getString("name"), item.nullable("publicId").orEmpty(), item.optBoolean("favorite", false)) } }

    suspend fun reloadLists() {
            val expected = userId; val contactResponse = api.request("/v1/contacts"); val blockResponse = api.request("/v1/blocks"); val callResponse = api.request("/v1/calls")
            val loadedContacts = people(contactResponse); val loadedBlocks = people(blockResponse); val callItems = callResponse.getJSONArray("items")
            // Keep the local terminal state of a call whose end is still pending.
            val loadedHistory = (0 until callItems.length()).map { ServerCall.parse(callItems.getJSONObject(it)) }.map { loaded -> if (loaded.id == settings.pendingEnd && call?.id == loaded.id && call?.terminal == true) checkNotNull(call) else loaded }
            // userId was captured before the three requests. If the account changed or signed out
            // while they ran, the results are dropped rather than shown or cached.
            if (expected != userId || !signedIn) return
            contacts = loadedContacts; blocks = loadedBlocks; history = loadedHistory; cachedContacts = contactResponse; cachedBlocks = blockResponse; loadedHistory.filter { it.isMissedIncoming(expected) }.forEach { PrivetorPush.reconcile(getApplication(), it, expected, displayName(it.callerId)) }
            // The call cache is rebuilt from loadedHistory, not the raw response, so a kept local
            // terminal call survives a restart.
            cachedCalls = JSONObject().put("items", JSONArray(loadedHistory.map { it.toJson() })); listsRefreshedAt = System.currentTimeMillis(); listsLoaded = true; persistDisplayCache()
    }

    /**
     * If the server reports no active call but the local one is unfinished, that call is fetched
     * by id to learn its end. pendingStart is cleared only when the sync succeeds.
     */
    private suspend fun sync() { val response = api.request("/v1/sync"); cursor = response.getString("cursor"); response.optJSONObject("activeCall")?.let { applyCall(ServerCall.parse(it)) } ?: run { call?.takeUnless { it.terminal }?.let { applyCall(ServerCall.parse(api.request("/v1/calls/${it.id}"))) } }; settings.pendingStart = "" }

}
