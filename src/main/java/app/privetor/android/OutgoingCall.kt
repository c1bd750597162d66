/*
 * Describes an outgoing call: who is called and whether with video.
 */
package app.privetor.android

/**
 * A new call starts uncancelled unless cancelled is passed as true.
 */
data class OutgoingCall(val person: ServerPerson, val video: Boolean, val cancelled: Boolean = false)
