/*
 * Describes a video request and whether it is still awaiting an answer.
 */
package app.privetor.android

import java.time.Instant

data class VideoRequest(
    val id: String,
    val from: String,
    val state: String,
    val expiresAt: String,
) {
    /**
     * An unparseable expiresAt counts as expired.
     */
    fun pending(now: Long = System.currentTimeMillis()): Boolean =
        state == "pending" && runCatching { Instant.parse(expiresAt).toEpochMilli() > now }.getOrDefault(false)
}
