package app.privetor.android

private suspend fun runStartPollingSecondWait(
    model: ConnectedViewModel,
) {
    // Suspends again until pollWake delivers another value, or until cancelled.
    model.pollWake.receive()
}
