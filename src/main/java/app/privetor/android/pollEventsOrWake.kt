package app.privetor.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.selects.select
import org.json.JSONObject

// Waits for the long-poll result; a wake signal cancels the pending request and yields null.
suspend fun CoroutineScope.pollEventsOrWake(model: ConnectedViewModel): JSONObject? {
    val events = async { fetchEvents(model) }
    return select {
        events.onAwait { passEvents(it) }
        // If both are ready, select prefers the earlier clause, so finished events aren't
        // discarded.
        model.pollWake.onReceive { cancelEvents(events) }
    }
}
