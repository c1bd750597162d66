// Stand-in for the LiveKit client SDK (io.livekit:livekit-android): the participants of a room,
// this side's and the peer's, with the publications they hold.
package io.livekit.android.room.participant

import io.livekit.android.e2ee.E2EEState
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.util.UUID
import livekit.LivekitModels

/** A participant of a room, known by [identity] ("userId:sessionId"). */
open class Participant internal constructor(identity: Identity?) {
    @JvmInline
    value class Identity(val value: String)

    @JvmInline
    value class Sid(val value: String)

    var identity: Identity? = identity
        internal set

    private val held = LinkedHashMap<String, TrackPublication>()

    /** The publications by sid, as a snapshot. */
    open val trackPublications: Map<String, TrackPublication>
        get() = synchronized(held) { LinkedHashMap(held) }

    open fun getTrackPublication(source: Track.Source): TrackPublication? =
        synchronized(held) { held.values.firstOrNull { it.source == source } }

    internal fun publication(sid: String): TrackPublication? = synchronized(held) { held[sid] }

    internal fun hold(publication: TrackPublication) {
        synchronized(held) { held[publication.sid] = publication }
    }

    internal fun drop(sid: String): TrackPublication? = synchronized(held) { held.remove(sid) }
}

/** The peer as the stub server reports it. */
class RemoteParticipant internal constructor(identity: Identity) : Participant(identity)

/** This side: creates, publishes, mutes and unpublishes its tracks through [room]. */
class LocalParticipant internal constructor(private val room: Room) : Participant(null) {
    private var defaultVideoTrack: LocalVideoTrack? = null

    fun createAudioTrack(name: String = ""): LocalAudioTrack = LocalAudioTrack(name, this)

    /** The camera track publishing and setCameraEnabled use, created with the room's capture defaults. */
    @Synchronized
    fun getOrCreateDefaultVideoTrack(): LocalVideoTrack =
        defaultVideoTrack?.takeUnless { it.disposed }
            ?: LocalVideoTrack("", room.videoTrackCaptureDefaults, this).also { defaultVideoTrack = it }

    suspend fun publishAudioTrack(track: LocalAudioTrack): Boolean = publish(track, Track.Source.MICROPHONE)

    suspend fun publishVideoTrack(track: LocalVideoTrack): Boolean = publish(track, Track.Source.CAMERA)

    override fun getTrackPublication(source: Track.Source): LocalTrackPublication? =
        super.getTrackPublication(source) as? LocalTrackPublication

    /** Unmutes (or publishes) the camera, or mutes it and stops capture. */
    suspend fun setCameraEnabled(enabled: Boolean): Boolean = setSourceEnabled(Track.Source.CAMERA, enabled)

    /** Unmutes (or publishes) the microphone, or mutes it. */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = setSourceEnabled(Track.Source.MICROPHONE, enabled)

    /** Takes [track]'s publication out of the room, stopping the track when [stopOnUnpublish]. */
    fun unpublishTrack(track: Track, stopOnUnpublish: Boolean = true) {
        val publication = trackPublications.values.firstOrNull { it.track === track } ?: return
        drop(publication.sid)
        synchronized(this) { if (defaultVideoTrack === track) defaultVideoTrack = null }
        if (stopOnUnpublish) track.stop()
        room.post(RoomEvent.TrackUnpublished(room, publication, this))
        room.requestSync()
    }

    private suspend fun setSourceEnabled(source: Track.Source, enabled: Boolean): Boolean {
        val publication = getTrackPublication(source)
        if (publication == null) {
            if (!enabled) return true
            return if (source == Track.Source.CAMERA) {
                val track = getOrCreateDefaultVideoTrack()
                track.startCapture()
                publishVideoTrack(track).also { if (!it) track.stopCapture() }
            } else {
                publishAudioTrack(createAudioTrack())
            }
        }
        val video = publication.track as? LocalVideoTrack
        if (enabled) video?.startCapture()
        changeMuted(publication, !enabled)
        if (!enabled) video?.stopCapture()
        return room.syncTracks()
    }

    private suspend fun publish(track: Track, source: Track.Source): Boolean {
        if (room.state != Room.State.CONNECTED || track.disposed) return false
        if (trackPublications.values.any { it.track === track }) return false
        val publication = LocalTrackPublication("TR_" + UUID.randomUUID().toString().replace("-", "").take(12), track, source, this)
        val e2ee = room.e2eeManager?.takeIf { it.enabled }
        publication.encryptionType = e2ee?.encryptionType ?: LivekitModels.Encryption.Type.NONE
        track.sid = publication.sid
        hold(publication)
        if (!room.syncTracks()) {
            drop(publication.sid)
            track.sid = null
            return false
        }
        room.post(RoomEvent.TrackPublished(room, publication, this))
        if (e2ee != null) {
            // The sender encrypts with its own key; without one nothing can be sent.
            val state = if (room.ownKeyHash().isNotEmpty()) E2EEState.OK else E2EEState.MISSING_KEY
            room.post(RoomEvent.TrackE2EEStateEvent(room, track, publication, this, state))
        }
        return true
    }

    /** The muted setter of a publication: records the change and tells the server. */
    internal fun setMuted(publication: LocalTrackPublication, muted: Boolean) {
        changeMuted(publication, muted)
        room.requestSync()
    }

    private fun changeMuted(publication: LocalTrackPublication, muted: Boolean) {
        if (publication.mutedState == muted) return
        publication.mutedState = muted
        room.post(
            if (muted) RoomEvent.TrackMuted(room, publication, this)
            else RoomEvent.TrackUnmuted(room, publication, this),
        )
    }

    /** Packets of [track] leave while it is published, enabled and unmuted in a connected room. */
    internal fun sending(track: Track): Boolean {
        val publication = trackPublications.values.firstOrNull { it.track === track } ?: return false
        return track.enabled && !publication.mutedState && room.state == Room.State.CONNECTED
    }
}
