package app.privetor.android

import org.json.JSONObject

/** Looks up a caller's trimmed name in a cached contacts snapshot. */
fun cachedCallerName(snapshot: JSONObject?, callerId: String): String? {
    val items = snapshot?.optJSONObject("contacts")?.optJSONArray("items") ?: return null
    for (i in 0 until items.length()) {
        val contact = items.optJSONObject(i) ?: continue
        // The first matching id wins; a blank or whitespace-only name gives null.
        if (contact.optString("id") == callerId) return contact.optString("name").trim().ifEmpty { null }
    }
    return null
}
