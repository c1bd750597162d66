package app.privetor.android

import android.Manifest
import android.os.Build
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

internal const val DELETED_ACCOUNT = "Аккаунт удалён"
internal const val UNNAMED_PERSON = "Пользователь Privetor"
internal const val NO_CONNECTION = "Нет связи с сервером"
internal const val NO_NETWORK = "Нет сети"
internal const val PEER_LOST = "У собеседника пропала связь"
internal const val UNKNOWN_FAILURE = "Не удалось выполнить действие"

/** Ordered permissions requested one at a time during sign-in.
 * Notifications matter only on Android 13+; below that they are treated as
 * already granted. */
internal val SIGN_IN_ACCESS = listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)

/** An unfinished password is guided — how many characters remain
 * to the 10-character minimum, or that the repeat field differs.
 * Once the minimum is reached and the two fields agree, there is no hint. */
internal fun passwordHint(password: String, repeat: String): String? = when {
    // An empty password gets no length hint, and a short one outranks a mismatch: 7 characters
    // gives "Ещё 3 символа — нужно минимум 10".
    password.isNotEmpty() && password.length < 10 ->
        "Ещё ${10 - password.length} ${plural(10 - password.length, "символ", "символа", "символов")} — нужно минимум 10"
    // This is reached only when the password is empty or at least 10 characters long.
    repeat.isNotEmpty() && password != repeat -> "Пароли не совпадают"
    else -> null
}

/** Russian numeral agreement. */
internal fun plural(n: Int, one: String, few: String, many: String): String = when {
    // The teens check must come first, since 11–14 end in 1–4 but take "many": 11 → символов, 21 →
    // символ, 22 → символа.
    n % 100 in 11..14 -> many
    n % 10 == 1 -> one
    n % 10 in 2..4 -> few
    else -> many
}

/** A finished call reports its length, or the reason it never connected.
 * [userId] tells which side of the call this phone is on, because the same
 * server reason is rendered differently for the two people. */
internal fun ServerCall.outcome(userId: String): String = when {
    !terminal -> "Идёт звонок"
    // Once connected, the duration is shown whatever the end reason.
    connectedAt != null -> callDuration(seconds())
    // The callee sees their own decline, while the caller sees it as busy.
    reason == "declined" -> if (calleeId == userId) "Вы отклонили" else "Занято"
    reason == "cancelled" -> if (callerId == userId) "Вы отменили" else "Пропущенный"
    reason == "no_answer" -> when {
        calleeId == userId -> "Пропущенный"
        // The call reached the callee's side, so it rang without being answered.
        receivedAt != null -> "Нет ответа"
        else -> "Абонент недоступен"
    }
    reason == "connection_timeout" -> "Не удалось соединиться"
    reason == "unavailable" || reason == "session_ended" -> "Абонент недоступен"
    reason == "session_replaced" -> "Абонент вошёл на другом устройстве"
    else -> "Звонок завершён"
}

/**
 * The outcome to show as a problem, or null for a call that connected and
 * has ended.
 */
internal fun ServerCall.problem(userId: String): String? =
    if (!terminal || connectedAt == null) outcome(userId) else null

/** Call length as seconds, whole minutes, or hours and minutes. */
internal fun callDuration(seconds: Int): String = when {
    seconds < 60 -> "$seconds сек"
    seconds < 3600 -> "${seconds / 60} мин"
    // The exact-hour case drops minutes: 7200 → "2 ч", 7380 → "2 ч 3 мин". Leftover seconds are
    // always truncated, so 125 → "2 мин".
    seconds % 3600 / 60 == 0 -> "${seconds / 3600} ч"
    else -> "${seconds / 3600} ч ${seconds % 3600 / 60} мин"
}

/** A deleted account's peer has a blank name and an empty public id. */
internal val ServerCall.peerDeleted: Boolean get() {
    val person = peerPerson ?: return false
    return person.name.isBlank() && person.publicId.isEmpty()
}

