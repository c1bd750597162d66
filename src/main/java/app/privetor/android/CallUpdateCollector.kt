/*
 * Passes call updates from a flow to the view model. Only calls where the selected user is the
 * caller or the callee are applied, and each applied update then wakes the state poll.
 */
package app.privetor.android

import kotlinx.coroutines.flow.FlowCollector

internal class CallUpdateCollector(
    private val viewModel: ConnectedViewModel,
) : FlowCollector<ServerCall> {
    override suspend fun emit(value: ServerCall) {
        // Пока пользователь не выбран, сигнал игнорируется.
        if (viewModel.userId.isEmpty()) return@emit
        if (listOf(value.callerId, value.calleeId).contains(viewModel.userId)) {
            viewModel.applyCall(value)
            // Будим опрос состояния.
            viewModel.pollWake.trySend(Unit)
        }
    }
}
