/*
 * Checks the display rules the screens use by calling them directly with fixed inputs. The rules
 * covered are how a call's outcome reads from the caller's and the callee's side, password hints,
 * Russian plural forms, call durations, and day labels computed in a given zone against a given
 * today. It also covers the order of the sign-in permission requests. The permission rule takes
 * the SDK level and a granted-check as arguments, so each case is set up without a device.
 */
package app.privetor.android

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the screens of jobs 2 to 6 and 16 show: outcomes, password hints, numerals, durations, dates, sign-in access. */
class UiRulesTest {
    /**
     * Builds one call with fixed timestamps 90.9 seconds apart, so cases differ only in reason,
     * state and two flags. Connected sets the connect time equal to the start time, and received
     * adds a receive time one second after the start.
     */
    private fun call(reason: String?, connected: Boolean = false, received: Boolean = false, state: String = "ended") = ServerCall(
        "c1", "caller", "callee", "audio", state, 3, reason, "2024-03-10T10:00:00Z",
        if (connected) "2024-03-10T10:00:00Z" else null, "2024-03-10T10:01:30.900Z",
        receivedAt = if (received) "2024-03-10T10:00:01Z" else null,
    )

    @Test
    fun outcomeDependsOnTheSideOfTheCall() {
        // An active call reads as in progress whatever its reason.
        assertEquals("Идёт звонок", call(null, state = "active").outcome("caller"))
        // A connected call shows its length even with a decline reason: 10:00:00 to 10:01:30.9 is
        // 90 whole seconds, which gives one minute.
        assertEquals("1 мин", call("declined", connected = true).outcome("callee"))
        assertEquals("Вы отклонили", call("declined").outcome("callee"))
        assertEquals("Занято", call("declined").outcome("caller"))
        assertEquals("Вы отменили", call("cancelled").outcome("caller"))
        assertEquals("Пропущенный", call("cancelled").outcome("callee"))
        // With no_answer, whether the callee's device received the call decides the text. If
        // received, the callee sees it as missed and the caller sees no answer; if not received,
        // the caller sees the callee as unreachable.
        assertEquals("Пропущенный", call("no_answer", received = true).outcome("callee"))
        assertEquals("Нет ответа", call("no_answer", received = true).outcome("caller"))
        assertEquals("Абонент недоступен", call("no_answer").outcome("caller"))
        assertEquals("Абонент недоступен", call("session_ended").outcome("caller"))
        assertEquals("Абонент вошёл на другом устройстве", call("session_replaced").outcome("caller"))
        assertEquals("Не удалось соединиться", call("connection_timeout").outcome("caller"))
        assertEquals("Звонок завершён", call("completed").outcome("caller"))
    }

    @Test
    fun passwordHintsNumeralsAndDurations() {
        // A first password of 7 characters is 3 short of the minimum of 10, so the hint asks for 3
        // more, whatever the confirmation holds.
        assertEquals("Ещё 3 символа — нужно минимум 10", passwordHint("1234567", "other"))
        assertEquals("Ещё 1 символ — нужно минимум 10", passwordHint("123456789", ""))
        assertEquals("Пароли не совпадают", passwordHint("1234567890", "1234567891"))
        // A confirmation that differs counts as a mismatch even when the first field is empty.
        assertEquals("Пароли не совпадают", passwordHint("", "x"))
        assertNull(passwordHint("1234567890", "1234567890"))
        // A full-length password with an empty confirmation gives no hint yet, and two empty
        // fields give none either.
        assertNull(passwordHint("1234567890", ""))
        assertNull(passwordHint("", ""))

        // Russian forms: a last digit of 1 (but not 11) takes the first form, 2 to 4 (but not 12
        // to 14) take the second, and everything else, 0 and 111 included, takes the third.
        val forms = mapOf(1 to "символ", 2 to "символа", 4 to "символа", 5 to "символов", 11 to "символов",
            12 to "символов", 14 to "символов", 21 to "символ", 22 to "символа", 111 to "символов", 0 to "символов")
        forms.forEach { (n, word) -> assertEquals("$n", word, plural(n, "символ", "символа", "символов")) }

        assertEquals("59 сек", callDuration(59))
        assertEquals("2 мин", callDuration(125))
        assertEquals("1 ч", callDuration(3600))
        // Under a minute shows seconds; otherwise whole units are floored. 7259 seconds is 2 h 0
        // min 59 s, so a zero minute count and the seconds are both dropped.
        assertEquals("2 ч", callDuration(7259))
        assertEquals("2 ч 3 мин", callDuration(7380))
    }

