package app.privetor.android

import org.json.JSONObject

/** Post the settle body; on handover it is marked with `media`. */
internal suspend fun settleBody(
    api: PrivetorApi,
    path: String,
    handover: Boolean,
    body: JSONObject,
): JSONObject =
    api.request(path, if (handover) body.put("media", true) else body)
