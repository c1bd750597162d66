/*
 * Recognizes invitation codes, contact links, public ids and email addresses, and normalizes each
 * to a fixed form. Links must use the links host and port over https or the privetor scheme, with
 * no user info, query or fragment, and anything else yields null.
 */
package app.privetor.android

import java.net.URI

/**
 * Six characters from A to H, J to N, P to Z and 2 to 9 in any case, returned in upper case:
 * ab3def gives AB3DEF.
 */
private fun normalizedInvitationCode(value: String): String? =
    if (value.matches(Regex("[A-HJ-NP-Z2-9]{6}", RegexOption.IGNORE_CASE))) value.uppercase() else null

fun registrationInvite(value: String, links: String): String? {
    return try {
        val raw = value.trim()
        normalizedInvitationCode(raw)?.let { return it }
        val url = URI(raw)
        val base = URI(links)
        if (url.userInfo != null || url.query != null || url.fragment != null) return null
        val webLink = url.scheme == "https" && url.host == base.host && url.port == base.port
        val prefix = when {
            webLink -> "/i/"
            url.scheme == "privetor" && url.host == "invite" && url.port == -1 -> "/"
            else -> return null
        }
        val path = url.path.removePrefix(prefix)
        // Rejects a path without the prefix, such as /x/AB3DEF, because removePrefix leaves it
        // unchanged.
        if (url.path != prefix + path) return null
        normalizedInvitationCode(path)
    } catch (_: Throwable) {
        null
    }
}

/**
 * Example: 123 456 789 compacts to 123456789; a leading zero or a count other than nine digits
 * fails.
 */
fun normalizedPublicId(value: String): String? {
    val compacted = value.filterNot(Char::isWhitespace)
    return compacted.takeIf { it.matches(Regex("[1-9][0-9]{8}")) }
}

fun formattedPublicId(value: String): String =
    normalizedPublicId(value)?.chunked(3)?.joinToString(" ") ?: value

fun normalizedEmail(value: String): String? {
    val normalized = value.trim().lowercase()
    return normalized.takeIf { it.length <= 254 && Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+").matches(it) }
}

fun contactToken(value: String, links: String): String? {
    return try {
        val url = URI(value.trim())
        val base = URI(links)
        if (url.userInfo != null || url.query != null || url.fragment != null) return null
        val token = if (url.scheme == "https" && url.host == base.host && url.port == base.port) {
            url.path.removePrefix("/c/")
        } else if (url.scheme == "privetor" && url.host == "contact" && url.port == -1) {
            url.path.removePrefix("/")
        } else return null
        // A token is 32 lowercase hex characters, and an https link's path must be exactly /c/
        // followed by the token.
        if (!token.matches(Regex("[a-f0-9]{32}")) || (url.scheme != "privetor" && url.path != "/c/$token")) null else token
    } catch (_: Throwable) {
        null
    }
}
