package app.privetor.android

/**
 * Retry policy for getting call media back after it is lost. Each failed return
 * pauses first (1s, 2s, 4s, then 5s), and the call expires one minute after the
 * disconnection, pauses included. A connection that held for STEADY_MS starts a
 * fresh budget.
 */
class MediaReturn {
    private var failures = 0
    private var since: Long? = null
    private var connectedAt: Long? = null

    fun connected(now: Long) {
        connectedAt = now
    }

    fun lost(now: Long) {
        // A connection that stayed up long enough forgets earlier failures.
        connectedAt?.let {
            // Clearing since makes the loss below start a new one-minute budget with zero
            // failures.
            if (now - it >= STEADY_MS) since = null
        }
        connectedAt = null
        if (since == null) {
            since = now
            failures = 0
        } else {
            failures += 1
        }
    }

    /**
     * Failures 1..4 pause 1s, 2s, 4s, 5s; 5 or more stay at 5s.
     */
    val pauseMillis: Long get() = if (failures == 0) 0 else PAUSES_MS[minOf(failures, PAUSES_MS.size) - 1]

    /**
     * Before any loss the whole minute remains; 70s after a loss gives 0, not a negative.
     */
    fun leftMillis(now: Long): Long = since?.let { (LIMIT_MS - (now - it)).coerceAtLeast(0) } ?: LIMIT_MS

    fun expired(now: Long) = leftMillis(now) <= 0

    companion object {
        const val LIMIT_MS = 60_000L
        const val STEADY_MS = 10_000L
        private val PAUSES_MS = longArrayOf(1_000, 2_000, 4_000, 5_000)
    }
}
