package app.privetor.android

import kotlinx.coroutines.delay

// Fetches the call state, retrying once more if it hasn't reached a terminal state yet.
internal suspend fun pollServerCall(viewModel: ConnectedViewModel, id: String): ServerCall {
    // The reads come about 350 ms and 1 s after the call; a second non-terminal result is still
    // returned.
    delay(350)
    val first = ServerCall.parse(viewModel.api.request("/v1/calls/$id"))
    if (first.terminal) return first
    delay(650)
    return ServerCall.parse(viewModel.api.request("/v1/calls/$id"))
}
