package app.privetor.android

/**
 * Whether a media failure belongs to the current call: the call is not being
 * ended, has the same id and is still joinable.
 */
internal fun encryptionFailureIsCurrent(id: String, call: ServerCall?, ending: Boolean): Boolean =
    !ending && call != null && call.id == id && call.joinable

/**
 * Whether a failure of the current call should be reported. It is not reported
 * when the server already shows this call as terminal.
 */
internal fun shouldReportEncryptionFailure(
    id: String,
    call: ServerCall?,
    ending: Boolean,
    server: ServerCall?,
): Boolean =
    encryptionFailureIsCurrent(id, call, ending) && (server?.id != id || server?.terminal != true)
