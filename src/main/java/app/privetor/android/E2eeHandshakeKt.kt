@file:JvmName("E2eeHandshakeKt")

package app.privetor.android

/**
 * Both sides must build these ids from the same call, or signatures and transcripts differ.
 */
val ServerCall.e2eeIds get() = E2eeCallIds(id, callerId, calleeId)
