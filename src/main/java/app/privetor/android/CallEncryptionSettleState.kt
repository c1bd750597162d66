package app.privetor.android

import org.json.JSONObject

/** Long-poll the settle path until it leaves the given state. */
internal suspend fun awaitSettleState(api: PrivetorApi, path: String, state: String): JSONObject =
    api.request("$path?wait=$LONG_POLL_SECONDS&state=$state", longRequest = true)
