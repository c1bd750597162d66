package app.privetor.android

internal class SetOfflineAction(
    private val viewModel: ConnectedViewModel,
    private val reached: Boolean,
) {
    /**
     * Offline is the negation of reached: true when the server was not reached.
     */
    fun run() {
        viewModel.offline = !reached
    }
}
