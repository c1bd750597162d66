package app.privetor.android

import io.livekit.android.room.Room

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun keepMediaSynced(
    scope: CoroutineScope,
    viewModel: ConnectedViewModel,
    connectedRoom: Room,
) {
    // Re-syncs media state once a second while this room is still the active one.
    while (scope.isActive && viewModel.room === connectedRoom) {
        viewModel.samplePeerAudio(connectedRoom)
        // A false result ends the loop for good, skipping the remaining steps on that pass.
        if (!viewModel.subscribeEncrypted(connectedRoom)) break
        viewModel.syncMicrophone(connectedRoom)
        viewModel.gateOwnTracks(connectedRoom)
        viewModel.syncCameraSide()
        viewModel.refreshRemoteVideo(connectedRoom)
        // Each pass takes one second plus however long the steps take.
        delay(1_000)
    }
}
