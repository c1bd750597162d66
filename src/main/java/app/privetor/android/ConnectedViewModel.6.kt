package app.privetor.android

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import java.io.IOException
import kotlinx.coroutines.Job
import org.json.JSONObject

class ConnectedViewModel(application: Application) : AndroidViewModel(application) {
    private val connection = application.getSharedPreferences("connection", Application.MODE_PRIVATE)
    internal lateinit var api: PrivetorApi
    internal lateinit var encryption: CallEncryption
    private lateinit var settings: DeviceSettings
    private lateinit var updates: AppUpdates
    private var emailChallengeId = ""
    private var replacedError: String? = null
    var accessNeeded by mutableStateOf<DeviceAccess?>(null)
        private set
    private var pendingPermissionAction: ((Boolean) -> Unit)? = null
    private var notificationWantsVideo = false
    private var poll: Job? = null
    private var receipt: Job? = null
    private var listRefresh: Job? = null

    private suspend fun resolveNotificationCall(request: NotificationCallRequest) {
        val serverCall = ServerCall.parse(api.request("/v1/calls/${request.id}") as JSONObject)
        // A notification meant for another account on this device is ignored.
        if (serverCall.calleeId != userId) return
        if (request.callbackUserId != null) {
            if (canCallbackNotification(serverCall, userId, request.callbackUserId, call)) {
                notificationCallback = NotificationCallback(
                    userId,
                    ServerPerson(serverCall.callerId, displayName(serverCall.callerId)),
                )
            } else if (call?.terminal == false) {
                showCall = true
                error = "Идёт другой звонок"
            }
            // Callback requests never go through applyCall, so the current call state is left as
            // it is.
            return
        }
        applyCall(serverCall)
        // applyCall can leave a different call current. Only the notified call may be shown or
        // answered.
        if (call?.id != request.id) return
        showCall = call?.terminal == false
        if (request.answer && canAnswerNotification(request.id, call, userId)) {
            notificationAnswerId = request.id
        }
    }

    fun consumeNotificationCallback(): NotificationCallback? {
        val callback = notificationCallback
        // This can be consumed once. A second call returns null.
        notificationCallback = null
        return callback
    }

    fun finishNotificationCallback(target: NotificationCallback) {
        // The callback runs only if the same account is still signed in, both here and in the api
        // session.
        if (signedIn && target.userId == userId && target.userId == api.userId) {
            startCall(target.person, false)
        }
    }

    fun consumeNotificationAnswer(id: String): Boolean {
        if (notificationAnswerId != id) return false
        notificationAnswerId = null
        // This is checked again because the call may have ended or been answered elsewhere after
        // the notification.
        if (!canAnswerNotification(id, call, userId)) return false
        notificationPermissionId = id
        // The media type is recorded now because the permission result arrives later through
        // finishNotificationAnswer.
        notificationWantsVideo = call?.media == "video"
        return true
    }

    fun finishNotificationAnswer(microphoneAllowed: Boolean, cameraAllowed: Boolean) {
        val id = notificationPermissionId ?: return
        // The pending id is cleared first, so a repeated permission result does nothing.
        notificationPermissionId = null
        if (!microphoneAllowed) {
            permissionDenied()
            return
        }
        // Without the camera the call is still answered, but audio only.
        if (notificationWantsVideo && !cameraAllowed) cameraDenied()
        acceptCall(notificationWantsVideo && cameraAllowed, id)
    }

    fun dismissAccess() {
        accessNeeded = null
    }

    fun permissionDenied() {
        accessNeeded = DeviceAccess.MICROPHONE
    }

    private fun cameraDenied() {
        // A microphone notice already shown is not replaced by the less important camera one.
        if (accessNeeded == null) accessNeeded = DeviceAccess.CAMERA
    }

