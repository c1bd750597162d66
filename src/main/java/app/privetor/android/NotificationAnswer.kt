package app.privetor.android

import java.security.MessageDigest
import java.util.UUID

import org.json.JSONObject

/** How long an open capability stays valid after it was created. */
const val OPEN_CAPABILITY_TTL = 48L * 60L * 60L * 1000L

/**
 * Callback guard: only the requested account may call back an incoming call to it that
 * ended unanswered.
 */
fun canCallbackNotification(
    call: ServerCall,
    userId: String,
    requestedUserId: String?,
    active: ServerCall?,
): Boolean = userId.isNotEmpty()
    && userId == requestedUserId
    && call.calleeId == userId
    && call.terminal
    && call.connectedAt == null
    && call.reason in setOf("cancelled", "no_answer")
    // No callback while another call is still active.
    && (active == null || active.terminal)

/** True when the given call is still ringing for this user. */
fun canAnswerNotification(id: String, call: ServerCall?, userId: String) = call?.let {
    // The id must match too, so a notification for another call cannot answer the ringing one.
    it.id == id && it.calleeId == userId && it.state == "ringing"
} == true

/** Opaque callback secrets compare in constant time. */
fun validAnswerCapability(expected: String?, received: String?): Boolean =
    !expected.isNullOrEmpty()
        && !received.isNullOrEmpty()
        && MessageDigest.isEqual(expected.toByteArray(), received.toByteArray())

/** Validates one callee's opaque open capability, including its expiry. */
fun validOpenCapability(
    id: String,
    stored: String?,
    received: String?,
    now: Long,
): Boolean {
    // A malformed call id is rejected before the stored state is read.
    runCatching { UUID.fromString(id) }.getOrNull() ?: return false
    val state = stored ?: return false
    val capability = runCatching { JSONObject(state) }.getOrNull() ?: return false
    // A missing or non-numeric "created" reads as 0, which puts the age far beyond the window.
    val created = capability.optLong("created")
    // A future created time gives a negative age and fails; an age of exactly 48 h still passes.
    return now - created in 0..OPEN_CAPABILITY_TTL
        && validAnswerCapability(capability.optString("token"), received)
}
