/*
 * Settles a ringing call once its ring time runs out. run sleeps for the call's remaining ring,
 * capped at 45 s, then checks that the view model still holds this call, ringing and not ending.
 * It then fetches the server's copy of the call, waiting at most 3 s. If the server ring has
 * expired, the call is failed or held as unreachable and then ended. If no copy arrives, the call
 * is ended, and any other copy is applied.
 */
package app.privetor.android

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal class ApplyCallJob(
    private val incoming: ServerCall,
    private val viewModel: ConnectedViewModel,
) {
    suspend fun run() {
        // Ждём окончания ring, но не дольше 45 с.
        delay(incoming.remainingRingMillis().coerceIn(0L, 45_000L))
        // За время ожидания текущий звонок мог смениться.
        if (viewModel.call?.id != incoming.id) return
        if (viewModel.call?.state != "ringing" || viewModel.ending) return
        // Свежее состояние звонка с сервера, не дольше 3 с; любая ошибка даёт null.
        val server =
            try {
                withTimeoutOrNull(3_000) { LatestCallFetch(viewModel, incoming).run() }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancelling the job stops it, instead of being
                // treated as a failed fetch.
                throw e
            } catch (error: Exception) {
                null
            }
        // Checked again because the fetch suspends, and the current call may change or start
        // ending in the meantime.
        if (viewModel.call?.id != incoming.id) return
        if (viewModel.call?.state != "ringing" || viewModel.ending) return
        // Ring на сервере истёк без ответа.
        if (server != null && server.state == "ringing" && server.remainingRingMillis() <= 0L) {
            if (viewModel.call?.receivedAt != null) {
                viewModel.callFailed("Нет ответа")
            } else {
                viewModel.holdUnreached(
                    person = viewModel.person(incoming.calleeId),
                    text = "Абонент недоступен",
                    tone = CallTone.unreachable,
                    video = incoming.media == "video",
                )
            }
            viewModel.endCall()
            return
        }
        if (server == null) {
            viewModel.callFailed("Нет связи с сервером")
            viewModel.endCall()
            return
        }

        viewModel.ringDeadline = null
        viewModel.applyCall(server)
    }
}
