package app.privetor.android

import org.json.JSONObject

/** Account-bound, non-secret account metadata kept in the encrypted session store. */
class LocalAccountCache(private val store: SessionStore) {
    // clear() advances this, so a write started under an older generation is dropped.
    private var revision = 0L

    @Synchronized
    fun generation(): Long = revision

    @Synchronized
    fun read(server: String, userId: String): JSONObject? = runCatching {
        val root = store.read()
        // The entry is returned only for a non-empty user on the same server, never another
        // account's data.
        if (
            userId.isNotEmpty() &&
            root.optString("userId") == userId &&
            root.optString("server") == server
        ) root else null
    }.getOrNull()

    /** Cached email of the account, or empty when none is stored. */
    fun email(server: String, userId: String): String =
        read(server, userId)?.optJSONObject("me")?.optString("email").orEmpty()

    @Synchronized
    fun write(
        generation: Long,
        server: String,
        userId: String,
        me: JSONObject,
        contacts: JSONObject,
        blocks: JSONObject,
        calls: JSONObject,
    ) {
        // A write begun before the last clear() is dropped, so cleared data is not restored.
        if (generation != revision) return
        require(userId.isNotEmpty())
        store.write(
            JSONObject()
                .put("userId", userId)
                .put("server", server)
                .put("me", me)
                .put("contacts", contacts)
                .put("blocks", blocks)
                .put("calls", calls),
        )
    }

    @Synchronized
    fun clear() {
        // Bumping the revision turns in-flight writes from the old generation into no-ops.
        revision += 1
        store.clear()
    }
}
