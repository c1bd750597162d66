package app.privetor.android

import java.io.IOException

/** Typed HTTP failure: the status, server error code, and optional machine-readable reason. */
class ApiFailure(val status: Int, val code: String, val reason: String? = null, val device: String? = null) :
    IOException(code) {
    /** The server ended the session for good, as opposed to any other auth failure. */
    val sessionOver: Boolean get() = status == 401 && (code == "invalid_session" || code == "refresh_reused")
}
