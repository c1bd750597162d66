/*
 * Waits for the given delay, then asks the model to return using the token.
 */
package app.privetor.android

import kotlinx.coroutines.delay

internal suspend fun runScheduleReturn(
    delayMilliseconds: Long,
    model: ConnectedViewModel,
    token: String,
) {
    delay(delayMilliseconds)
    model.returnNow(token)
}
