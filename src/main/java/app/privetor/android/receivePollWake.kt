/*
 * Suspends until a value arrives on the model's pollWake channel, then consumes it.
 */
package app.privetor.android

suspend fun receivePollWake(model: ConnectedViewModel) {
    model.pollWake.receive()
}
