/*
 * Suspends until one pollWake signal arrives and consumes it. Each call takes exactly one.
 */
package app.privetor.android

suspend fun receivePollWakeInLoop(model: ConnectedViewModel) {
    model.pollWake.receive()
}
