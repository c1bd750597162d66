package app.privetor.android

/** The account and person a notification callback is for. */
data class NotificationCallback(val userId: String, val person: ServerPerson)
