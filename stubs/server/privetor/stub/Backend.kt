// Stand-in for the Privetor API server: the work behind each endpoint, on in-memory state under
// one lock. Accounts, sessions and email codes; people and invitations; calls with their key
// exchange; events; pushes kept per device token; media rooms.
package privetor.stub

import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONArray
import org.json.JSONObject

internal class Backend(private val outbox: File) {
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()

    val ringMillis = setting("ringSeconds", 45) * 1000
    val accessMillis = setting("accessSeconds", 600) * 1000
    val resendSeconds = setting("resendSeconds", 60)
    private val codesPerHour = setting("codesPerHour", 5).toInt()
    private val connectMillis = setting("connectSeconds", 45) * 1000
    private val reconnectMillis = setting("reconnectSeconds", 90) * 1000
    private val videoMillis = setting("videoRequestSeconds", 30) * 1000
    private val allowance = setting("invites", 5).toInt()
    private val lookupsPerMinute = setting("lookupsPerMinute", 30).toInt()
    private val mediaIdleMillis = setting("mediaIdleSeconds", 60) * 1000

    /** Marks cursors of this run, so a cursor from an earlier run is refused. */
    private val epoch = hex(3)

    private val accounts = LinkedHashMap<String, Account>()
    private val byEmail = HashMap<String, String>()
    private val sessions = HashMap<String, Session>()
    private val access = HashMap<String, Access>()
    private val refreshes = HashMap<String, String>()
    private val challenges = HashMap<String, Challenge>()
    private val sends = HashMap<String, MutableList<Long>>()
    private val lastCodes = HashMap<String, String>()
    private val invites = LinkedHashMap<String, Invite>()
    private val calls = LinkedHashMap<String, Call>()
    private val idempotency = HashMap<String, String>()
    private val events = HashMap<String, ArrayDeque<Event>>()
    private val sequences = HashMap<String, Long>()
    private val pushes = HashMap<String, MutableList<Map<String, String>>>()
    private val grants = HashMap<String, Grant>()
    private val rooms = HashMap<String, Room>()
    private val lookups = HashMap<String, ArrayDeque<Long>>()

    /** The invitation code printed at start, for the first account. */
    val firstInvite: String = inviteCode().also {
        val invite = Invite(UUID.randomUUID().toString(), it, null, null, setting("firstInviteUses", 1).toInt())
        invites[invite.id] = invite
    }

    fun <T> locked(block: () -> T): T {
        lock.lock()
        try {
            return block()
        } finally {
            lock.unlock()
        }
    }

    /** Wakes the long polls; called under the lock after every change. */
    private fun wake() = changed.signalAll()

    /** Holds a long poll (under the lock) until [ready] or [until] (System.nanoTime) passes. */
    private fun hold(until: Long, ready: () -> Boolean) {
        while (!ready()) {
            val left = until - System.nanoTime()
            if (left <= 0) return
            changed.awaitNanos(left)
        }
    }

    private fun waitUntil(seconds: String?): Long =
        System.nanoTime() + TimeUnit.SECONDS.toNanos((seconds?.toLongOrNull() ?: 0L).coerceIn(0, 30))

    fun lastCode(email: String): String? = locked { lastCodes[email.trim().lowercase()] }

    fun pushesFor(token: String): List<Map<String, String>> = locked { pushes[token].orEmpty().toList() }

    // ---- sessions ----

    fun authenticate(header: String?): Session {
        val token = header?.removePrefix("Bearer ")?.trim().orEmpty()
        val granted = access[token] ?: throw StubError(401, "invalid_token")
        val session = sessions[granted.sessionId] ?: throw StubError(401, "invalid_session")
        session.checkLive()
        if (granted.expiresAt <= now()) throw StubError(401, "token_expired")
        return session
    }

    private fun tokens(session: Session): JSONObject {
        val token = hex(24)
        access[token] = Access(session.id, now() + accessMillis)
        session.refresh = hex(32)
        refreshes[session.refresh] = session.id
        return JSONObject().put("accessToken", token).put("refreshToken", session.refresh)
            .put("userId", session.userId).put("sessionId", session.id).put("expiresIn", accessMillis / 1000)
    }

    /** Opens a session; any older live session of the account is replaced. */
    private fun open(account: Account, deviceId: String, device: String): JSONObject {
        for (old in sessions.values.filter { it.userId == account.id && it.ended == null }) {
            old.replacedBy = device
            finish(old, "replaced")
        }
        val session = Session(UUID.randomUUID().toString(), account.id, deviceId, device)
        sessions[session.id] = session
        return tokens(session)
    }

