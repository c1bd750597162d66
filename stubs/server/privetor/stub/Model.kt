// Stand-in for the Privetor API server: the records the stub keeps in memory (accounts, sessions,
// email challenges, invitations, calls, the key exchange, media rooms) and small helpers.
package privetor.stub

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** A failure answered as {"error": {"code", "reason", "device"}} with [status]. */
class StubError(val status: Int, val code: String, val reason: String? = null, val device: String? = null) :
    Exception(code)

internal class Account(
    val id: String,
    var email: String,
    var name: String,
    var password: String,
    val publicId: String,
    val shareToken: String,
    var emailVerified: Boolean,
) {
    var onlyContacts = false
    var deleted = false
    /** userId → the saved contact. */
    val contacts = LinkedHashMap<String, Contact>()
    val blocks = LinkedHashSet<String>()
}

internal class Contact(var nickname: String = "", var favorite: Boolean = false)

internal class Session(val id: String, val userId: String, val deviceId: String, val device: String) {
    /** The current refresh token; the ones it replaced count as spent. */
    var refresh = ""
    /** null while live; "replaced", "logout", "deleted" or "refresh_reused" once over. */
    var ended: String? = null
    var replacedBy = ""
    var pushToken: String? = null

    fun checkLive() {
        when (ended) {
            null -> return
            "replaced" -> throw StubError(401, "invalid_session", "replaced", replacedBy)
            else -> throw StubError(401, "invalid_session")
        }
    }
}

internal class Access(val sessionId: String, val expiresAt: Long)

internal class Challenge(val id: String, val email: String, val purpose: String, val userId: String?) {
    var code = ""
    var sentAt = 0L
    var expiresAt = 0L
    var attempts = 0
    var done = false
    /** Signup only: the data the account is created from on confirm. */
    var name = ""
    var password = ""
    var invite = ""
}

internal class Invite(val id: String, val code: String, val owner: String?, val requestId: String?, var uses: Int) {
    /** pending, used or revoked. */
    var state = "pending"
}

internal class E2eeItem(val userId: String, val sessionId: String, var offer: JSONObject, var confirmation: String?) {
    fun json(): JSONObject = JSONObject().put("userId", userId).put("sessionId", sessionId)
        .put("offer", JSONObject(offer.toString())).put("confirmation", confirmation ?: JSONObject.NULL)
}

internal class VideoAsk(val id: String, val from: String, var state: String, val expiresAt: Long)

internal class Call(
    val id: String,
    val callerId: String,
    val calleeId: String,
    var media: String,
    val callerSession: String,
    val createdAt: Long,
    val deadline: Long,
) {
    var state = "ringing"
    var version = 0
    var reason: String? = null
    var connectedAt: Long? = null
    var endedAt: Long? = null
    var receivedAt: Long? = null
    var videoAsk: VideoAsk? = null
    var calleeSession: String? = null
    var connectingSince = 0L
    var reconnectingSince = 0L
    /** userId → that party's item of the key exchange; caller first. */
    val items = LinkedHashMap<String, E2eeItem>()

    val ended: Boolean get() = state == "ended"
    val joinable: Boolean get() = state in setOf("connecting", "active", "reconnecting")
    fun party(userId: String) = userId == callerId || userId == calleeId
    fun peerOf(userId: String) = if (userId == callerId) calleeId else callerId
    fun sessionOf(userId: String) = if (userId == callerId) callerSession else calleeSession

    /** The exchange E: protocol 1, the state "items:confirmations" and the items. */
    fun exchange(): JSONObject = JSONObject().put("protocol", 1)
        .put("state", "${items.size}:${items.values.count { it.confirmation != null }}")
        .put("items", JSONArray(items.values.map { it.json() }))
}

internal class Grant(val token: String, val callId: String, val identity: String, val expiresAt: Long)

internal class Participant(val identity: String) {
    var tracks = JSONArray()
    var seenAt = System.currentTimeMillis()
}

internal class Room(val callId: String) {
    val participants = LinkedHashMap<String, Participant>()
    var version = 0L
    var closed = false

    fun others(identity: String) =
        JSONArray(participants.values.filter { it.identity != identity }.map {
            JSONObject().put("identity", it.identity).put("tracks", it.tracks)
        })
}

internal class Event(val seq: Long, val payload: JSONObject)

internal val random = SecureRandom()

internal fun hex(bytes: Int): String {
    val b = ByteArray(bytes)
    random.nextBytes(b)
    return b.joinToString("") { "%02x".format(it.toInt() and 255) }
}

internal fun iso(millis: Long): String = Instant.ofEpochMilli(millis).toString()

internal fun isoOrNull(millis: Long?): Any = millis?.let(::iso) ?: JSONObject.NULL

internal fun now() = System.currentTimeMillis()

/** A salted SHA-256 of the password, "salt:hash". */
internal fun hashPassword(password: String, salt: String = hex(16)): String {
    val digest = MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray())
    return salt + ":" + digest.joinToString("") { "%02x".format(it.toInt() and 255) }
}

internal fun passwordMatches(stored: String, password: String) =
    stored.isNotEmpty() && hashPassword(password, stored.substringBefore(':')) == stored

internal fun normalizeEmail(value: String): String? {
    val normalized = value.trim().lowercase()
    return normalized.takeIf { it.length <= 254 && Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+").matches(it) }
}

/** An invitation code from a bare code or an invite link: six of A-H J-N P-Z 2-9, upper-cased. */
internal fun normalizeInvite(value: String): String? {
    val code = value.trim().substringAfterLast('/').uppercase()
    return code.takeIf { it.matches(Regex("[A-HJ-NP-Z2-9]{6}")) }
}

private const val INVITE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

internal fun inviteCode(): String = (1..6).map { INVITE_ALPHABET[random.nextInt(INVITE_ALPHABET.length)] }.joinToString("")

/** Canonical standard Base64 of at most [limit] characters. */
private fun base64(value: Any?, limit: Int): Boolean {
    if (value !is String || value.isEmpty() || value.length > limit) return false
    return runCatching { Base64.getEncoder().encodeToString(Base64.getDecoder().decode(value)) == value }.getOrDefault(false)
}

/** An offer O: identityKey, ephemeralKey and signature as canonical Base64. */
internal fun validOffer(offer: JSONObject?): Boolean = offer != null &&
    base64(offer.opt("identityKey"), 256) && base64(offer.opt("ephemeralKey"), 256) && base64(offer.opt("signature"), 256)

internal fun validConfirmation(value: Any?) = base64(value, 256)

/** The three offer strings kept verbatim, nothing else. */
internal fun offerCopy(offer: JSONObject): JSONObject = JSONObject().put("identityKey", offer.getString("identityKey"))
    .put("ephemeralKey", offer.getString("ephemeralKey")).put("signature", offer.getString("signature"))

/** A system property privetor.stub.NAME as a number, else [default]. */
internal fun setting(name: String, default: Long): Long =
    System.getProperty("privetor.stub.$name")?.toLongOrNull() ?: default
