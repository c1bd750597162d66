/*
 * Waits left milliseconds, then tells the view model to give up the return for id.
 */
package app.privetor.android

import kotlinx.coroutines.delay

internal class ReturnLimitTimer(
    private val left: Long,
    private val viewModel: ConnectedViewModel,
    private val id: String,
) {
    suspend fun run() {
        delay(left)
        viewModel.giveUpReturn(id)
    }
}
