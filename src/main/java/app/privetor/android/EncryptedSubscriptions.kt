package app.privetor.android

/**
 * Decides which of the peer's encrypted publications to request a subscription
 * for on this pass. A track that is already subscribed is dropped from the
 * pending set, and a repeated request for the same track is throttled.
 */
internal class EncryptedSubscriptions {
    private val requestedAt = mutableMapOf<String, Long>()

    fun clear() = requestedAt.clear()

    /**
     * Returns the ids of [tracks] to request now. [tracks] must all be the
     * peer's encrypted publications; anything else fails with "unexpected_media".
     */
    fun requests(tracks: List<EncryptedTrack>, peer: String, now: Long): List<String> {
        require(tracks.all { it.identity == peer && it.encrypted }) { "unexpected_media" }
        // Ids missing from this pass are forgotten, so a track that comes back is requested at
        // once.
        requestedAt.keys.retainAll(tracks.map { it.id }.toSet())
        return tracks.filterNot {
            if (it.subscribed) {
                requestedAt.remove(it.id)
                true
            } else {
                // Repeats are throttled to one per 4000 ms: a request sent at 1000 is skipped
                // until now reaches 5000.
                requestedAt[it.id]?.let { sent -> now - sent < 4000L } == true
            }
        }.map { track ->
            requestedAt[track.id] = now
            track.id
        }
    }
}
