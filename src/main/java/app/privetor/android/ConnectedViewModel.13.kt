package app.privetor.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.UUID
import org.json.JSONObject

class ConnectedViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the call id only while the accept request is in flight. It is cleared on both success
     * and failure.
     */
    private var answeringId: String? = null
    var wantCamera = false
    val encryption: CallEncryption
    private val settings: DeviceSettings
    lateinit var api: PrivetorApi

    fun startCall(person: ServerPerson, video: Boolean) = action("Не удалось позвонить") {
            // Пока на экране «не дозвонились», новый звонок не начинаем.
            if (unreached != null) {
                return@action
            }
            stopHangupBeeps()

            // Без сети и без живого звонка сразу показываем «Нет сети».
            if (!networkUsable && (call?.terminal ?: true)) {
                holdUnreached(person, "Нет сети", CallTone.unreachable, video)
                return@action
            }
            // Второй звонок поверх живого не начинаем.
            if (call != null && !call!!.terminal) { error = "Идёт другой звонок"; return@action }

            outgoing = OutgoingCall(person, video)
            setShowCall(true)
            feel(Haptic.TAP)

            try {
                placeCall(person, video)
            } finally {
                // Набор закончен при любом исходе; экран звонка закрываем,
                // если живого звонка нет и «не дозвонились» не показывается.
                outgoing = null
                if ((call?.terminal ?: true) && unreached == null) setShowCall(false)
            }
        }

    fun cancelStart() {
        // Does nothing when no dial is in progress. Cancelling only sets a flag, which placeCall
        // checks after the server replies.
        val o = outgoing ?: return
        outgoing = o.copy(cancelled = true)
        setShowCall(false)
    }

    private suspend fun placeCall(person: ServerPerson, video: Boolean) {
        // Сначала досылаем незавершённое «Завершить» прошлого звонка.
        if (pendingEnd.isNotEmpty()) {
            try {
                flushEnd()
            } catch (e: IOException) {
                // ApiFailure is an IOException too. Server replies are rethrown, and only
                // transport errors become "no connection".
                if (e is ApiFailure) throw e
                error = "Нет связи с сервером"
                return
            }
        }
        // If the previous "end" is still queued after flushing, a new call is not started.
        if (pendingEnd.isNotEmpty()) { error = "Идёт другой звонок"; return }
        if (call != null && !call!!.terminal) { error = "Идёт другой звонок"; return }

        // Сохранённая заявка продолжается, только если она к тому же абоненту
        // и с тем же типом связи; иначе сверяемся с сервером.
        val resumed = settings.pendingStart.takeIf { it.isNotEmpty() }
        val req = resumed?.let { JSONObject(it) }
        if (req != null) {
            val resumedMedia = if (video) "video" else "audio"
            if (req.getString("calleeId") != person.id || req.getString("media") != resumedMedia) {
                sync()
                error = "Не удалось позвонить"
                return
            }
        }

        val key = req?.getString("key") ?: UUID.randomUUID().toString()
        // A resumed request reuses its saved id, which may be absent. A fresh request gets a new
        // UUID.
        val id = if (req != null) req.optString("id").takeIf { it.isNotEmpty() } else UUID.randomUUID().toString()
        // The lowercased id is both saved and sent, so a retry repeats it exactly.
        val key0 = id?.lowercase()

        val body = JSONObject()
            .put("calleeId", person.id)
            .put("media", if (video) "video" else "audio")
            .put("e2ee", 1)
        // Заявку сохраняем до запроса: при повторе уйдут тот же ключ и тот же id.
        settings.pendingStart = JSONObject(body.toString()).put("key", key).put("id", key0).toString()

        val response = try {
            encryption.startCall(api, body, key, key0)
        } catch (cause: IOException) {
            // A cancelled dial swallows the failure unless the server reports the session as over.
            // In that case the error still reaches the busy check or is rethrown.
            val cancelled = outgoing?.cancelled == true &&
                    (cause !is ApiFailure || !cause.sessionOver)
            if (cause is ApiFailure) {
                // Ответ 4xx: сохранённую заявку сбрасываем.
                if (cause.status in 400..499) settings.pendingStart = ""
                if (cancelled) return
                if (cause.code != "busy") throw cause
                holdUnreached(person, "Занято", CallTone.busy, video)
                return
            }
            if (!cancelled) error = "Нет связи с сервером"
            return
        }

        setFound(person)
        // The saved request is cleared only after a successful reply. A transport failure keeps
        // it, so the next attempt resends the same key.
        settings.pendingStart = ""
        applyCall(ServerCall.parse(response))
        if (outgoing?.cancelled == true) {
            // Набор отменили, пока ждали сервер: завершаем созданный звонок.
            setShowCall(false)
            endCall(); return
        }
        // Reached only when the dial was not cancelled, so a cancelled call is never marked as
        // permitted.
        permittedCall = call?.id
        wantCamera = video
        // The call screen stays open only for a non-terminal call.
        setShowCall(call?.terminal == false)
        if (call?.terminal == false) startCallService(video && call?.media == "video")
        call?.takeIf { it.state == "ringing" }?.let { encryption.awaitAnswer(viewModelScope, api, it) }
        call?.takeIf { it.joinable }?.let { connectMedia(it) }
    }

    fun acceptCall(video: Boolean, expectedCallId: String? = null) = action {
            val current = call ?: return@action
            // Without an explicit id, the answer targets the current call.
            val expectedCall = expectedCallId ?: current.id
            // Отвечаем, только если ответ относится к текущему звонку.
            if (!canAnswerNotification(expectedCall, current, userId)) return@action
            PrivetorPush.cancel(getApplication(), current.id)

            wantCamera = video
            permittedCall = current.id
            // Службу поднимаем до ответа серверу.
            startCallService(video && current.media == "video")
            answeringId = current.id
            val r = try {
                encryption.accept(api, current, !video)
            } catch (e: Exception) {
                answeringId = null
                val fresh = call
                // Звонок, который уже можно соединить и который разрешён, подключаем и после ошибки.
                if (fresh != null && fresh.id == current.id && fresh.joinable && permittedCall == fresh.id) {
                    connectMedia(fresh)
                }
                // Службу гасим, только если нет ни комнаты, ни подключения к ней.
                if (room == null && joiningId == null) stopCallService()
                throw e
            }
            answeringId = null
            applyCall(ServerCall.parse(r))
            call?.takeIf { it.joinable }?.let(::connectMedia)
        }

}
