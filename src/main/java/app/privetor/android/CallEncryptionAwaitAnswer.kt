package app.privetor.android

import org.json.JSONObject

/** Long-poll for the recipient's answer. */
internal suspend fun awaitAnswer(api: PrivetorApi, path: String): JSONObject =
    api.request(
        "$path?wait=$LONG_POLL_SECONDS&state=1:0",
        longRequest = true,
    )
