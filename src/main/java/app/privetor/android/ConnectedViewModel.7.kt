package app.privetor.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ConnectedViewModel(application: Application) : AndroidViewModel(application) {

    private val settings = DeviceSettings(application)
    private val localCache = LocalAccountCache(application)
    private var listsRefreshedAt = 0L

    private var needsSessionSync = false

    private var cachedMe = JSONObject()
    private var cachedContacts: JSONObject? = null
    private var cachedBlocks: JSONObject? = null
    private var cachedCalls: JSONObject? = null

    private var api: PrivetorApi

    fun verify(password: String, invite: String = "") = action {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("invite", invite)
            .put("deviceId", settings.deviceId)
        api.saveSession(api.request("/v1/auth/email/login", body, false))
        clearRegistrationCode()
        userId = api.userId
        sessionRecovery = true
        restoring = true
        // The finally clears restoring even when restore returns early at its session check or
        // throws, paths that skip its own reset.
        try {
            restore()
        } finally {
            restoring = false
        }
    }

    private var emailChallengeId: String = ""

    fun startEmailVerification() = action {
        acceptEmailChallenge(api.request("/v1/me/email/start", JSONObject()), "verify")
    }

    fun resendEmailCode() = action {
        // elapsedRealtime is monotonic, so changing the wall clock cannot bypass the retry wait.
        if (android.os.SystemClock.elapsedRealtime() < emailRetryAt) return@action
        val verification = emailFlow == "verify"
        val path = if (verification) "/v1/me/email/resend" else "/v1/auth/email/resend"
        val response = api.request(path, JSONObject().put("challengeId", emailChallengeId), verification)
        acceptEmailChallenge(response, emailFlow)
        // Outside verify and signup, the message stays conditional and does not say that a code
        // was sent.
        confirm(
            if (verification || emailFlow == "signup") {
                "Новый код отправлен"
            } else {
                "Если почта подтверждена, придёт новый код"
            },
        )
    }

    fun confirmEmailCode(code: String, password: String = "") = action {
        // Any other flow, including an empty one, makes this call do nothing.
        val purpose = emailFlow.takeIf { it in listOf("signup", "reset", "verify") } ?: return@action
        val body = JSONObject()
            .put("challengeId", emailChallengeId)
            .put("code", code)
            .apply {
                if (purpose == "signup") put("deviceId", settings.deviceId)
                if (purpose == "reset") put("password", password)
            }
        val path = if (purpose == "verify") {
            "/v1/me/email/confirm"
        } else {
            "/v1/auth/email/$purpose/confirm"
        }
        val response = api.request(path, body, purpose == "verify")
        // The challenge is cleared only after the request returns, so a rejected code keeps it for
        // another attempt.
        emailFlow = ""
        emailChallengeId = ""
        when (purpose) {
            "signup" -> {
                api.saveSession(response)
                clearRegistrationCode()
                userId = api.userId
                sessionRecovery = true
                restoring = true
                try {
                    restore()
                } finally {
                    restoring = false
                }
            }
            "reset" -> {
                challenge = "password"
                confirm("Пароль изменён")
            }
            "verify" -> {
                emailVerified = true
                // This keeps the persisted display cache in step with the new verified flag.
                cachedMe.put("emailVerified", true)
                persistDisplayCache()
                confirm("Почта подтверждена")
            }
        }
    }

    fun registerAccount(value: String, displayName: String, password: String, inviteCode: String) = action {
        val body = JSONObject()
            .put("email", value)
            .put("name", displayName)
            .put("password", password)
            .put("invite", inviteCode)
            .put("deviceId", settings.deviceId)
        acceptEmailChallenge(api.request("/v1/auth/email/signup/start", body, false), "signup")
    }

    private suspend fun restore() {
        val restoredUserId = userId
        // Callers must set userId first; both login paths assign it just before calling restore.
        val cached = withContext(Dispatchers.IO) { localCache.read(server, restoredUserId!!) }
        // A restore must not overwrite a newer login or logout
        // completed while this coroutine waited.
        if (restoredUserId != userId || !api.hasSession) return
        // Every field is parsed into locals before any state is assigned, so a cache missing a key
        // is skipped by runCatching without leaving old and new lists mixed.
        if (cached != null) runCatching {
            val me = cached.getJSONObject("me")
            val contactsJson = cached.getJSONObject("contacts")
            val blocksJson = cached.getJSONObject("blocks")
            val callsJson = cached.getJSONObject("calls")
            val restoredContacts = people(contactsJson)
            val restoredBlocks = people(blocksJson)
            val items = callsJson.getJSONArray("items")
            // One malformed call item discards the whole cached snapshot, not just that entry.
            val restoredHistory = (0 until items.length()).map { ServerCall.parse(items.getJSONObject(it)) }
            name = me.optString("name")
            readIdentity(me)
            onlyContacts = me.optBoolean("onlyContacts")
            contacts = restoredContacts; blocks = restoredBlocks
            history = restoredHistory; listsLoaded = true
            cachedMe = me; cachedContacts = contactsJson
            cachedBlocks = blocksJson; cachedCalls = callsJson
        }
        signedIn = true; restoring = false
        sessionRecovery = false; needsSessionSync = true
        listsRefreshedAt = 0L
        startPolling()
    }

}
