/*
 * Plays the attention haptic through the view model whenever the collected flow emits true; false
 * does nothing.
 */
package app.privetor.android

import kotlinx.coroutines.flow.FlowCollector

internal class AttentionHapticCollector(
    private val viewModel: ConnectedViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            viewModel.feel(Haptic.ATTENTION)
        }
    }
}