    private fun report(exception: Exception, fallback: String = "Не удалось выполнить действие") {
        if (exception is ApiFailure && exception.sessionOver) {
            val app = getApplication<Application>()
            PrivetorPush.markMissedSeen(app, userId)
            val rememberedEmail = email
            clearDisplayCache(); stopMedia(); stopReturning(); encryption.clear()
            // An expired session wipes all per-user state. Nothing from the old account may remain
            // once the user id is cleared.
            securityCode = ""; peerKeyChanged = false; poll?.cancel(); api.clearSession(); signedIn = false; challenge = ""
            listRefresh?.cancel(); receipt?.cancel()
            userId = ""
            sessionRecovery = false
            showCall = false; call = null; contacts = emptyList(); history = emptyList(); blocks = emptyList()
            found = null; searchId(null); holdEnd(""); settings.pendingStart = ""; notificationRequest = null; notificationOpening = false
            notificationCallback = null; notificationAnswerId = null; notificationPermissionId = null; pendingPermissionAction = null
            connection.edit().remove("replacedBy").remove("replacedUser").apply()
            replacedError = if (exception.reason == "replaced") replacedText(exception.device) else null
            // The email is kept only when another device took over the session, so signing in
            // again needs no retyping.
            if (replacedError != null) email = rememberedEmail
            error = replacedError ?: "Сессия завершена"
            return
        }
        // Only transport errors from outside the API count as connectivity problems.
        if (exception !is ApiFailure && exception is IOException) {
            error = if (networkUsable) "Нет связи с сервером" else "Нет сети"
            return
        }
        if (exception is ApiFailure && exception.code == "client_update_required") {
            updateRequired = true; updates.check(); return
        }
        error = when ((exception as? ApiFailure)?.code) {
            "invalid_credentials" -> if (challenge == "enroll") "Неверная почта или код приглашения" else "Неверная почта или пароль"
            "rate_limited" -> "Слишком много попыток"
            "invalid_code" -> "Код неверный или устарел"
            "video_request_expired" -> "Предложение видео истекло"
            "auth_busy" -> "Сервис входа занят"
            "registration_invite_required" -> "Нужен код приглашения"
            "registration_invite_invalid" -> "Приглашение недействительно"
            "call_not_joinable" -> "Звонок уже завершён или принят"
            "busy" -> "Занято"
            "wrong_device" -> "Звонок принят на другом устройстве"
            "e2ee_required" -> "Нужна новая версия Privetor на обоих телефонах"
            "e2ee_update_required" -> "Нужна новая версия Privetor на обоих телефонах"
            "video_not_agreed" -> "Собеседник ещё не согласился на видео"
            "cannot_call_self" -> "Нельзя позвонить самому себе"
            "user_unavailable" -> "Пользователь не найден"
            "email_unavailable" -> "Эта почта уже зарегистрирована"
            "email_already_verified" -> "Почта уже подтверждена"
            "email_unavailable_service" -> "Отправка писем временно недоступна"
            "media_not_configured" -> "Звонки временно недоступны"
            else -> fallback
        }
    }

    fun requestEntry(value: String) = action { requestEntryBody(value, this) }
    fun changeEmail() {
        if (!busy) { challenge = ""; cancelEmailFlow(); error = null }
    }
    fun cancelEmailFlow() {
        if (!busy) { emailFlow = ""; emailChallengeId = ""; error = null }
    }
    fun openPasswordReset() {
        if (!busy) { emailFlow = "reset-entry"; error = null }
    }
    fun openEmailVerification() {
        if (!busy) { emailFlow = "verify-entry"; error = null }
    }
    internal fun acceptEmailChallenge(payload: JSONObject, purpose: String) {
        emailChallengeId = payload.getString("challengeId")
        emailFlow = purpose
        // The server gives the resend delay in seconds.
        emailRetryAt = SystemClock.elapsedRealtime() + payload.optLong("retryAfter", 60L) * 1000
    }
    fun startPasswordReset(value: String) = action { startPasswordResetBody(value, this) }
    fun resolveNotificationCall() = action {
        val request = notificationRequest
        if (request == null) {
            notificationOpening = false
            return@action
        }
        // The request is cleared before the network call so that the same notification is resolved
        // only once.
        notificationRequest = null
        try {
            resolveNotificationCall(request)
        } finally {
            // A new request may arrive while this one resolves. The opening flag stays set in that
            // case, so the newer request is still handled.
            if (notificationRequest == null) notificationOpening = false
        }
    }

}
