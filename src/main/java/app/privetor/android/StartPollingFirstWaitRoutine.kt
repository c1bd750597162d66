/*
 * Suspends until the next value arrives on the model's pollWake.
 */
package app.privetor.android

internal suspend fun runStartPollingFirstWait(
    model: ConnectedViewModel,
) {
    model.pollWake.receive()
}
