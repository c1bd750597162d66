package app.privetor.android

internal class KnownEmailLookup(
    private val viewModel: ConnectedViewModel,
    private val owner: String,
) {
    /**
     * Looks up the cached email for owner on the current server; empty when none is cached.
     */
    fun run(): String = viewModel.localCache.email(viewModel.server, owner)
}
