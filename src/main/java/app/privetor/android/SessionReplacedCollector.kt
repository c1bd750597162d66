/*
 * While signed in, reports each emission as an ApiFailure 401 invalid_session "replaced" that
 * carries the emitted string, or null when the string is empty.
 */
package app.privetor.android

import kotlinx.coroutines.flow.FlowCollector

internal class SessionReplacedCollector(
    private val viewModel: ConnectedViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (viewModel.signedIn) {
            viewModel.report(ApiFailure(401, "invalid_session", "replaced", value.ifEmpty { null }))
        }
    }
}
