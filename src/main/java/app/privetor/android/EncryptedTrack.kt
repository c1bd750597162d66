package app.privetor.android

/** A publication with its owner, encryption and subscription state. */
internal data class EncryptedTrack(
    val id: String,
    val identity: String,
    val encrypted: Boolean,
    val subscribed: Boolean,
)