    /** Ends a session, its calls, and for a replaced one sends the session.replaced push. */
    private fun finish(session: Session, why: String) {
        session.ended = why
        val token = session.pushToken
        if (why == "replaced" && token != null) {
            push(token, mapOf("type" to "session.replaced", "recipientId" to session.userId,
                "sessionId" to session.id, "device" to session.replacedBy))
        }
        session.pushToken = null
        val reason = if (why == "replaced") "session_replaced" else "session_ended"
        val live = sessions.values.any { it.userId == session.userId && it.ended == null }
        for (call in calls.values.filter { !it.ended && it.party(session.userId) }) {
            val own = call.sessionOf(session.userId) == session.id
            // A ringing call to this account stays while another session can answer it.
            if (own || (!live && why != "replaced" && call.calleeId == session.userId)) end(call, reason)
        }
        wake()
    }

    fun refresh(body: JSONObject): JSONObject = locked {
        val token = body.optString("refreshToken")
        val session = refreshes[token]?.let { sessions[it] } ?: throw StubError(401, "invalid_session")
        session.checkLive()
        if (token != session.refresh) {
            // A spent refresh token: someone else holds this session's credentials.
            finish(session, "refresh_reused")
            throw StubError(401, "refresh_reused")
        }
        tokens(session)
    }

    fun logout(session: Session): JSONObject = locked {
        finish(session, "logout")
        JSONObject()
    }

    // ---- email codes ----

    private fun challenge(email: String, purpose: String, userId: String?) =
        Challenge(UUID.randomUUID().toString(), email, purpose, userId).also { challenges[it.id] = it }

    /** Sends a new code for [challenge] to the console and the outbox, unless asked too often. */
    private fun send(challenge: Challenge, resend: Boolean) {
        val at = now()
        if (resend && at - challenge.sentAt < resendSeconds * 1000) throw StubError(429, "rate_limited")
        val times = sends.getOrPut(challenge.email) { mutableListOf() }
        times.removeAll { at - it > 3_600_000 }
        if (times.size >= codesPerHour) throw StubError(429, "rate_limited")
        times += at
        challenge.code = (100000 + random.nextInt(900000)).toString()
        challenge.sentAt = at
        challenge.expiresAt = at + 600_000
        challenge.attempts = 0
        lastCodes[challenge.email] = challenge.code
        val line = "${iso(at)}\tto=${challenge.email}\tpurpose=${challenge.purpose}\tcode=${challenge.code}"
        println("[privetor-stub] email code: $line")
        synchronized(outbox) { outbox.absoluteFile.parentFile?.mkdirs(); outbox.appendText(line + "\n") }
    }

    private fun sentAnswer(challenge: Challenge) =
        JSONObject().put("challengeId", challenge.id).put("retryAfter", resendSeconds)

    private fun check(challenge: Challenge, code: String) {
        if (challenge.done || challenge.code.isEmpty() || now() > challenge.expiresAt || challenge.attempts >= 5) {
            throw StubError(400, "invalid_code")
        }
        if (code.trim() != challenge.code) {
            challenge.attempts++
            throw StubError(400, "invalid_code")
        }
        challenge.done = true
    }

    private fun email(body: JSONObject) = normalizeEmail(body.optString("email")) ?: throw StubError(400, "invalid_email")

    // ---- sign-in ----

    fun entry(body: JSONObject): JSONObject = locked {
        val email = email(body)
        JSONObject().put("mode", if (byEmail.containsKey(email)) "password" else "enroll")
    }

    /** The pending invitation a code or link names, or null. */
    private fun invite(raw: String): Invite? {
        val code = normalizeInvite(raw) ?: return null
        return invites.values.firstOrNull { it.code == code && it.state == "pending" }
    }

    private fun consume(invite: Invite) {
        if (--invite.uses <= 0) invite.state = "used"
    }

    private fun newAccount(email: String, name: String, password: String, verified: Boolean): Account {
        var publicId: String
        do publicId = (100_000_000 + random.nextInt(900_000_000)).toString()
        while (accounts.values.any { it.publicId == publicId })
        val account = Account(UUID.randomUUID().toString(), email, name, password, publicId, hex(16), verified)
        accounts[account.id] = account
        byEmail[email] = account.id
        return account
    }

