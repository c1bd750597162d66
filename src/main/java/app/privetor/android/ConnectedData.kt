package app.privetor.android

import org.json.JSONObject

/**
 * An explicit JSON null, a missing key and an empty string all give null.
 */
fun JSONObject.nullable(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf(String::isNotEmpty)

/**
 * Equal versions of the same call are rejected; only a strictly newer version replaces it.
 */
fun shouldApplyCall(current: ServerCall?, incoming: ServerCall): Boolean =
    current == null || current.id != incoming.id || incoming.version > current.version

/**
 * An empty pendingEnd never matches, even against a null call.
 */
fun callEnding(pendingEnd: String, call: ServerCall?): Boolean = pendingEnd.isNotEmpty() && pendingEnd == call?.id
