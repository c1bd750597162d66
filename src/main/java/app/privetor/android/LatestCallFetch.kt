/*
 * Fetches the server's current record of a call by its id and returns it parsed as a nullable
 * ServerCall.
 */
package app.privetor.android

internal class LatestCallFetch(
    private val viewModel: ConnectedViewModel,
    private val incoming: ServerCall,
) {
    suspend fun run(): ServerCall? {
        val item = viewModel.api.request("/v1/calls/${incoming.id}")
        return ServerCall.parse(item)
    }
}