    /** Password sign-in; for an unknown email with an invitation ("enroll") the account is made here. */
    fun login(body: JSONObject, device: String): JSONObject = locked {
        val email = email(body)
        val password = body.optString("password")
        val known = byEmail[email]?.let { accounts[it] }
        val account = when {
            known != null -> known.takeIf { passwordMatches(it.password, password) }
            password.isEmpty() -> null
            else -> invite(body.optString("invite"))?.let {
                consume(it)
                newAccount(email, email.substringBefore('@'), hashPassword(password), false)
            }
        } ?: throw StubError(401, "invalid_credentials")
        open(account, body.optString("deviceId"), device)
    }

    fun signupStart(body: JSONObject): JSONObject = locked {
        val email = email(body)
        val raw = body.optString("invite").ifBlank { body.optString("inviteCode") }
        if (raw.isBlank()) throw StubError(400, "registration_invite_required")
        val invite = invite(raw) ?: throw StubError(400, "registration_invite_invalid")
        if (byEmail.containsKey(email)) throw StubError(409, "email_unavailable")
        val challenge = challenge(email, "signup", null)
        challenge.name = body.optString("name").trim().take(60).ifEmpty { email.substringBefore('@') }
        challenge.password = hashPassword(body.optString("password"))
        challenge.invite = invite.code
        send(challenge, false)
        sentAnswer(challenge)
    }

    fun signupConfirm(body: JSONObject, device: String): JSONObject = locked {
        val challenge = challenges[body.optString("challengeId")]?.takeIf { it.purpose == "signup" }
            ?: throw StubError(400, "invalid_code")
        check(challenge, body.optString("code"))
        if (byEmail.containsKey(challenge.email)) throw StubError(409, "email_unavailable")
        val invite = invite(challenge.invite) ?: throw StubError(400, "registration_invite_invalid")
        consume(invite)
        val account = newAccount(challenge.email, challenge.name, challenge.password, true)
        open(account, body.optString("deviceId"), device)
    }

    fun resetStart(body: JSONObject): JSONObject = locked {
        val email = email(body)
        val account = byEmail[email]
        val challenge = challenge(email, "reset", account)
        // An unknown address gets a challenge too, but no code.
        if (account != null) send(challenge, false)
        sentAnswer(challenge)
    }

    fun resetConfirm(body: JSONObject): JSONObject = locked {
        val challenge = challenges[body.optString("challengeId")]?.takeIf { it.purpose == "reset" }
            ?: throw StubError(400, "invalid_code")
        check(challenge, body.optString("code"))
        val account = challenge.userId?.let { accounts[it] }?.takeIf { !it.deleted } ?: throw StubError(400, "invalid_code")
        account.password = hashPassword(body.optString("password"))
        JSONObject()
    }

    /** Resend for signup and reset (signed out) or verify ([session] given). */
    fun resend(body: JSONObject, session: Session?): JSONObject = locked {
        val challenge = challenges[body.optString("challengeId")]
            ?.takeIf { if (session == null) it.purpose != "verify" else it.purpose == "verify" && it.userId == session.userId }
            ?.takeIf { !it.done } ?: throw StubError(400, "invalid_code")
        if (challenge.purpose == "reset" && challenge.userId == null) {
            if (now() - challenge.sentAt < resendSeconds * 1000) throw StubError(429, "rate_limited")
            challenge.sentAt = now()
        } else send(challenge, true)
        sentAnswer(challenge)
    }

    // ---- me ----

    private fun account(session: Session) = accounts.getValue(session.userId)

    private fun me(account: Account) = JSONObject().put("id", account.id).put("name", account.name)
        .put("email", account.email).put("emailVerified", account.emailVerified).put("publicId", account.publicId)
        .put("shareToken", account.shareToken).put("onlyContacts", account.onlyContacts)

    fun me(session: Session): JSONObject = locked { me(account(session)) }

    fun saveMe(session: Session, body: JSONObject): JSONObject = locked {
        val account = account(session)
        if (body.has("name")) {
            account.name = body.optString("name").trim().take(60).ifEmpty { throw StubError(400, "invalid_request") }
        }
        if (body.has("onlyContacts")) account.onlyContacts = body.optBoolean("onlyContacts")
        me(account)
    }

    fun verifyStart(session: Session): JSONObject = locked {
        val account = account(session)
        if (account.emailVerified) throw StubError(409, "email_already_verified")
        val challenge = challenge(account.email, "verify", account.id)
        send(challenge, false)
        sentAnswer(challenge)
    }

    fun verifyConfirm(session: Session, body: JSONObject): JSONObject = locked {
        val account = account(session)
        if (account.emailVerified) throw StubError(409, "email_already_verified")
        val challenge = challenges[body.optString("challengeId")]
            ?.takeIf { it.purpose == "verify" && it.userId == account.id } ?: throw StubError(400, "invalid_code")
        check(challenge, body.optString("code"))
        account.emailVerified = true
        me(account)
    }

