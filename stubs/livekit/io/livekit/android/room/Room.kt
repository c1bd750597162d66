// Stand-in for the LiveKit client SDK (io.livekit:livekit-android): a room that carries no media.
// connect joins the call's room on the stub server and registers this side's tracks there; a poll
// loop sees the peer and its tracks and emits the room events; encryption is judged by key hashes.
package io.livekit.android.room

import android.content.Context
import android.os.SystemClock
import io.livekit.android.RoomOptions
import io.livekit.android.ConnectOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.e2ee.E2EEManager
import io.livekit.android.e2ee.E2EEState
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import java.security.MessageDigest
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import livekit.LivekitModels
import org.json.JSONArray
import org.json.JSONObject

/** Errors of a room. */
sealed class RoomException(message: String? = null, cause: Throwable? = null) : Exception(message, cause) {
    class ConnectException(message: String? = null, cause: Throwable? = null) : RoomException(message, cause)
}

class Room internal constructor(
    context: Context,
    private val options: RoomOptions,
) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    @Volatile
    var state: State = State.DISCONNECTED
        private set

    private val bus = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 1024)

    /** The room's events; a collector sees those emitted after it started. */
    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = bus.asSharedFlow()
    }

    val localParticipant: LocalParticipant = LocalParticipant(this)

    private val remotes = LinkedHashMap<Participant.Identity, RemoteParticipant>()

    /** The other participants, as a snapshot. */
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant>
        get() = synchronized(remotes) { LinkedHashMap(remotes) }

    @Volatile
    var e2eeManager: E2EEManager? = null
        private set

    /** The audio route, started on connect and stopped when the room is left. */
    val audioSwitchHandler: AudioSwitchHandler? = AudioSwitchHandler(context)

    /** Capture settings for camera tracks created later. */
    @Volatile
    var videoTrackCaptureDefaults: LocalVideoTrackOptions = LocalVideoTrackOptions()

    private var scope: CoroutineScope? = null
    @Volatile
    private var link: MediaLink? = null
    private var poll: Job? = null
    private var autoSubscribe = true
    private var version = 0L
    private val publishing = Mutex()

    /** Joins the room named by [token] on the stub server behind [url]. */
    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        check(state == State.DISCONNECTED) { "room already connected" }
        val dispatcher = currentCoroutineContext()[ContinuationInterceptor] ?: Dispatchers.Default
        val joining = MediaLink(MediaLink.baseFor(url), token)
        state = State.CONNECTING
        val joined = try {
            joining.join()
        } catch (e: CancellationException) {
            state = State.DISCONNECTED
            throw e
        } catch (e: Exception) {
            state = State.DISCONNECTED
            throw RoomException.ConnectException("join failed: ${e.message}", e)
        }
        // disconnect() while joining leaves at once.
        if (state != State.CONNECTING) {
            joining.leave()
            throw RoomException.ConnectException("disconnected while connecting")
        }
        if (joined.optBoolean("closed")) {
            state = State.DISCONNECTED
            throw RoomException.ConnectException("room closed")
        }
        localParticipant.identity = Participant.Identity(joined.getString("identity"))
        e2eeManager = this.options.e2eeOptions?.let { E2EEManager(it.keyProvider, it.encryptionType).apply { enabled = true } }
        autoSubscribe = options.autoSubscribe
        version = joined.optLong("version")
        link = joining
        val roomScope = CoroutineScope(SupervisorJob() + dispatcher)
        scope = roomScope
        state = State.CONNECTED
        audioSwitchHandler?.start()
        post(RoomEvent.Connected(this))
        applyParticipants(joined.optJSONArray("participants"))
        poll = roomScope.launch { pollRoom(joining) }
    }

    /** Leaves the room: the server is told, the poll stops and Disconnected is emitted. */
    fun disconnect() {
        val leaving = link
        link = null
        leaving?.leave()
        if (state == State.CONNECTING) state = State.DISCONNECTED
        end(DisconnectReason.CLIENT_INITIATED, null)
    }

    /** Disconnects and drops all that the room holds. */
    fun release() {
        disconnect()
        localParticipant.trackPublications.values.forEach { publication ->
            localParticipant.drop(publication.sid)
            publication.track?.dispose()
        }
    }

    private fun end(reason: DisconnectReason, error: Exception?) {
        if (state == State.DISCONNECTED) return
        state = State.DISCONNECTED
        link = null
        val gone = synchronized(remotes) { remotes.values.toList().also { remotes.clear() } }
        gone.forEach { participant ->
            participant.trackPublications.values.forEach { publication ->
                participant.drop(publication.sid)
                publication.track?.dispose()
                publication.track = null
            }
        }
        audioSwitchHandler?.stop()
        post(RoomEvent.Disconnected(this, error, reason))
        poll = null
        scope?.cancel()
        scope = null
    }

    /** Long-polls the room; a failing link turns into Reconnecting, and after a while into a drop. */
    private suspend fun pollRoom(link: MediaLink) {
        var failingSince = 0L
        while (this.link === link) {
            val answer = try {
                link.room(version, MediaLink.POLL_WAIT_SECONDS)
            } catch (e: CancellationException) {
                throw e
            } catch (e: MediaLink.Refused) {
                // 410: the call ended and the room with it; 401: this participant is no longer in it.
                if (this.link === link) {
                    end(
                        if (e.status == 410) DisconnectReason.ROOM_DELETED else DisconnectReason.PARTICIPANT_REMOVED,
                        e,
                    )
                }
                return
            } catch (e: Exception) {
                if (this.link !== link) return
                val now = SystemClock.elapsedRealtime()
                if (state == State.CONNECTED) {
                    state = State.RECONNECTING
                    failingSince = now
                    post(RoomEvent.Reconnecting(this))
                } else if (now - failingSince >= RECONNECT_LIMIT_MS) {
                    end(DisconnectReason.CONNECTION_TIMEOUT, e)
                    return
                }
                delay(RETRY_MS)
                continue
            }
            if (this.link !== link) return
            if (state == State.RECONNECTING) {
                state = State.CONNECTED
                syncTracks()
                post(RoomEvent.Reconnected(this))
            }
            version = maxOf(version, answer.optLong("version"))
            if (answer.optBoolean("closed")) {
                end(DisconnectReason.ROOM_DELETED, null)
                return
            }
            applyParticipants(answer.optJSONArray("participants"))
        }
    }

    /** Brings the remote participants and their publications in line with the server's list. */
    private fun applyParticipants(list: JSONArray?) {
        val seen = HashSet<Participant.Identity>()
        for (i in 0 until (list?.length() ?: 0)) {
            val entry = list!!.getJSONObject(i)
            val identity = Participant.Identity(entry.getString("identity"))
            if (identity == localParticipant.identity) continue
            seen += identity
            var participant = synchronized(remotes) { remotes[identity] }
            if (participant == null) {
                participant = RemoteParticipant(identity)
                synchronized(remotes) { remotes[identity] = participant }
                post(RoomEvent.ParticipantConnected(this, participant))
            }
            applyTracks(participant, entry.optJSONArray("tracks") ?: JSONArray())
        }
        val gone = synchronized(remotes) { remotes.keys.filter { it !in seen }.mapNotNull { remotes.remove(it) } }
        gone.forEach { participant ->
            participant.trackPublications.values.forEach { unpublishRemote(participant, it as RemoteTrackPublication) }
            post(RoomEvent.ParticipantDisconnected(this, participant))
        }
    }

    private fun applyTracks(participant: RemoteParticipant, tracks: JSONArray) {
        val listed = LinkedHashMap<String, JSONObject>()
        for (i in 0 until tracks.length()) tracks.getJSONObject(i).let { listed[it.getString("sid")] = it }
        participant.trackPublications.values
            .filter { it.sid !in listed }
            .forEach { unpublishRemote(participant, it as RemoteTrackPublication) }
        listed.forEach { (sid, entry) ->
            val muted = entry.optBoolean("muted")
            val keyHash = entry.optString("keyHash")
            val known = participant.publication(sid) as? RemoteTrackPublication
            if (known == null) {
                val kind = if (entry.optString("kind") == "video") Track.Kind.VIDEO else Track.Kind.AUDIO
                val source = when (entry.optString("source")) {
                    "camera" -> Track.Source.CAMERA
                    "microphone" -> Track.Source.MICROPHONE
                    else -> Track.Source.UNKNOWN
                }
                val publication = RemoteTrackPublication(sid, kind, source, participant, this)
                publication.mutedState = muted
                publication.keyHash = keyHash
                publication.encryptionType = encryptionOf(keyHash)
                participant.hold(publication)
                post(RoomEvent.TrackPublished(this, publication, participant))
                if (autoSubscribe) subscribe(participant, publication, true)
            } else {
                known.keyHash = keyHash
                known.encryptionType = encryptionOf(keyHash)
                if (known.mutedState != muted) {
                    known.mutedState = muted
                    post(
                        if (muted) RoomEvent.TrackMuted(this, known, participant)
                        else RoomEvent.TrackUnmuted(this, known, participant),
                    )
                }
                judgeEncryption(participant, known)
            }
        }
    }

    private fun encryptionOf(keyHash: String) =
        if (keyHash.isEmpty()) LivekitModels.Encryption.Type.NONE else LivekitModels.Encryption.Type.GCM

    private fun unpublishRemote(participant: RemoteParticipant, publication: RemoteTrackPublication) {
        participant.drop(publication.sid)
        val track = publication.track
        if (track != null) {
            publication.track = null
            publication.e2eeState = null
            track.dispose()
            post(RoomEvent.TrackUnsubscribed(this, track, publication, participant))
        }
        post(RoomEvent.TrackUnpublished(this, publication, participant))
    }

    /** Attaches a remote track to [publication] (or detaches it) and judges its encryption. */
    internal fun subscribe(participant: RemoteParticipant, publication: RemoteTrackPublication, subscribed: Boolean) {
        if (subscribed) {
            if (publication.track != null || state == State.DISCONNECTED) return
            if (participant.publication(publication.sid) !== publication) return
            val track = if (publication.kind == Track.Kind.VIDEO) {
                RemoteVideoTrack(publication.name, publication)
            } else {
                RemoteAudioTrack(publication.name, publication)
            }
            track.sid = publication.sid
            publication.track = track
            post(RoomEvent.TrackSubscribed(this, track, publication, participant))
            judgeEncryption(participant, publication)
        } else {
            val track = publication.track ?: return
            publication.track = null
            publication.e2eeState = null
            track.dispose()
            post(RoomEvent.TrackUnsubscribed(this, track, publication, participant))
        }
    }

    /**
     * A subscribed track decrypts only when this side holds the key its sender encrypts with:
     * the sender's published hash must equal the hash of the key held for the sender.
     */
    private fun judgeEncryption(participant: RemoteParticipant, publication: RemoteTrackPublication) {
        val manager = e2eeManager?.takeIf { it.enabled } ?: return
        val track = publication.track ?: return
        val identity = participant.identity?.value ?: return
        val held = keyHash(manager, identity)
        val state = if (publication.keyHash.isNotEmpty() && publication.keyHash == held) {
            E2EEState.OK
        } else {
            E2EEState.DECRYPTION_FAILED
        }
        if (publication.e2eeState == state) return
        publication.e2eeState = state
        post(RoomEvent.TrackE2EEStateEvent(this, track, publication, participant, state))
    }

    /** Hash of the key this side encrypts with, empty without encryption or key. */
    internal fun ownKeyHash(): String {
        val manager = e2eeManager?.takeIf { it.enabled } ?: return ""
        val identity = localParticipant.identity?.value ?: return ""
        return keyHash(manager, identity)
    }

    private fun keyHash(manager: E2EEManager, identity: String): String {
        val key = try {
            manager.keyProvider.exportKey(identity)
        } catch (e: Exception) {
            return ""
        }
        if (key.isEmpty()) return ""
        return MessageDigest.getInstance("SHA-256").digest(key).joinToString("") { "%02x".format(it) }
    }

    /** Sends this side's publications to the server; false when the room is not connected or the send fails. */
    internal suspend fun syncTracks(): Boolean = publishing.withLock {
        val current = link ?: return@withLock false
        if (state == State.DISCONNECTED) return@withLock false
        val ownHash = ownKeyHash()
        val tracks = JSONArray()
        localParticipant.trackPublications.values.forEach { publication ->
            tracks.put(
                JSONObject()
                    .put("sid", publication.sid)
                    .put("kind", if (publication.kind == Track.Kind.VIDEO) "video" else "audio")
                    .put("source", if (publication.source == Track.Source.CAMERA) "camera" else "microphone")
                    .put("muted", publication.muted)
                    .put(
                        "keyHash",
                        if (publication.encryptionType == LivekitModels.Encryption.Type.GCM) ownHash else "",
                    ),
            )
        }
        try {
            current.publish(tracks)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    /** Sends this side's publications without waiting. */
    internal fun requestSync() {
        scope?.launch { syncTracks() }
    }

    internal fun post(event: RoomEvent) {
        bus.tryEmit(event)
    }

    private companion object {
        const val RETRY_MS = 1_000L
        const val RECONNECT_LIMIT_MS = 20_000L
    }
}
