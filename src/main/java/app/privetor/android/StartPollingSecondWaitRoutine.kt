/*
 * Suspends until the next value arrives on the model's pollWake.
 */
package app.privetor.android

internal suspend fun runStartPollingSecondWait(
    model: ConnectedViewModel,
) {
    model.pollWake.receive()
}