    fun delete(session: Session, body: JSONObject): JSONObject = locked {
        val account = account(session)
        if (!passwordMatches(account.password, body.optString("password"))) throw StubError(403, "invalid_credentials")
        account.deleted = true
        byEmail.remove(account.email)
        for (other in sessions.values.filter { it.userId == account.id && it.ended == null }) finish(other, "deleted")
        for (person in accounts.values) { person.contacts.remove(account.id); person.blocks.remove(account.id) }
        invites.values.filter { it.owner == account.id && it.state == "pending" }.forEach { it.state = "revoked" }
        JSONObject()
    }

    // ---- people ----

    private fun person(id: String, name: String? = null, favorite: Boolean = false): JSONObject {
        val account = accounts[id]
        return JSONObject().put("id", id).put("name", name?.ifEmpty { null } ?: account?.name.orEmpty())
            .put("publicId", account?.publicId.orEmpty()).put("favorite", favorite)
    }

    fun contacts(session: Session): JSONObject = locked {
        JSONObject().put("items", JSONArray(account(session).contacts.map { (id, c) -> person(id, c.nickname, c.favorite) }))
    }

    fun blocks(session: Session): JSONObject = locked {
        JSONObject().put("items", JSONArray(account(session).blocks.map { person(it) }))
    }

    private fun target(id: String) = accounts[id]?.takeIf { !it.deleted } ?: throw StubError(404, "user_unavailable")

    fun saveContact(session: Session, body: JSONObject): JSONObject = locked {
        val account = account(session)
        val id = body.optString("userId")
        if (!body.optBoolean("saved", true)) {
            account.contacts.remove(id)
        } else {
            target(id)
            val contact = account.contacts.getOrPut(id) { Contact() }
            if (body.has("nickname")) contact.nickname = body.optString("nickname").trim().take(60)
            if (body.has("favorite")) contact.favorite = body.optBoolean("favorite")
        }
        JSONObject().put("items", JSONArray(account.contacts.map { (key, c) -> person(key, c.nickname, c.favorite) }))
    }

    fun block(session: Session, body: JSONObject): JSONObject = locked {
        val account = account(session)
        val id = body.optString("userId")
        if (body.optBoolean("blocked", true)) { target(id); account.blocks += id } else account.blocks -= id
        JSONObject().put("items", JSONArray(account.blocks.map { person(it) }))
    }

    fun lookup(session: Session, body: JSONObject): JSONObject = locked {
        val at = now()
        val recent = lookups.getOrPut(session.userId) { ArrayDeque() }
        while (recent.isNotEmpty() && at - recent.first() > 60_000) recent.removeFirst()
        if (recent.size >= lookupsPerMinute) throw StubError(429, "rate_limited")
        recent.addLast(at)
        val byToken = body.optString("shareToken").isNotEmpty()
        val found = if (byToken) {
            accounts.values.firstOrNull { it.shareToken == body.optString("shareToken") }
        } else {
            val id = body.optString("publicId").filterNot(Char::isWhitespace)
            accounts.values.firstOrNull { it.publicId == id }
        }
        // A contact link is the person's own consent; a bare ID respects onlyContacts.
        if (found == null || found.deleted || session.userId in found.blocks ||
            (!byToken && found.onlyContacts && found.id != session.userId && session.userId !in found.contacts)) {
            throw StubError(404, "user_unavailable")
        }
        JSONObject().put("id", found.id).put("name", found.name).put("publicId", found.publicId)
    }

    // ---- invitations ----

    fun invitations(session: Session): JSONObject = locked {
        val own = invites.values.filter { it.owner == session.userId }
        val used = own.count { it.state == "used" }
        JSONObject().put("remaining", (allowance - used).coerceAtLeast(0)).put("used", used)
            .put("pending", JSONArray(own.filter { it.state == "pending" }.map { JSONObject().put("id", it.id).put("code", it.code) }))
    }

    fun createInvitation(session: Session, body: JSONObject): JSONObject = locked {
        val requestId = body.optString("requestId").ifEmpty { null }
        val own = invites.values.filter { it.owner == session.userId }
        val invite = own.firstOrNull { requestId != null && it.requestId == requestId } ?: run {
            if (own.count { it.state == "pending" } >= allowance - own.count { it.state == "used" }) {
                throw StubError(409, "invitations_exhausted")
            }
            var code: String
            do code = inviteCode() while (invites.values.any { it.code == code })
            Invite(UUID.randomUUID().toString(), code, session.userId, requestId, 1).also { invites[it.id] = it }
        }
        JSONObject().put("id", invite.id).put("code", invite.code).put("state", invite.state)
    }

