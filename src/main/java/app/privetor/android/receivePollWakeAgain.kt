/*
 * Suspends for and consumes the next pollWake signal, just like receivePollWake.
 */
package app.privetor.android

suspend fun receivePollWakeAgain(model: ConnectedViewModel) {
    model.pollWake.receive()
}
