/*
 * Handles an encryption failure for call id: waits up to three seconds for the server's call
 * state, then either hides the call quietly or reports failure and ends it.
 */
package app.privetor.android

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun failEncryptedCall(id: String, model: ConnectedViewModel) {
  try {
    // A failed server lookup is treated like a timeout: no fresh call state.
    val latest = try {
      withTimeoutOrNull(3_000) { requestServerCall(model, id) }
    } catch (error: CancellationException) {
      // Cancellation is rethrown so the coroutine still stops.
      throw error
    } catch (_: Exception) {
      null
    }
    if (!encryptionFailureIsCurrent(id, model.call, model.ending)) return
    if (!shouldReportEncryptionFailure(id, model.call, model.ending, latest)) {
      latest?.let { model.applyCall(it) }
      model.mediaStatus = ""
      model.showCall = false
      return
    }
    model.callFailed("Не удалось защитить звонок")
    model.endCall()
  } finally {
    // The checking flag is cleared only while this id is still the tracked failure.
    if (model.encryptionFailureCallId == id) model.mediaChecking = false
  }
}