    fun revokeInvitation(session: Session, id: String): JSONObject = locked {
        val invite = invites[id]?.takeIf { it.owner == session.userId } ?: throw StubError(404, "not_found")
        if (invite.state == "pending") invite.state = "revoked"
        JSONObject()
    }

    // ---- devices and pushes ----

    fun registerPush(session: Session, body: JSONObject): JSONObject = locked {
        val token = body.optString("token").ifBlank { throw StubError(400, "invalid_request") }
        sessions.values.filter { it.pushToken == token }.forEach { it.pushToken = null }
        session.pushToken = token
        JSONObject()
    }

    private fun push(token: String, data: Map<String, String>) {
        pushes.getOrPut(token) { mutableListOf() } += data
        println("[privetor-stub] push to $token: ${data["type"]} ${data["callId"] ?: data["sessionId"]}")
    }

    // ---- calls ----

    private fun callJson(call: Call, viewer: String): JSONObject {
        val peerId = call.peerOf(viewer)
        val peer = accounts[peerId]
        val json = JSONObject().put("id", call.id).put("callerId", call.callerId).put("calleeId", call.calleeId)
            .put("media", call.media).put("state", call.state).put("version", call.version)
            .put("reason", call.reason ?: JSONObject.NULL).put("createdAt", iso(call.createdAt))
            .put("connectedAt", isoOrNull(call.connectedAt)).put("endedAt", isoOrNull(call.endedAt))
            .put("receivedAt", isoOrNull(call.receivedAt)).put("deadline", iso(call.deadline))
            .put("peer", JSONObject().put("id", peerId)
                .put("name", if (peer == null || peer.deleted) "" else peer.name)
                .put("publicId", if (peer == null || peer.deleted) "" else peer.publicId))
            .put("callerOffer", call.items[call.callerId]?.takeIf { !call.ended }?.json() ?: JSONObject.NULL)
        call.videoAsk?.let {
            json.put("videoRequest", JSONObject().put("id", it.id).put("from", it.from).put("state", it.state)
                .put("expiresAt", iso(it.expiresAt)))
        }
        return json
    }

    /** Records a change: version up, an event for both parties, a push to the callee's device, wake-up. */
    private fun changed(call: Call) {
        call.version++
        for (user in listOf(call.callerId, call.calleeId)) {
            val seq = (sequences[user] ?: 0L) + 1
            sequences[user] = seq
            val log = events.getOrPut(user) { ArrayDeque() }
            log.addLast(Event(seq, callJson(call, user)))
            while (log.size > 500) log.removeFirst()
        }
        val text = callJson(call, call.calleeId).toString()
        for (session in sessions.values.filter { it.userId == call.calleeId && it.ended == null }) {
            session.pushToken?.let {
                push(it, mapOf("callId" to call.id, "recipientId" to call.calleeId, "call" to text, "type" to "call"))
            }
        }
        if (call.ended) closeRoom(call.id)
        wake()
    }

    private fun end(call: Call, reason: String) {
        if (call.ended) return
        call.state = "ended"
        call.reason = reason
        call.endedAt = now()
        call.items.clear()
        changed(call)
    }

    private fun found(session: Session, id: String): Call {
        val call = calls[id.lowercase()]?.takeIf { it.party(session.userId) } ?: throw StubError(404, "call_not_found")
        sweep(call)
        return call
    }

    private fun reachable(callerId: String, callee: Account) =
        !callee.deleted && callerId !in callee.blocks && (!callee.onlyContacts || callerId in callee.contacts)

