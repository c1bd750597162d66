package app.privetor.android

import org.json.JSONObject

/** Writes an account snapshot to the local cache, ignoring any failure. */
internal fun persistDisplayCache(
    model: ConnectedViewModel,
    revision: Long,
    origin: String,
    owner: String?,
    me: JSONObject,
    people: JSONObject?,
    blocked: JSONObject?,
    calls: JSONObject?
) {
    val cache = model.localCache
    // A null owner, people, blocked or calls throws before write runs, so nothing is written.
    runCatching { cache.write(revision, origin, owner!!, me, people!!, blocked!!, calls!!) }
}
