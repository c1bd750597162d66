package app.privetor.android

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 11: two app instances, an audio call placed, answered, encrypted and joined. */
@RunWith(RobolectricTestRunner::class)
class CallTest {
    @Test
    fun audioCallIsAnsweredEncryptedAndJoined() {
        val caller = vm(launch())
        signUp(caller, "Caller")
        val callee = vm(launchSecond())
        signUp(callee, "Callee")
        caller.startCall(ServerPerson(callee.userId, "Callee"), false)
        waitUntil("the call rings on the callee", 30) { callee.call?.state == "ringing" }
        callee.acceptCall(false)
        waitUntil("both sides encrypted", 40) { caller.encryptionReady && callee.encryptionReady }
        waitUntil("active", 30) { caller.call?.state == "active" && callee.call?.state == "active" }
        assertEquals(caller.securityCode, callee.securityCode)
        caller.endCall()
        waitUntil("ended on both", 30) { caller.call?.terminal != false && callee.call?.terminal != false }
    }
}