    @Test
    fun callDatesFollowThePinnedZone() {
        // 10 March in Vladivostok (UTC+10): 9 March 15:00 UTC is already the 10th there.
        val zone = ZoneId.of("Asia/Vladivostok")
        // Today is passed in, so the labels do not depend on the clock.
        val today = LocalDate.of(2024, 3, 10)
        // 15:00 UTC on the 9th is 01:00 on the 10th in Vladivostok (UTC+10), which is today.
        assertEquals("Сегодня", callDay("2024-03-09T15:00:00Z", zone, today))
        // 13:59 UTC is 23:59 on the 9th there, which is yesterday.
        assertEquals("Вчера", callDay("2024-03-09T13:59:00Z", zone, today))
        // The same instant read in UTC stays on the 9th, which is yesterday.
        assertEquals("Вчера", callDay("2024-03-09T15:00:00Z", ZoneId.of("UTC"), today))
        assertEquals("1 февраля", callDay("2024-02-01T12:00:00Z", zone, today))
        // A date in the current year omits the year; 05:00 UTC on 31 December 2023 is still that
        // day at UTC+10, so the year is shown.
        assertEquals("31 декабря 2023", callDay("2023-12-31T05:00:00Z", zone, today))
        // An unparseable timestamp gives an empty label.
        assertEquals("", callDay("yesterday", zone, today))

        // Today's short form is the time of day in the zone.
        assertEquals("01:00", callShortDate("2024-03-09T15:00:00Z", zone, today))
        assertEquals("вчера", callShortDate("2024-03-09T13:59:00Z", zone, today))
        // 03:00 UTC on 7 March is 13:00 local, three days back, so it is shown as a weekday.
        assertEquals("четверг", callShortDate("2024-03-07T03:00:00Z", zone, today))
        // Exactly a week back is a date, not a weekday.
        val weekAgo = callShortDate("2024-03-03T03:00:00Z", zone, today)
        // Only the day and the start of the month name are checked.
        assertTrue(weekAgo, weekAgo.startsWith("3 мар"))
        // A date from an earlier year uses the numeric day.month.year form.
        assertEquals("15.06.2023", callShortDate("2023-06-15T03:00:00Z", zone, today))
        assertEquals("", callShortDate("", zone, today))
    }

    @Test
    fun signInAccessIsAskedOneAtATimeInOrder() {
        // A granted-check that reports nothing as granted.
        val none: (String) -> Boolean = { false }
        // On API 34 with nothing asked yet, notifications come first; each later call passes the
        // permission asked last.
        assertEquals(POST_NOTIFICATIONS, nextSignInAccess(34, null, none))
        assertEquals(RECORD_AUDIO, nextSignInAccess(34, POST_NOTIFICATIONS, none))
        assertNull(nextSignInAccess(34, RECORD_AUDIO, none))
        // A permission that is already granted is skipped.
        assertEquals(RECORD_AUDIO, nextSignInAccess(34, null) { it == POST_NOTIFICATIONS })
        assertNull(nextSignInAccess(34, null) { true })
        // Below Android 13 the notification step is skipped without being checked.
        val asked = mutableListOf<String>()
        // The check records every permission it is asked about, which shows that notifications are
        // never queried on API 32.
        assertEquals(RECORD_AUDIO, nextSignInAccess(32, null) { asked += it; false })
        assertEquals(listOf(RECORD_AUDIO), asked)
    }
}
