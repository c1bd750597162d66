package app.privetor.android

/**
 * The call's ids that an E2EE offer is signed over and whose transcript both sides hash. Both
 * sides build them from the same call (see [e2eeIds]); equal ids mean the same call.
 */
data class E2eeCallIds(
    val id: String,
    val callerId: String,
    val calleeId: String,
    /** The callee's answering session, where it is known. */
    val calleeSessionId: String? = null,
) {
    /** The other party of the call for [userId]. */
    fun peer(userId: String): String = if (callerId == userId) calleeId else callerId
}
