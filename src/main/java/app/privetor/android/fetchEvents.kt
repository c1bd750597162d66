/*
 * Long-polls for events after the stored cursor, passing LONG_POLL_SECONDS as the wait.
 */
package app.privetor.android

import org.json.JSONObject

suspend fun fetchEvents(model: ConnectedViewModel): JSONObject? {
    return model.api.request("/v1/events?after=${model.cursor}&wait=$LONG_POLL_SECONDS", longRequest = true)
}
