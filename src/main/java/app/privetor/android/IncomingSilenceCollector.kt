/*
 * Marks the current call as silenced when an emitted id matches its id; ids of other calls are
 * ignored.
 */
package app.privetor.android

import kotlinx.coroutines.flow.FlowCollector

internal class IncomingSilenceCollector(
    private val viewModel: ConnectedViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (viewModel.call?.id == value) viewModel.incomingSilenced = true
    }
}
