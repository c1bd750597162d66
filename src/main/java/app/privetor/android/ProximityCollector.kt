/*
 * Passes each emitted proximity flag to the view model's proximity state.
 */
package app.privetor.android

import kotlinx.coroutines.flow.FlowCollector

internal class ProximityCollector(
    private val viewModel: ConnectedViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.proximity.update(value)
    }
}
