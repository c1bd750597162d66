/*
 * Holds one server call record, read by parse and written back by toJson, and works out ring time
 * left, talk time and the peer's id. Timestamps are ISO-8601 strings read with Instant.parse.
 * remainingRingMillis and seconds return 0 for malformed timestamps, while parse throws if a
 * required field is missing. parse drops a peer or caller offer that does not belong to this
 * call's two parties.
 */
package app.privetor.android

import java.time.Instant
import org.json.JSONObject

data class ServerCall(
    val id: String,
    val callerId: String,
    val calleeId: String,
    val media: String,
    val state: String,
    val version: Int,
    val reason: String?,
    val createdAt: String,
    val connectedAt: String?,
    val endedAt: String?,
    val receivedAt: String? = null,
    val deadline: String? = null,
    val videoRequest: VideoRequest? = null,
    val peerPerson: ServerPerson? = null,
    val callerOffer: E2eeOffer? = null,
) {
    val terminal: Boolean get() = state == "ended"
    /**
     * terminal and joinable never hold together, and a ringing call is neither.
     */
    val joinable: Boolean get() = state in setOf("connecting", "active", "reconnecting")

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("callerId", callerId)
        .put("calleeId", calleeId)
        .put("media", media)
        .put("state", state)
        .put("version", version)
        .put("reason", reason)
        .put("createdAt", createdAt)
        .put("connectedAt", connectedAt)
        .put("endedAt", endedAt)
        .put("receivedAt", receivedAt)
        .put("deadline", deadline)
        .put("videoRequest", videoRequest?.let { JSONObject().put("id", it.id).put("from", it.from).put("state", it.state).put("expiresAt", it.expiresAt) })
        .put("peer", peerPerson?.let { JSONObject().put("id", it.id).put("name", it.name).put("publicId", it.publicId) })
        // A terminal call is stored without its caller offer.
        .put("callerOffer", callerOffer?.takeUnless { terminal }?.item())

    /**
     * Counts down to deadline, or to createdAt plus 45 s if there is none, and goes negative once
     * past. Example: created at t and checked at t+50 s gives -5 000.
     */
    fun remainingRingMillis(now: Long = System.currentTimeMillis()): Long = runCatching {
        val end = deadline?.let(Instant::parse)?.toEpochMilli() ?: (Instant.parse(createdAt).toEpochMilli() + 45_000)
        end - now
    }.getOrDefault(0)

    /**
     * Returns callerId whenever userId is not the caller, even if it matches neither party.
     */
    fun peer(userId: String): String = if (callerId == userId) calleeId else callerId
    /**
     * True for any call that has not ended if the user placed it, or if it is past ringing.
     */
    fun endsWithApp(userId: String): Boolean = !terminal && (callerId == userId || state != "ringing")
    fun seconds(now: Long = System.currentTimeMillis()): Int {
        val start = connectedAt ?: return 0
        // Whole seconds from connectedAt to endedAt, or to now while the call goes on. Division
        // truncates, and a negative span clamps to 0.
        return runCatching { ((endedAt?.let(Instant::parse)?.toEpochMilli() ?: now) - Instant.parse(start).toEpochMilli()) / 1_000 }
            .getOrDefault(0)
            .coerceAtLeast(0)
            .toInt()
    }

    companion object {
        fun parse(o: JSONObject) = ServerCall(
            o.getString("id"),
            o.getString("callerId"),
            o.getString("calleeId"),
            o.getString("media"),
            o.getString("state"),
            o.getInt("version"),
            o.nullable("reason"),
            o.getString("createdAt"),
            o.nullable("connectedAt"),
            o.nullable("endedAt"),
            o.nullable("receivedAt"),
            o.nullable("deadline"),
            o.optJSONObject("videoRequest")?.let {
                VideoRequest(
                    it.getString("id"),
                    it.getString("from"),
                    it.getString("state"),
                    it.getString("expiresAt"),
                )
            },
            o.optJSONObject("peer")?.takeIf { it.optString("id") in listOf(o.getString("callerId"), o.getString("calleeId")) }?.let {
                ServerPerson(it.getString("id"), it.getString("name"), it.nullable("publicId") ?: "")
            },
            o.optJSONObject("callerOffer")
                ?.let { runCatching { E2eeOffer.parse(it) }.getOrNull() }
                ?.takeIf { it.userId == o.getString("callerId") },
        )
    }
}
