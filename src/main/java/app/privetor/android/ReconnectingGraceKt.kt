@file:JvmName("ReconnectingGraceKt")

package app.privetor.android

/// Пока `reconnecting` не показан (см. `ReconnectingGrace`), звонок
/// отображается как `active`.
fun shownCallState(state: String, reconnectingShown: Boolean): String =
    if (state == "reconnecting" && !reconnectingShown) "active" else state
