package app.privetor.android

import android.content.Context
import io.livekit.android.e2ee.BaseKeyProvider
import io.livekit.android.e2ee.E2EEOptions
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/** End-to-end encryption state of the current call. */
internal class CallEncryption(
    /** Pinned trusted peers; read and written while handling a call. */
    private val pins: SessionStore,
    /** Builds the ready-to-send handshake for a call. */
    private val handshakeFor: suspend (PrivetorApi, E2eeCallIds) -> E2eeHandshake,
) {

    private var handshake: E2eeHandshake? = null
    private var keys: E2eeKeys? = null

    private var peer: E2eeOffer? = null

    /** Verification code shown to the user; empty while no keys exist. */
    val verificationCode: String get() = keys?.verificationCode ?: ""

    /** Peer identity the verification code describes. */
    val peerIdentity: String? get() = keys?.peerIdentity

    private val lock = Mutex()

    /** Call the current handshake belongs to. */
    val callId: String? get() = handshake?.call?.id

    /**
     * Key provider for the media client: the own send key under this
     * session's identity, the receive key under the peer's identity.
     */
    fun options(): E2EEOptions {
        // Key material exists only after confirmation or early handover.
        check(confirmed || early)
        val material = checkNotNull(keys)
        val stored = checkNotNull(handshake)

        val provider = BaseKeyProvider(
            uncryptedMagicBytes = "",
            ratchetWindowSize = 0,
            enableSharedKey = false,
            failureTolerance = -1,
            discardFrameWhenCryptorNotReady = true,
        )
        // The send key is registered under this session's identity, which has the form
        // "userId:sessionId".
        provider.setKey(E2eeCrypto.encode(material.sendKey), "${stored.userId}:${stored.sessionId}")
        provider.setKey(E2eeCrypto.encode(material.receiveKey), material.peerIdentity)
        return E2EEOptions(StrictKeyProvider(provider))
    }

    /** The peer's identity key differs from the one pinned earlier. */
    var peerKeyChanged = false
        private set

    /** Both confirmations were verified and the peer is pinned. */
    var confirmed = false
        private set

    /**
     * Media was released before the exchange was confirmed, together with
     * the handed-over media token.
     */
    private var early = false
    private var token: JSONObject? = null
    private var tokenAt = 0L
    private var confirming: Job? = null
    private var answered: Deferred<Boolean>? = null
    private var answering: Deferred<Boolean>? = null
    private var answeringFor: String? = null

    /** False after the server rejects the field once. */
    @Volatile private var keysAhead = true

    /**
     * Starts a call, sending the own offer along when an id is known. If the
     * server rejects the offer, the call starts without it.
     */
    suspend fun startCall(api: PrivetorApi, body: JSONObject, key: String?, id: String?): JSONObject {
        if (id == null || !keysAhead) return api.request("/v1/calls", body, key = key)
        val own = handshake(api, E2eeCallIds(id, api.userId, body.getString("calleeId")))
        return try {
            // Works on a copy, so the caller's body stays unchanged for the plain retry below.
            val offered = JSONObject(body.toString()).put("id", id).put("offer", own.offer.json())
            api.request("/v1/calls", offered, key = key)
        } catch (failure: ApiFailure) {
            if (failure.status != 400 || failure.code != "invalid_request") throw failure
            keysAhead = false
            // Drops the handshake built for the rejected offer, so later calls start without key
            // material.
            clear()
            api.request("/v1/calls", body, key = key)
        }
    }

    /**
     * Caller side: settles the exchange in the background as soon as the
     * call exists, so a later establish can reuse the result. Failure only
     * removes the speedup.
     */
    fun awaitAnswer(scope: CoroutineScope, api: PrivetorApi, call: ServerCall) {
        val stored = handshake?.takeIf { it.call == call.e2eeIds } ?: return
        // Prime only the caller's own flow, never twice in a row.
        if (call.callerId != api.userId ||
            call.callerOffer != stored.offer ||
            answered != null ||
            early ||
            confirmed
        ) return
        val path = "/v1/calls/${call.id}/e2ee"
        answered = scope.async {
            try {
                val response = retryTemporary { awaitAnswer(api, path) }
                settle(api, call, stored, response, handover = true)
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * Prepares the callee's keys for the caller's offer while ringing. It
     * never sends anything; accepting only commits what is already
     * prepared. A new call clears the previous secrets first.
     */
    fun prepareAnswer(scope: CoroutineScope, api: PrivetorApi, call: ServerCall) {
        val callerOffer = call.callerOffer ?: return
        if (call.calleeId != api.userId ||
            call.state != "ringing" ||
            answeringFor == call.id
        ) return
        val stored = handshake
        // Material from another call is destroyed before preparing for this one.
        if (stored != null && stored.call != call.e2eeIds) clear()
        // Set before the job starts, so repeated ringing updates for the same call never start a
        // second preparation.
        answeringFor = call.id
        answering = scope.async { prepare(api, call, callerOffer) }
    }

    /** Derives the keys for the caller's offer; false when that fails. */
    private suspend fun prepare(api: PrivetorApi, call: ServerCall, offered: E2eeOffer): Boolean =
        try {
            val own = handshake(api, call.e2eeIds)
            adopt(api, own, offered)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }

    /**
     * Accepts with the own offer and confirmation when the call's material
     * was prepared. Without material it equals a plain accept.
     */
    suspend fun accept(api: PrivetorApi, call: ServerCall, audioOnly: Boolean): JSONObject {
        val url = "/v1/calls/${call.id}/accept"
        val body = JSONObject().put("audioOnly", audioOnly).put("e2ee", 1)
        val callerOffer = call.callerOffer
        if (!keysAhead || callerOffer == null) return api.request(url, body)
        val prepared = try {
            (answering?.takeIf { answeringFor == call.id }?.await() ?: false) ||
                // Not prepared while ringing: this attempt may still do it.
                prepare(api, call, callerOffer)
        } catch (e: CancellationException) {
            // Cancellation of the awaited preparation, e.g. by clear(), counts as not prepared.
            // Cancellation of this coroutine itself is rethrown here.
            coroutineContext.ensureActive()
            false
        }
        val own = handshake?.takeIf { it.call == call.e2eeIds }
        val material = keys
        if (!prepared || own == null || material == null) return api.request(url, body)
        return try {
            val takeover = JSONObject(body.toString())
                .put("offer", own.offer.json())
                .put("confirmation", material.confirmation)
            val response = api.request(url, takeover)
            // Skip the handover if the call ended or clear() replaced the handshake while the
            // request was running.
            if (response.optString("state") != "ended" && handshake == own) {
                val ready = response.optJSONObject("e2ee")?.let { e2ee ->
                    try {
                        look(api, call, own, e2ee) in setOf(Step.WAIT, Step.DONE)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) { false }
                } ?: true
                if (ready) {
                    early = true
                    keep(response.optJSONObject("mediaToken"))
                }
            }
            response
        } catch (failure: ApiFailure) {
            when {
                // invalid_request turns the keyed flow off for all later calls. e2ee_peer_pending
                // only falls back for this accept.
                failure.status == 400 && failure.code == "invalid_request" -> keysAhead = false
                failure.status == 409 && failure.code == "e2ee_peer_pending" -> Unit
                else -> throw failure
            }
            // Fall back to a plain accept.
            api.request(url, body)
        }
    }

    /**
     * Builds and publishes the handshake before media starts. Returns the
     * handed-over media token when the exchange already went ahead early;
     * otherwise settles the exchange here and returns null.
     */
    suspend fun establish(api: PrivetorApi, call: ServerCall): JSONObject? = withTimeout(35_000) {
        // The 35-second timeout covers the whole exchange, including every poll in settle().
        val own = handshake(api, call.e2eeIds)
        if (confirmed || early) return@withTimeout takeToken()
        // A background settle started by awaitAnswer may already have handed over.
        val answer = try { answered?.await() ?: false } catch (e: CancellationException) {
            // As in accept(): only a cancelled background settle is swallowed; cancellation of
            // establish itself propagates.
            ensureActive()
            false
        }
        if (answer && early) return@withTimeout takeToken()

        val response = retryTemporary { postOffer(api, call, own) }
        settle(api, call, own, response, handover = false)
        null
    }

    /**
     * Settles an exchange that was handed over early, within 35 seconds. Does
     * nothing when it is already confirmed or a settle is still running.
     * Timeouts and errors go to `failed`, success to `done`; any other
     * cancellation is passed on.
     */
    fun confirm(
        scope: CoroutineScope,
        api: PrivetorApi,
        call: ServerCall,
        done: () -> Unit,
        failed: (Exception) -> Unit,
    ) {
        val stored = handshake?.takeIf { it.call == call.e2eeIds } ?: return
        if (confirmed || !early || confirming?.isActive == true) return
        confirming = scope.launch {
            try {
                withTimeout(35_000) {
                    settleHandshake(api, call, stored)
                }
            } catch (e: Exception) {
                // A timeout is a CancellationException too: it reaches failed instead of being
                // rethrown, like any other error.
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
                // Report only while this call's handshake is still current.
                if (stored == handshake) {
                    withContext(Dispatchers.Main) { failed(e) }
                }
                return@launch
            }
            // Outside the try, so an exception from done never reaches failed.
            withContext(Dispatchers.Main) { done() }
        }
    }

    /** Forgets key material that must not survive the current call. */
    fun clear() {
        answering?.cancel()
        answered?.cancel()
        confirming?.cancel()
        answering = null
        answeringFor = null
        answered = null
        confirming = null
        // Key material is destroyed before the reference is dropped.
        keys?.destroy()
        keys = null
        handshake = null
        peer = null
        confirmed = false
        early = false
        token = null
        peerKeyChanged = false
    }

    /**
     * Reuses only the handshake bound to this call; a new call clears the
     * previous secrets first.
     */
    private suspend fun handshake(api: PrivetorApi, ids: E2eeCallIds): E2eeHandshake = lock.withLock {
        val current = handshake
        val own = if (current != null && current.call == ids) {
            current
        } else {
            // Destroys the previous call's keys and cancels its jobs before building a handshake
            // for new ids.
            if (current != null) clear()
            handshakeFor(api, ids).also { handshake = it }
        }
        // The handshake must belong to the API's current user and session. A mismatch throws
        // instead of sending foreign material.
        check(own.sessionId == api.sessionId && own.userId == api.userId)
        own
    }

    /**
     * Drives the exchange until it is confirmed: adopts the peer's offer,
     * publishes the own confirmation and polls the exchange while waiting.
     * With [handover], a missing peer confirmation hands the call over to
     * early media.
     */
    internal tailrec suspend fun settle(
        api: PrivetorApi,
        call: ServerCall,
        handshake: E2eeHandshake,
        response: JSONObject?,
        handover: Boolean,
    ) {
        val url = "/v1/calls/${call.id}/e2ee"
        val state = response ?: retryTemporary { api.request(url) }
        when (look(api, call, handshake, state)) {
            Step.DONE -> return
            // Without handover, WAIT falls through to polling until the peer confirms.
            Step.WAIT -> if (handover) { early = true; return }
            Step.PEER_PENDING -> Unit
            Step.CONFIRM -> {
                val own = checkNotNull(keys)
                val answer = JSONObject().put("confirmation", own.confirmation)
                val next = retryTemporary { settleBody(api, url, handover, answer) }
                if (handover) {
                    early = true
                    keep(next.optJSONObject("mediaToken"))
                }
                // The confirmation response already holds the new exchange state, so it is
                // examined directly instead of fetched again.
                return settle(api, call, handshake, next, handover)
            }
        }

        val live = state.optString("state")
        if (live.isNotEmpty()) {
            val waitedAt = System.nanoTime()
            val next = retryTemporary { awaitSettleState(api, url, live) }
            // Poll at most once a second while the state stays the same.
            if (next.optString("state") == live) {
                // Milliseconds left of the one-second poll interval; e.g. a fetch taking 300 ms
                // leaves a 700 ms delay, and a fetch over one second leaves none.
                val minimum = 1_000 - (System.nanoTime() - waitedAt) / 1_000_000
                if (minimum > 0) delay(minimum)
            }
            return settle(api, call, handshake, next, handover)
        }
        // A response without a state field gives no pacing hint, so wait a fixed 650 ms and fetch
        // again.
        delay(650)
        return settle(api, call, handshake, null, handover)
    }

    private enum class Step { PEER_PENDING, CONFIRM, WAIT, DONE }

    private suspend fun look(
        api: PrivetorApi,
        call: ServerCall,
        handshake: E2eeHandshake,
        state: JSONObject,
    ): Step {
        check(state.getInt("protocol") == 1)
        val rows = state.getJSONArray("items")
        val items = (0 until rows.length()).map { rows.getJSONObject(it) }
        // Throws unless exactly one entry belongs to this user.
        val own = items.single { it.getString("userId") == api.userId }
        if (E2eeOffer.parse(own) != handshake.offer) error("own_offer_changed")

        // No entry for the peer yet: keep waiting without deriving keys.
        val thisPeer = items.singleOrNull { it.getString("userId") == call.peer(api.userId) }
            ?: return Step.PEER_PENDING
        val identity = E2eeOffer.parse(thisPeer)
        val material = adopt(api, handshake, identity)

        val ownEcho = own.nullable("confirmation") ?: return Step.CONFIRM
        // The server must echo exactly the confirmation derived here.
        check(ownEcho == material.confirmation)

        val peerConfirmation = thisPeer.nullable("confirmation") ?: return Step.WAIT
        // Pinning happens only after the peer's confirmation verifies against the derived keys.
        check(material.verifyConfirmation(peerConfirmation)) { "key_confirmation_failed" }

        withContext(Dispatchers.IO) {
            val trusted = pins.read()
            // Replaces the stored list with the current fingerprint as its only entry.
            trusted.put(trustId(api, identity), JSONArray().put(fingerprint(identity)))
            pins.write(trusted)
        }
        // As in adopt(): after a clear() during the pin write, no confirmation carries over.
        check(this.handshake == handshake) { "handshake_replaced" }
        confirmed = true
        return Step.DONE
    }

    private suspend fun adopt(
        api: PrivetorApi,
        handshake: E2eeHandshake,
        identity: E2eeOffer,
    ): E2eeKeys = lock.withLock {
        // A clear() or a new call between fetching and adopting makes this state stale.
        check(this.handshake == handshake) { "handshake_replaced" }
        // Keys already derived: the peer's offer must not have changed.
        keys?.let {
            check(identity == peer) { "peer_offer_changed" }
            return@withLock it
        }

        val pinned = withContext(Dispatchers.IO) { pins.read().optJSONArray(trustId(api, identity)) }
        // Only the last pinned fingerprint counts as the trusted one.
        val matchesPin = pinned != null && pinned.length() > 0 &&
            pinned.getString(pinned.length() - 1) == fingerprint(identity)
        val material = deriveKeys(handshake, identity)
        // A clear() while the keys were derived makes them stale too: destroyed, never stored.
        if (this.handshake != handshake) { material.destroy(); error("handshake_replaced") }
        keys = material
        peer = identity
        // A peer with no pin yet is first contact, not a changed key.
        peerKeyChanged = pinned != null && !matchesPin
        material
    }

    /** Media token and the time it was kept. */
    private fun keep(response: JSONObject?) {
        token = response
        tokenAt = System.nanoTime()
    }

    /** Returns the handed-over token while it is within half its lifetime. */
    private fun takeToken(): JSONObject? {
        val kept = token
        token = null
        // expiresIn is in seconds, and multiplying by 500_000_000 gives half of it in nanoseconds;
        // e.g. 600 s allows 300 s since keep(). The token is taken once: it is nulled before the
        // check, so a second call returns null. A missing expiresIn reads as 0, so no token is
        // returned.
        return kept?.takeIf { System.nanoTime() - tokenAt < it.optLong("expiresIn") * 500_000_000L }
    }

    /** Pin key: service origin plus both user IDs. */
    private fun trustId(api: PrivetorApi, identity: E2eeOffer): String =
        "${EnvironmentConfig.requireServer()}:${api.userId}:${identity.userId}"

    private fun fingerprint(identity: E2eeOffer): String =
        E2eeCrypto.encode(E2eeCrypto.hash(E2eeCrypto.decode(identity.identityKey)))

    companion object {
        /** Production wiring: a pin store and the device identity. */
        fun of(context: Context): CallEncryption {
            val pins = SessionVault(context, "privetor_e2ee_trust", true)
            val identity = DeviceIdentity(context)
            return CallEncryption(pins) { api, ids -> identity.handshake(api, ids, pins) }
        }
    }
}