    fun startCall(session: Session, key: String?, body: JSONObject): JSONObject = locked {
        val remembered = key?.let { idempotency["${session.userId}|$it"] }?.let { calls[it] }
        if (remembered != null) return@locked callJson(remembered, session.userId)
        val media = body.optString("media")
        val calleeId = body.optString("calleeId")
        if (media !in setOf("audio", "video")) throw StubError(400, "invalid_request")
        if (calleeId == session.userId) throw StubError(400, "cannot_call_self")
        val offer = body.optJSONObject("offer")
        val given = body.optString("id")
        if (body.has("offer") && !validOffer(offer)) throw StubError(400, "invalid_request")
        if (given.isNotEmpty() && runCatching { UUID.fromString(given) }.isFailure) throw StubError(400, "invalid_request")
        if (offer != null && given.isEmpty()) throw StubError(400, "invalid_request")
        val callee = accounts[calleeId]?.takeIf { reachable(session.userId, it) } ?: throw StubError(404, "user_unavailable")
        val id = given.lowercase().ifEmpty { UUID.randomUUID().toString() }
        if (calls.containsKey(id)) throw StubError(409, "call_exists")
        if (calls.values.any { !it.ended && it.party(callee.id) }) throw StubError(409, "busy")
        // A caller is in one call at a time: an older live call of theirs ends here.
        for (old in calls.values.filter { !it.ended && it.party(session.userId) }) {
            end(old, if (old.state == "ringing") (if (old.callerId == session.userId) "cancelled" else "declined") else "completed")
        }
        val at = now()
        val call = Call(id, session.userId, callee.id, media, session.id, at, at + ringMillis)
        if (offer != null) call.items[session.userId] = E2eeItem(session.userId, session.id, offerCopy(offer), null)
        calls[id] = call
        key?.let { idempotency["${session.userId}|$it"] = id }
        if (sessions.values.none { it.userId == callee.id && it.ended == null }) {
            call.state = "ended"
            call.reason = "unavailable"
            call.endedAt = at
            call.items.clear()
        }
        changed(call)
        callJson(call, session.userId)
    }

    fun history(session: Session): JSONObject = locked {
        val own = calls.values.filter { it.party(session.userId) }.sortedByDescending { it.createdAt }.take(50)
        own.forEach(::sweep)
        JSONObject().put("items", JSONArray(own.map { callJson(it, session.userId) }))
    }

    fun call(session: Session, id: String): JSONObject = locked { callJson(found(session, id), session.userId) }

    fun received(session: Session, id: String): JSONObject = locked {
        val call = found(session, id)
        if (call.calleeId != session.userId) throw StubError(403, "forbidden")
        if (call.state == "ringing" && call.receivedAt == null) {
            call.receivedAt = now()
            changed(call)
        }
        callJson(call, session.userId)
    }

    private fun grant(call: Call, session: Session, host: String): JSONObject {
        val token = hex(24)
        grants[token] = Grant(token, call.id, "${session.userId}:${session.id}", now() + 600_000)
        return JSONObject().put("url", "wss://$host").put("token", token).put("expiresIn", 600)
    }

    private fun accepted(call: Call, session: Session, host: String): JSONObject {
        val json = callJson(call, session.userId)
        if (call.items.isNotEmpty()) json.put("e2ee", call.exchange())
        if (call.joinable) json.put("mediaToken", grant(call, session, host))
        return json
    }

    fun accept(session: Session, id: String, body: JSONObject, host: String): JSONObject = locked {
        val call = found(session, id)
        if (call.calleeId != session.userId) throw StubError(403, "forbidden")
        when {
            call.ended -> throw StubError(409, "call_not_joinable")
            call.joinable -> {
                if (call.calleeSession != session.id) throw StubError(409, "wrong_device")
                return@locked accepted(call, session, host)
            }
        }
        val offer = body.optJSONObject("offer")
        val confirmation = body.opt("confirmation")?.takeIf { it != JSONObject.NULL }
        if (body.has("offer") && !validOffer(offer)) throw StubError(400, "invalid_request")
        if (confirmation != null && (offer == null || !validConfirmation(confirmation))) throw StubError(400, "invalid_request")
        if (offer != null && call.items[call.callerId] == null) throw StubError(409, "e2ee_peer_pending")
        call.state = "connecting"
        call.calleeSession = session.id
        call.connectingSince = now()
        if (body.optBoolean("audioOnly")) call.media = "audio"
        if (offer != null) {
            call.items[session.userId] = E2eeItem(session.userId, session.id, offerCopy(offer), confirmation as String?)
        }
        changed(call)
        accepted(call, session, host)
    }

    fun end(session: Session, id: String): JSONObject = locked {
        val call = found(session, id)
        if (!call.ended) {
            end(call, when {
                call.state != "ringing" -> "completed"
                call.callerId == session.userId -> "cancelled"
                else -> "declined"
            })
        }
        callJson(call, session.userId)
    }

