package app.privetor.android

import io.livekit.android.room.Room
import java.util.concurrent.CancellationException

/** Runs a camera or microphone action against one room, reports its failures, and turns the camera off for later resumption if the app went to the background while the action ran. */
internal suspend fun runMediaAction(
    forCamera: Boolean,
    model: ConnectedViewModel,
    block: suspend (Room) -> Unit,
    room: Room
) {
    if (forCamera) {
        model.cameraBusy = true
    } else {
        model.microphoneBusy = true
    }
    var failure: Throwable? = null
    try {
        try {
            block(room)
        } catch (error: CancellationException) {
            // Cancellation skips reporting and is recorded by the outer catch, so it is rethrown
            // only after the busy flag is cleared.
            throw error
        } catch (error: Exception) {
            // Errors from a replaced room are dropped unless the session has ended.
            if (model.room === room || error is ApiFailure && error.sessionOver) {
                model.report(error)
            }
        }
    } catch (error: Throwable) {
        failure = error
    } finally {
        // A replaced room's flag is left alone, since it now belongs to the new room.
        if (model.room === room) {
            if (forCamera) {
                model.cameraBusy = false
            } else {
                model.microphoneBusy = false
            }
        }
    }
    if (forCamera && model.room === room && !model.foreground && model.camera) {
        var cleanupFailed = true
        try {
            room.localParticipant.setCameraEnabled(false)
            try {
                model.camera = false
                model.localVideo = null
                model.resumeCamera = true
                // Any exception above leaves this true and falls back to stopping media.
                cleanupFailed = false
            } catch (exposureError: Exception) {
            }
        } catch (mediaError: Exception) {
        }
        // Falls back to stopping all media when the camera could not be turned off cleanly.
        if (cleanupFailed) {
            model.stopMedia()
        }
    }
    model.enableAgreedVideo()
    failure?.let { throw it }
}