/**
 * A person's non-blank name if known; otherwise a deleted account shows as
 * such rather than blank, and anything unnamed falls back to "Пользователь Privetor".
 */
internal fun shownName(id: String, userId: String, people: List<ServerPerson>, calls: List<ServerCall>): String {
    // An entry with a blank name is skipped, so a later entry with a name can still match.
    people.firstOrNull { it.id == id && it.name.isNotBlank() }?.name?.let { return it }
    // Deletion is known only from call history, so a blank name with no deleted call falls back to
    // UNNAMED_PERSON.
    if (calls.any { it.peer(userId) == id && it.peerDeleted }) return DELETED_ACCOUNT
    return UNNAMED_PERSON
}

/** Date of a call for display, or an empty string if it cannot be parsed.
 *
 * [zone] and [today] are injectable because day boundaries break across
 * midnight in a different zone, and a test must be able to pin them.
 */
internal fun callDay(
    value: String,
    zone: ZoneId = ZoneId.systemDefault(),
    today: LocalDate = LocalDate.now(zone),
): String = runCatching {
    // A string that Instant.parse rejects makes runCatching return "".
    val date = Instant.parse(value).atZone(zone).toLocalDate()
    when (date) {
        today -> "Сегодня"
        today.minusDays(1) -> "Вчера"
        else -> date.format(
            DateTimeFormatter.ofPattern(
                if (date.year == today.year) "d MMMM" else "d MMMM yyyy",
                Locale.forLanguageTag("ru"),
            ),
        )
    }
}.getOrDefault("")

/** Trailing time of a call row: the clock for today, "вчера" for yesterday,
 * a weekday within the last week, a calendar date for anything older. */
internal fun callShortDate(
    value: String,
    zone: ZoneId = ZoneId.systemDefault(),
    today: LocalDate = LocalDate.now(zone),
): String = runCatching {
    val moment = Instant.parse(value).atZone(zone)
    val date = moment.toLocalDate()
    val locale = Locale.forLanguageTag("ru")
    when {
        date == today -> moment.format(DateTimeFormatter.ofPattern("HH:mm"))
        date == today.minusDays(1) -> "вчера"
        // This covers dates 2 to 6 days back, so exactly 7 days ago falls through to a calendar
        // date.
        date.isAfter(today.minusDays(7)) ->
            date.format(DateTimeFormatter.ofPattern("EEEE", locale)).lowercase(locale)
        date.year == today.year -> date.format(DateTimeFormatter.ofPattern("d MMM", locale))
        else -> date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    }
}.getOrDefault("")

/** When a call happened, as a clock: "14:32".
 * [zone] is injectable so a test can pin what crosses midnight. */
internal fun callTime(value: String, zone: ZoneId = ZoneId.systemDefault()): String =
    runCatching {
        Instant.parse(value).atZone(zone)
            .format(DateTimeFormatter.ofPattern("HH:mm"))
    }.getOrDefault("")

/**
 * An outgoing call that has not been answered yet is withdrawn,
 * not ended.
 */
internal fun outgoingEndLabel(state: String?): String = when (state) {
    "ringing", null -> "Отменить"
    else -> "Завершить"
}

/**
 * The chain advances one explicit request at a time, in order,
 * and a step already satisfied is skipped — never a batch. [sdk] lets the
 * notification step be skipped below Android 13.
 */
internal fun nextSignInAccess(
    sdk: Int,
    asked: String?,
    granted: (String) -> Boolean,
): String? {
    // indexOf gives -1 for null or an unknown value, so the chain starts at the first permission.
    // After the last one, the result is null.
    val start = SIGN_IN_ACCESS.indexOf(asked) + 1
    return SIGN_IN_ACCESS.drop(start).firstOrNull {
        // Below API 33 the notification step is skipped without calling granted.
        !(it == Manifest.permission.POST_NOTIFICATIONS && sdk < Build.VERSION_CODES.TIRAMISU) && !granted(it)
    }
}
