package app.privetor.android

import android.app.Notification
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Job 12, receiving a call, with job 18 (the push token the register worker stores is where the
 * server sends the rings). Both accounts run in this one process: each notification is read right
 * after the push that posts it.
 */
@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
    @Test
    fun pushRingsInTheBackgroundAndIsAnsweredFromTheNotification() {
        val (screen, callee, caller) = callPair()
        toBackground(screen, callee, caller)

        caller.startCall(ServerPerson(callee.userId, "Callee"), false)
        waitUntil("the ring pushed to the callee's device", 30) {
            caller.call?.state == "ringing" && Stub.server.pushesFor(pushToken()).any { it["callId"] == caller.call?.id }
        }
        val id = caller.call!!.id
        assertNull("nothing reached the background app but the push", callee.call)
        deliverPush(Stub.server.pushesFor(pushToken()).first { it["callId"] == id })
        val ring = callNotification(id, 1)!!
        assertEquals(listOf("Отклонить", "Ответить"), ring.actionTitles())
        assertEquals(Notification.CATEGORY_CALL, ring.category)
        assertNotNull("full screen while it rings", ring.fullScreenIntent)
        assertTrue(ring.flags and Notification.FLAG_INSISTENT != 0)

        // "Answer" opens MainActivity with the call's capabilities; the call is answered and joined.
        screen.newIntent(shadowOf(ring.action("Ответить")).savedIntent)
        screen.restart().resume()
        waitUntil("answered from the notification, encrypted and joined", 60) {
            callee.call?.state == "active" && caller.call?.state == "active" && callee.encryptionReady && caller.encryptionReady
        }
        waitUntil("the ring notification gone") { callNotification(id, 1) == null }
        waitUntil("the push worker done") { workDone("push:incoming:$id") }
    }

    @Test
    fun eventsRingSilencedByVolumeKeyThenDeclinedFromTheNotification() {
        val (screen, callee, caller) = callPair()
        caller.startCall(ServerPerson(callee.userId, "Callee"), false)
        // In front, the app hears the ring through its events long poll and reports it received.
        waitUntil("ringing on the callee, received", 30) { callee.call?.state == "ringing" && caller.call?.receivedAt != null }
        val id = callee.call!!.id
        deliverPush(Stub.server.pushesFor(pushToken()).last { it["callId"] == id })
        assertNotNull(callNotification(id, 1)!!.fullScreenIntent)

        // A volume key silences the ring: the notification stays, without sound or full screen.
        assertTrue(screen.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        assertTrue(callee.incomingSilenced)
        val quiet = callNotification(id, 1)!!
        assertNull(quiet.fullScreenIntent)
        assertEquals(0, quiet.flags and Notification.FLAG_INSISTENT)
        assertEquals(listOf("Отклонить", "Ответить"), quiet.actionTitles())

        // "Decline" goes to the receiver, whose worker ends the call on the server.
        quiet.action("Отклонить").send()
        waitUntil("declined on both sides", 30) { caller.call?.reason == "declined" && callee.call?.reason == "declined" }
        assertEquals("Занято", caller.call!!.outcome(caller.userId))
        assertNull(callNotification(id, 1))
    }
}