    fun video(session: Session, id: String, body: JSONObject): JSONObject = locked {
        val call = found(session, id)
        if (!call.joinable) throw StubError(409, "call_not_joinable")
        val requestId = body.optString("requestId").ifEmpty { throw StubError(400, "invalid_request") }
        val ask = call.videoAsk
        when (val action = body.optString("action")) {
            "request" -> {
                val busy = ask != null && ask.state == "pending"
                if (call.media == "audio" && ask?.id != requestId && !busy) {
                    call.videoAsk = VideoAsk(requestId, session.userId, "pending", now() + videoMillis)
                    changed(call)
                }
            }
            "accept", "decline" -> {
                if (ask == null || ask.id != requestId) throw StubError(409, "video_request_expired")
                if (ask.from == session.userId) throw StubError(403, "forbidden")
                val result = if (action == "accept") "accepted" else "declined"
                if (ask.state != result) {
                    if (ask.state != "pending") throw StubError(409, "video_request_expired")
                    ask.state = result
                    if (action == "accept") call.media = "video"
                    changed(call)
                }
            }
            else -> throw StubError(400, "invalid_request")
        }
        callJson(call, session.userId)
    }

    fun videoEnable(session: Session, id: String): JSONObject = locked {
        val call = found(session, id)
        if (!call.joinable) throw StubError(409, "call_not_joinable")
        if (call.media != "video") throw StubError(409, "video_not_agreed")
        callJson(call, session.userId)
    }

    fun mediaToken(session: Session, id: String, host: String): JSONObject = locked {
        val call = found(session, id)
        if (!call.joinable) throw StubError(409, "call_not_joinable")
        if (call.sessionOf(session.userId) != session.id) throw StubError(409, "wrong_device")
        grant(call, session, host)
    }

    // ---- the key exchange ----

    private fun exchangeCall(session: Session, id: String): Call {
        val call = found(session, id)
        if (call.ended) throw StubError(409, "call_not_joinable")
        val owner = call.sessionOf(session.userId)
        if (owner != null && owner != session.id) throw StubError(409, "wrong_device")
        return call
    }

    fun exchange(session: Session, id: String, wait: String?, state: String?): JSONObject = locked {
        var call = exchangeCall(session, id)
        if (state != null) hold(waitUntil(wait)) { call.ended || call.exchange().getString("state") != state }
        call = exchangeCall(session, id)
        call.exchange()
    }

    fun postExchange(session: Session, id: String, body: JSONObject, host: String): JSONObject = locked {
        val call = exchangeCall(session, id)
        val offer = body.optJSONObject("offer")
        val confirmation = body.opt("confirmation")?.takeIf { it != JSONObject.NULL }
        if (body.has("offer") && !validOffer(offer)) throw StubError(400, "invalid_request")
        if (confirmation != null && !validConfirmation(confirmation)) throw StubError(400, "invalid_request")
        var moved = false
        if (offer != null) {
            val copy = offerCopy(offer)
            val own = call.items[session.userId]
            if (own == null || own.offer.toString() != copy.toString()) {
                if (own?.confirmation != null) throw StubError(409, "e2ee_offer_locked")
                call.items[session.userId] = E2eeItem(session.userId, session.id, copy, null)
                moved = true
            }
        }
        if (confirmation != null) {
            val own = call.items[session.userId]
            if (own == null || call.items[call.peerOf(session.userId)] == null) throw StubError(409, "e2ee_peer_pending")
            if (own.confirmation != confirmation) { own.confirmation = confirmation as String; moved = true }
        }
        if (moved) wake()
        val answer = call.exchange()
        if (body.optBoolean("media") && call.joinable) answer.put("mediaToken", grant(call, session, host))
        answer
    }

    // ---- sync and events ----

    private fun cursor(user: String) = "$epoch.${sequences[user] ?: 0L}"

    fun sync(session: Session): JSONObject = locked {
        calls.values.forEach(::sweep)
        val active = calls.values.lastOrNull { !it.ended && it.party(session.userId) }
        JSONObject().put("cursor", cursor(session.userId))
            .put("activeCall", active?.let { callJson(it, session.userId) } ?: JSONObject.NULL)
    }

    fun events(session: Session, after: String?, wait: String?): JSONObject = locked {
        val user = session.userId
        val seq = after?.takeIf { it.substringBefore('.') == epoch }?.substringAfter('.')?.toLongOrNull()
        if (seq == null || seq < 0 || seq > (sequences[user] ?: 0L)) throw StubError(400, "invalid_cursor")
        val log = events.getOrPut(user) { ArrayDeque() }
        if (log.isNotEmpty() && seq < log.first().seq - 1) throw StubError(410, "resync_required")
        hold(waitUntil(wait)) { (sequences[user] ?: 0L) > seq || session.ended != null }
        session.checkLive()
        val items = log.filter { it.seq > seq }
        val page = items.take(50)
        JSONObject().put("items", JSONArray(page.map { JSONObject().put("payload", it.payload) }))
            .put("cursor", "$epoch.${page.lastOrNull()?.seq ?: seq}").put("hasMore", items.size > page.size)
    }

