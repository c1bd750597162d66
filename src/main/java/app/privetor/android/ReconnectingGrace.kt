@file:JvmName("ReconnectingGraceKt")

package app.privetor.android

/// Состояние `reconnecting` показывается, только если оно длится для того же
/// звонка не меньше `GRACE_MS`.
class ReconnectingGrace {
    private var callId: String? = null
    private var since: Long = 0L

    /// Сколько миллисекунд осталось до показа `reconnecting`, либо `null`,
    /// если звонок не в `reconnecting` или период ожидания уже истёк.
    fun update(call: ServerCall?, now: Long): Long? {
        if (call == null || call.state != "reconnecting") {
            // Leaving reconnecting resets the timer, so re-entering it on the same call waits the
            // full period again.
            callId = null
            return null
        }
        if (callId != call.id) {
            callId = call.id
            since = now
        }
        // since=5000 and now=5400 give 600 ms; at 6000 the result is null.
        val remaining = GRACE_MS - (now - since)
        return if (remaining > 0) remaining else null
    }

    /// Истёк ли период ожидания для текущего звонка в `reconnecting`.
    fun shown(call: ServerCall?, now: Long): Boolean {
        if (call == null || call.state != "reconnecting") return false
        if (callId != call.id) return false
        return now - since >= GRACE_MS
    }

    companion object {
        const val GRACE_MS = 1_000L
    }
}

/// Пока `reconnecting` не показан (см. `ReconnectingGrace`), звонок
/// отображается как `active`.
fun shownCallState(state: String, reconnectingShown: Boolean): String =
    if (state == "reconnecting" && !reconnectingShown) "active" else state
