/*
 * Keeps one call's ring window open for a limited time, capped at 10 s until an update marks the
 * call received and at 30 s after that. Only one call id is tracked at a time, and a new id
 * replaces the old window.
 */
package app.privetor.android

internal class RingWindow {
    var callId: String? = null
        private set
    private var delivered = false
    private var until = 0L

    fun update(id: String, remainingMillis: Long, now: Long, received: Boolean = false) {
        if (callId == id && delivered && !received) return
        val targetUntil = now + remainingMillis.coerceIn(0, if (received) 30_000 else 10_000)
        // For the same call the window can only shrink, except on the first received update, which
        // resets it. Example: 45 000 ms left at now 2 000 gives until 32 000.
        until = if (callId == id && (delivered || !received)) minOf(until, targetUntil) else targetUntil
        delivered = received
        callId = id
    }

    fun active(now: Long): Boolean = callId != null && now < until

    /** What is left of the window at now, 0 once it is over. */
    fun remaining(now: Long): Long = if (active(now)) until - now else 0
}
