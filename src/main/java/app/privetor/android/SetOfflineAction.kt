package app.privetor.android

internal class SetOfflineAction(
    private val viewModel: ConnectedViewModel,
    private val answered: Boolean,
) {
    /**
     * Offline is the negation of answered: true when unanswered.
     */
    fun run() {
        viewModel.offline = !answered
    }
}
