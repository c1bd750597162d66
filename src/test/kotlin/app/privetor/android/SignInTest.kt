/*
 * Runs registration and password sign-in through the view model alone, waiting on its state after
 * each call.
 */
package app.privetor.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2 and 3: registration with an invitation, then sign-in with the password. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Test
    fun registersThenSignsInWithPassword() {
        val app = vm(launch())
        val email = signUp(app, "Anna")
        assertTrue(app.signedIn)
        app.logout()
        waitUntil("signed out") { !app.signedIn }
        app.requestEntry(email)
        // A known email must lead to the password challenge, not to registration.
        waitUntil("password challenge") { app.challenge == "password" }
        app.verify("Secret-pass-123")
        waitUntil("signed in again") { app.signedIn }
        loadLists(app)
        assertEquals("Anna", app.name)
    }
}
