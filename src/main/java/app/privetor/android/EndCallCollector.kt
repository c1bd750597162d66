/*
 * Ends the current call through the view model on every emission of the collected Unit flow.
 */
package app.privetor.android

import kotlinx.coroutines.flow.FlowCollector

internal class EndCallCollector(
    private val viewModel: ConnectedViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.endCall()
    }
}
