package app.privetor.android

import java.net.URI

/**
 * Whether a media gateway URL may be trusted: a `wss://` URL on the default
 * port, without user info, query, fragment or path, whose host sits under the
 * same parent domain as the API host, and that parent domain itself contains
 * a dot.
 */
fun trustedMediaGateway(url: String, apiBase: String): Boolean {
    val gateway = runCatching { URI(url) }.getOrNull() ?: return false
    val api = runCatching { URI(apiBase).host }.getOrNull() ?: return false
    val host = api.lowercase()
    val target = gateway.host?.lowercase() ?: return false
    // With API host api.example.com this is example.com, so media.example.com passes; API host
    // example.com gives com, which has no dot, so every gateway fails.
    val parentDomain = host.substringAfter('.', "")
    val secureScheme = gateway.scheme.equals("wss", ignoreCase = true)
    // Port -1 means none was given.
    return secureScheme && gateway.rawUserInfo == null && gateway.rawQuery == null && gateway.rawFragment == null && gateway.port in setOf(-1, 443) && (gateway.rawPath.isNullOrEmpty() || gateway.rawPath == "/") && parentDomain.contains('.') && target.substringAfter('.', "") == parentDomain
}