    // ---- media rooms ----

    private fun grantOf(body: JSONObject) = grantOf(body.optString("token"))

    private fun grantOf(token: String?) = grants[token.orEmpty()] ?: throw StubError(401, "invalid_token")

    private fun room(callId: String) = rooms.getOrPut(callId) { Room(callId) }.also {
        if (calls[callId]?.ended != false) it.closed = true
    }

    private fun closeRoom(callId: String) {
        val room = rooms.getOrPut(callId) { Room(callId) }
        if (!room.closed) { room.closed = true; room.version++ }
    }

    /** connecting/reconnecting → active once both parties are in the room; active → reconnecting when one leaves. */
    private fun roomChanged(room: Room) {
        room.version++
        val call = calls[room.callId] ?: return
        val both = "${call.callerId}:${call.callerSession}" in room.participants &&
            "${call.calleeId}:${call.calleeSession}" in room.participants
        if (both && call.state in setOf("connecting", "reconnecting")) {
            call.state = "active"
            if (call.connectedAt == null) call.connectedAt = now()
            changed(call)
        } else if (!both && call.state == "active") {
            call.state = "reconnecting"
            call.reconnectingSince = now()
            changed(call)
        }
        wake()
    }

    fun join(body: JSONObject): JSONObject = locked {
        val grant = grantOf(body)
        val room = room(grant.callId)
        if (room.closed) throw StubError(410, "room_closed")
        if (grant.expiresAt <= now()) throw StubError(401, "invalid_token")
        room.participants[grant.identity] = Participant(grant.identity)
        roomChanged(room)
        JSONObject().put("room", room.callId).put("identity", grant.identity).put("version", room.version)
            .put("participants", room.others(grant.identity)).put("closed", false)
    }

    fun tracks(body: JSONObject): JSONObject = locked {
        val grant = grantOf(body)
        val room = room(grant.callId)
        if (room.closed) throw StubError(410, "room_closed")
        val given = body.optJSONArray("tracks") ?: JSONArray()
        val tracks = JSONArray((0 until given.length()).mapNotNull { given.optJSONObject(it) }.map {
            JSONObject().put("sid", it.optString("sid")).put("kind", it.optString("kind"))
                .put("source", it.optString("source")).put("muted", it.optBoolean("muted"))
                .put("keyHash", it.optString("keyHash"))
        })
        val joined = room.participants[grant.identity]
        val participant = joined ?: Participant(grant.identity).also { room.participants[it.identity] = it }
        participant.tracks = tracks
        participant.seenAt = now()
        if (joined == null) roomChanged(room) else { room.version++; wake() }
        JSONObject().put("version", room.version)
    }

    fun roomState(token: String?, after: String?, wait: String?): JSONObject = locked {
        val grant = grantOf(token)
        val room = room(grant.callId)
        val since = after?.toLongOrNull() ?: -1L
        room.participants[grant.identity]?.seenAt = now()
        hold(waitUntil(wait)) { room.version > since || room.closed }
        room.participants[grant.identity]?.seenAt = now()
        JSONObject().put("version", room.version).put("closed", room.closed)
            .put("participants", room.others(grant.identity))
    }

    fun leave(body: JSONObject): JSONObject = locked {
        val grant = grantOf(body)
        val room = room(grant.callId)
        if (room.participants.remove(grant.identity) != null) roomChanged(room)
        JSONObject()
    }

    // ---- time ----

    /** Applies the deadlines of one call: ring time, connect time, reconnect grace, video request expiry. */
    private fun sweep(call: Call) {
        if (call.ended) return
        val at = now()
        when {
            call.state == "ringing" && at >= call.deadline -> end(call, "no_answer")
            call.state == "connecting" && at - call.connectingSince >= connectMillis -> end(call, "connection_timeout")
            call.state == "reconnecting" && at - call.reconnectingSince >= reconnectMillis -> end(call, "completed")
        }
        val ask = call.videoAsk
        if (!call.ended && ask != null && ask.state == "pending" && at >= ask.expiresAt) {
            ask.state = "expired"
            changed(call)
        }
    }

    /** Runs every few hundred milliseconds: call deadlines and media participants gone quiet. */
    fun tick() = locked {
        calls.values.filter { !it.ended }.forEach(::sweep)
        val at = now()
        for (room in rooms.values.filter { !it.closed }) {
            val quiet = room.participants.values.filter { at - it.seenAt > mediaIdleMillis }
            if (quiet.isNotEmpty()) {
                quiet.forEach { room.participants.remove(it.identity) }
                roomChanged(room)
            }
        }
    }
}
