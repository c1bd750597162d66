/*
 * Reloads the model's lists once, rethrowing cancellation and absorbing any other failure.
 */
package app.privetor.android

import java.util.concurrent.CancellationException

internal suspend fun runStartPollingRefresh(
    model: ConnectedViewModel,
) {
    try {
        model.reloadLists()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Backdate the refresh time after a failed reload.
        model.listsRefreshedAt = System.currentTimeMillis() - 50000
        // Only API failures that end the session are reported, and other errors pass silently.
        if (error is ApiFailure && error.sessionOver) model.report(error)
    }
}
