package app.privetor.android

/** A call action requested from a notification. */
data class NotificationCallRequest(
    val id: String,
    val answer: Boolean,
    val callbackUserId: String? = null,
)
