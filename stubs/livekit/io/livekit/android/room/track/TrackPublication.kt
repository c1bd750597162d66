// Stand-in for the LiveKit client SDK (io.livekit:livekit-android): track publications, as this
// side publishes them to the stub server and as it reads the peer's from there.
package io.livekit.android.room.track

import io.livekit.android.e2ee.E2EEState
import io.livekit.android.room.Room
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import livekit.LivekitModels

/** A track as published in a room under [sid]. */
open class TrackPublication internal constructor(
    sid: String,
    name: String,
    kind: Track.Kind,
    source: Track.Source,
    track: Track?,
    internal val participant: Participant,
) {
    open var track: Track? = track
        internal set
    var sid: String = sid
        internal set
    var name: String = name
        internal set
    var kind: Track.Kind = kind
        internal set
    var source: Track.Source = source
        internal set
    var encryptionType: LivekitModels.Encryption.Type = LivekitModels.Encryption.Type.NONE
        internal set

    @Volatile
    internal var mutedState = false

    open val muted: Boolean
        get() = mutedState

    open val subscribed: Boolean
        get() = track != null
}

/** A track this side publishes; setting [muted] tells the room. */
class LocalTrackPublication internal constructor(
    sid: String,
    track: Track,
    source: Track.Source,
    private val local: LocalParticipant,
) : TrackPublication(sid, track.name, track.kind, source, track, local) {
    override var muted: Boolean
        get() = mutedState
        set(value) {
            local.setMuted(this, value)
        }
}

/** The peer's published track; subscribing attaches a remote track to it. */
class RemoteTrackPublication internal constructor(
    sid: String,
    kind: Track.Kind,
    source: Track.Source,
    private val remote: RemoteParticipant,
    private val room: Room,
) : TrackPublication(sid, "", kind, source, null, remote) {
    /** SHA-256 hex of the key the sender encrypts with, empty when it sends in the clear. */
    @Volatile
    internal var keyHash = ""

    /** The E2EE state last reported for the attached track. */
    internal var e2eeState: E2EEState? = null

    @Volatile
    private var enabled = true

    /** Subscribes to (attaches a track) or unsubscribes from this publication. */
    fun setSubscribed(subscribed: Boolean) {
        room.subscribe(remote, this, subscribed)
    }

    /** A disabled publication receives no frames while staying subscribed. */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /** Packets of [track] arrive while it is attached, enabled, unmuted and the room is connected. */
    internal fun receiving(track: Track): Boolean =
        this.track === track && enabled && !mutedState && room.state == Room.State.CONNECTED &&
            remote.publication(sid) === this
}
