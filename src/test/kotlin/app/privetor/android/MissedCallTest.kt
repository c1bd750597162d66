package app.privetor.android

import android.app.Notification
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Job 16: a call missed while the app was in the background, its count, notification and call back.
 * The history draws images, which need the native graphics.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MissedCallTest {
    private fun clickIn(activity: MainActivity, label: String) {
        fun SemanticsNode.all(): String = text() + children.joinToString { it.all() }
        nodes(activity.window.decorView).last { it.config.getOrNull(SemanticsActions.OnClick) != null && it.all().contains(label) }
            .config[SemanticsActions.OnClick].action?.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun missedCallIsCountedNotifiedSeenAndCalledBack() {
        val (screen, callee, caller) = callPair()
        toBackground(screen, callee, caller)

        caller.startCall(ServerPerson(callee.userId, "Callee"), false)
        waitUntil("ringing", 30) { caller.call?.state == "ringing" }
        val id = caller.call!!.id
        caller.endCall()
        waitUntil("the end pushed to the callee's device", 30) {
            Stub.server.pushesFor(pushToken()).any { it["callId"] == id && it["call"].orEmpty().contains("\"cancelled\"") }
        }
        // The device gets the call's newest push: a missed call, with its call-back action.
        deliverPush(Stub.server.pushesFor(pushToken()).last { it["callId"] == id })
        val missed = callNotification(id, 2)!!
        assertEquals("Пропущенный звонок", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("Перезвонить"), missed.actionTitles())
        val callBack = shadowOf(missed.action("Перезвонить")).savedIntent

        // Back in front, the lists load: the missed call counts until the history is looked at.
        screen.restart().resume()
        waitUntil("both histories loaded", 30) {
            callee.history.any { it.id == id && it.terminal } && caller.history.any { it.id == id && it.terminal }
        }
        assertEquals("Пропущенный", callee.history.single().outcome(callee.userId))
        assertEquals("Вы отменили", caller.history.single().outcome(caller.userId))
        assertEquals(1, callee.unseenMissed)
        assertEquals(0, caller.unseenMissed)
        assertTrue("the badge", texts(screen.get()).contains("1"))
        clickIn(screen.get(), "Звонки")
        waitUntil("seen once the history tab shows it") { callee.unseenMissed == 0 }
        assertTrue(texts(screen.get()).none { it == "1" })

        // "Call back" from the notification places an audio call to the caller.
        screen.newIntent(callBack)
        waitUntil("the call back rings on the caller", 30) {
            caller.call?.let { it.callerId == callee.userId && it.state == "ringing" && it.media == "audio" } == true
        }
        assertNull(callNotification(id, 2))
    }
}
