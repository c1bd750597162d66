package app.privetor.android

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Settle the handshake within 35 seconds. Timeouts and errors go to `failed`,
 * success to `done`; any other cancellation is passed on.
 */
internal suspend fun CallEncryption.confirm(
    failed: (Exception) -> Unit,
    done: () -> Unit,
    api: PrivetorApi,
    call: ServerCall,
    handshake: E2eeHandshake,
) {
    try {
        withTimeout(35_000) {
            settleHandshake(api, call, handshake)
        }
    } catch (e: TimeoutCancellationException) {
        // Caught before CancellationException, its supertype, so a timeout reaches failed instead
        // of being rethrown.
        failed(e)
        return
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        failed(e)
        return
    }
    // Outside the try, so an exception from done never reaches failed.
    done()
}
