/*
 * Returns the received events unchanged, including null, as the select branch result.
 */
package app.privetor.android

import org.json.JSONObject

suspend fun passEvents(events: JSONObject?): JSONObject? {
    return events
}
