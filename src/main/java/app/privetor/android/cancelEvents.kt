/*
 * Cancels the pending events request and returns null, so a wake yields no events.
 */
package app.privetor.android

import kotlinx.coroutines.Deferred
import org.json.JSONObject

suspend fun cancelEvents(events: Deferred<JSONObject?>): JSONObject? {
    events.cancel()
    return null
}
