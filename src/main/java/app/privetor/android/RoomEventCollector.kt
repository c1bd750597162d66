/*
 * Reacts to LiveKit room events for one connected call by driving the shared ConnectedViewModel.
 * Encryption-state events feed the own-track gate, per-track frame recovery and call failure.
 * Track and participant changes re-run encrypted subscription and refresh remote video. Reconnect
 * events hold own tracks and reset readiness, subscriptions and recovery. Every event is dropped
 * once the view model points at another room.
 */
package app.privetor.android

import android.os.SystemClock

import io.livekit.android.e2ee.E2EEState
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track

import kotlinx.coroutines.flow.FlowCollector

internal class RoomEventCollector(
    private val viewModel: ConnectedViewModel,
    private val connectedRoom: Room,
    private val current: ServerCall,
) : FlowCollector<RoomEvent> {
    override suspend fun emit(event: RoomEvent) {
        // Reference comparison keeps a collector left over from an earlier room silent even if its
        // flow keeps emitting.
        if (viewModel.room !== connectedRoom) return
        when (event) {
            is RoomEvent.TrackE2EEStateEvent -> {
                // Acts only while encryptionFailureIsCurrent accepts this call's id against the
                // view model's current call and ending flag.
                if (!encryptionFailureIsCurrent(current.id, viewModel.call, viewModel.ending)) return
                if (connectedRoom.state == Room.State.DISCONNECTED) return
                // Ignore events for publications or tracks that have since been replaced.
                val currentPublication = event.participant.trackPublications[event.publication.sid]
                // Reference equality is used, so a new publication or track object under the same
                // sid counts as replaced.
                if (currentPublication !== event.publication || event.publication.track !== event.track) return
                // Any state other than OK, NEW or DECRYPTION_FAILED fails the call.
                when (event.state) {
                    E2EEState.OK -> {
                        // An OK on an own publication marks its sid ok in the gate, then
                        // gateOwnTracks re-evaluates own tracks.
                        val localPublication = event.publication as? LocalTrackPublication
                        if (localPublication != null) {
                            viewModel.ownGate.ok(localPublication.sid)
                            viewModel.gateOwnTracks(connectedRoom)
                        }
                        // Remote audio from the encryption peer goes to peerAudioOk; every other
                        // OK track, local ones included, is marked healthy.
                        if (
                            event.publication is RemoteTrackPublication &&
                            event.publication.kind == Track.Kind.AUDIO
                        ) {
                            if (event.participant.identity?.value == viewModel.encryption.peerIdentity) {
                                viewModel.frameRecovery.peerAudioOk(event.publication.sid)
                            } else {
                                viewModel.frameRecovery.healthy(event.publication.sid)
                            }
                        } else {
                            viewModel.frameRecovery.healthy(event.publication.sid)
                        }
                        viewModel.updateEncryptionReady(connectedRoom)
                        // While the reconnecting status text is still shown, an OK triggers
                        // another subscription pass.
                        if (viewModel.mediaStatus == "Восстанавливаем связь…") {
                            viewModel.subscribeEncrypted(connectedRoom)
                        }
                    }
                    E2EEState.NEW -> Unit
                    // Remote failures are stamped with elapsedRealtime, a monotonic clock, for
                    // frame recovery; any other publication's failure fails the call at once.
                    E2EEState.DECRYPTION_FAILED -> {
                        if (event.publication is RemoteTrackPublication) {
                            viewModel.frameRecovery.failed(
                                event.publication.sid,
                                SystemClock.elapsedRealtime(),
                            )
                        } else {
                            viewModel.failEncryptedCall(current.id)
                        }
                    }
                    else -> viewModel.failEncryptedCall(current.id)
                }
            }
            is RoomEvent.Connected,
            is RoomEvent.TrackSubscribed,
            is RoomEvent.TrackUnsubscribed,
            is RoomEvent.TrackMuted,
            is RoomEvent.TrackUnmuted,
            is RoomEvent.TrackPublished,
            is RoomEvent.TrackUnpublished,
            is RoomEvent.ParticipantConnected,
            is RoomEvent.ParticipantDisconnected -> {
                // A local track publish is first passed to ownPublished, then falls through to the
                // shared subscription pass.
                if (event is RoomEvent.TrackPublished && event.participant is LocalParticipant) {
                    val localPublication = event.publication as? LocalTrackPublication
                    if (localPublication != null) {
                        viewModel.ownPublished(connectedRoom, localPublication)
                    }
                }
                // Remote video is refreshed only when subscribeEncrypted returns true.
                if (viewModel.subscribeEncrypted(connectedRoom)) {
                    viewModel.refreshRemoteVideo(connectedRoom)
                }
            }
            is RoomEvent.Reconnecting -> {
                // Holding own tracks and clearing readiness, subscriptions and recovery means
                // nothing from before the drop counts once the link returns.
                viewModel.holdOwnTracks()
                viewModel.encryptionReady = false
                viewModel.subscriptions.clear()
                viewModel.frameRecovery.clear()
                // The status is left untouched when this call is the returningCall; the same check
                // guards the reset on Reconnected.
                if (viewModel.returningCall != current.id) viewModel.mediaStatus = "Восстанавливаем связь…"
            }
            is RoomEvent.Reconnected -> {
                viewModel.gateOwnTracks(connectedRoom)
                if (viewModel.returningCall != current.id) viewModel.mediaStatus = ""
                if (viewModel.subscribeEncrypted(connectedRoom)) {
                    viewModel.refreshRemoteVideo(connectedRoom)
                }
            }
            is RoomEvent.Disconnected -> viewModel.mediaDropped(
                current.id,
                mediaRemovedByServer(event.reason),
            )
            else -> Unit
        }
    }
}
