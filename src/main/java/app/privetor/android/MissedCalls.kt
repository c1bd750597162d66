package app.privetor.android

import java.time.Instant

private val unansweredInviteReasons = setOf("cancelled", "no_answer")

/** Tolerated clock skew for end times slightly in the future. */
private const val CLOCK_SKEW_TOLERANCE_MS = 60_000L

/** Only calls that ended within the last day count as missed. */
private const val MISSED_DISPLAY_WINDOW_MS = 24L * 60L * 60L * 1000L

/** True when an incoming call to this user ended unanswered within the display window. */
fun isMissedIncoming(call: ServerCall, userId: String, now: Long = System.currentTimeMillis()): Boolean {
    return call.calleeId == userId
        && call.terminal
        && call.connectedAt == null
        && call.reason in unansweredInviteReasons
        && runCatching {
            // An end time that fails to parse counts as not missed rather than throwing. Ends up
            // to 60 s ahead of now still count; one ended exactly 24 h ago does not.
            Instant.parse(call.endedAt).toEpochMilli().let { endedAt ->
                endedAt <= now + CLOCK_SKEW_TOLERANCE_MS && now - endedAt < MISSED_DISPLAY_WINDOW_MS
            }
        }.getOrDefault(false)
}
