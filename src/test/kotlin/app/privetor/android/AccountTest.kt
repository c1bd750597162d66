/*
 * Drives a ConnectedViewModel against the shared stub server through the account flows:
 * registration from an invitation link, password reset with a resent code, email verification and
 * its local caching, and a profile and device settings that outlive a restart. The view model's
 * actions run asynchronously, so each step is followed by waitUntil polling its observable fields
 * (busy, challenge, emailFlow, error, signedIn) until they settle. Email codes are read back from
 * the stub's record of the last code sent to an address, and comparing that value with an earlier
 * one shows whether a new code went out.
 */
package app.privetor.android

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 3 to 6: registration by an invitation link, password reset, email verification, profile and settings. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The password given to every registerAccount and verify call here; the reset test later
     * expects it to be refused once replaced.
     */
    private val password = "Secret-pass-123"

    /**
     * Waits for busy to drop as well as signedIn, so the next action does not start while the
     * logout is still running.
     */
    private fun signOut(app: ConnectedViewModel) {
        app.logout()
        waitUntil("signed out") { !app.signedIn && !app.busy }
    }

    /**
     * The challenge names the step the app moved to; the tests pass "enroll" for addresses with no
     * account yet.
     */
    private fun enter(app: ConnectedViewModel, email: String, challenge: String) {
        app.requestEntry(email)
        waitUntil("the $challenge challenge") { app.challenge == challenge && !app.busy }
    }

    @Test
    fun invitationLinkRegistersAndASpentOrWrongCodeIsRefused() {
        val app = vm(launch())
        signUp(app, "Inviter")
        app.loadInvitations(create = true)
        // A freshly signed-up inviter has exactly one pending invitation after create = true, so
        // the first entry is the new code.
        waitUntil("a new invitation") { app.invitationState?.optJSONArray("pending")?.length() == 1 }
        val code = app.invitationState!!.getJSONArray("pending").getJSONObject(0).getString("code")
        signOut(app)

        // Both link forms open the registration with the link's code.
        app.queueContactLink("privetor://invite/${code.lowercase()}")
        // The link carried the code in lower case, yet the stored code equals the code as the
        // server issued it, so the custom-scheme form is read without regard to case.
        assertEquals(code, app.registrationCode)
        // Cleared first so the next assertion shows that the https form sets the code by itself.
        app.clearRegistrationCode()
        app.queueContactLink("${app.links}/i/$code")
        assertEquals(code, app.registrationCode)
        val email = Stub.email("invited")
        enter(app, email, "enroll")
        app.registerAccount(email, "Invited", password, app.registrationCode!!)
        // Registering does not sign in; it opens the "signup" email flow, and the stub has
        // recorded a code for the address.
        waitUntil("the signup code") { app.emailFlow == "signup" && Stub.server.lastCode(email) != null }
        app.confirmEmailCode(Stub.server.lastCode(email)!!)
        waitUntil("signed in") { app.signedIn }
        // A used registration code is reset to an empty string, not null.
        assertEquals("", app.registrationCode)
        loadLists(app)
        assertEquals("Invited", app.name)
        signOut(app)

        val late = Stub.email("late")
        enter(app, late, "enroll")
        // The first candidate was spent by the invited account; the second is a full link to a
        // code the stub never issued, so a link is accepted as input here too.
        for (refused in listOf(code, "${app.links}/i/ZZZZZZ")) {
            app.registerAccount(late, "Late", password, refused)
            waitUntil("the refusal of $refused") { app.error != null }
            assertEquals("Приглашение недействительно", app.error)
            // A refused invitation never starts the signup email flow.
            assertEquals("", app.emailFlow)
            // Dismissed so that the next round's wait sees its own error rather than the one left
            // over.
            app.dismissError()
        }
        // Neither refusal made the stub send a code to the address.
        assertEquals(null, Stub.server.lastCode(late))
    }

    @Test
    fun passwordResetReplacesThePassword() {
        val app = vm(launch())
        val email = signUp(app, "Forgetful")
        signOut(app)
        app.openPasswordReset()
        // Asserted at once without waiting: opening the reset only moves the local flow to its
        // entry step.
        assertEquals("reset-entry", app.emailFlow)
        // Kept so the wait below can tell the reset code apart from the signup code still on
        // record.
        val signupCode = Stub.server.lastCode(email)
        app.startPasswordReset(email)
        waitUntil("the reset code") { app.emailFlow == "reset" && Stub.server.lastCode(email) != signupCode }
        val first = Stub.server.lastCode(email)
        // The app counts the wait on its own clock, the stub (one second here, see the pom) on the wall clock.
        val sent = System.currentTimeMillis()
        waitUntil("the resend wait") { android.os.SystemClock.elapsedRealtime() >= app.emailRetryAt && System.currentTimeMillis() - sent > 1500 }
        app.resendEmailCode()
        waitUntil("a new code") { Stub.server.lastCode(email) != first && !app.busy }
        // The first reset code was replaced by the resend, so it must now be refused.
        app.confirmEmailCode(first!!, "New-password-456")
        waitUntil("the stale code refused") { app.error != null }
        assertEquals("Код неверный или устарел", app.error)
        app.confirmEmailCode(Stub.server.lastCode(email)!!, "New-password-456")
        // A reset does not sign in: the app goes back to the password challenge with the email
        // flow closed.
        waitUntil("the password changed") { app.challenge == "password" && app.emailFlow.isEmpty() && !app.busy }

        app.verify(password)
        waitUntil("the old password refused") { app.error != null && !app.busy }
        assertEquals("Неверная почта или пароль", app.error)
        app.verify("New-password-456")
        waitUntil("signed in with the new password") { app.signedIn }
    }

    @Test
    fun emailVerificationIsConfirmedAndCached() {
        val app = vm(launch())
        // Signing in with an unknown address and an invitation makes an account whose email is unverified.
        val email = Stub.email("unverified")
        enter(app, email, "enroll")
        // Passing the stub's invitation to verify creates the account directly, with no signup
        // code and so no verified address.
        app.verify(password, Stub.server.firstInvite)
        waitUntil("signed in") { app.signedIn }
        loadLists(app)
        assertFalse(app.emailVerified)

        app.openEmailVerification()
        assertEquals("verify-entry", app.emailFlow)
        app.startEmailVerification()
        waitUntil("the verification code") { app.emailFlow == "verify" && Stub.server.lastCode(email) != null }
        app.confirmEmailCode(Stub.server.lastCode(email)!!)
        waitUntil("verified") { app.emailVerified && app.emailFlow.isEmpty() }
        // A second cache over the same vault name reads what the app wrote; the wait is there
        // because the write may land after the flag changes in memory.
        val cache = LocalAccountCache(SessionVault(RuntimeEnvironment.getApplication(), "privetor_display_cache"))
        waitUntil("the flag cached") { cache.read(app.server, app.userId!!)?.getJSONObject("me")?.optBoolean("emailVerified") == true }
        // The server also reports the address as verified, not just the local state.
        assertTrue(runBlocking { app.api.request("/v1/me") }.getBoolean("emailVerified"))
    }

    @Test
    fun profileIsStoredOnTheServerAndSettingsOnTheDevice() {
        val app = vm(launch())
        signUp(app, "Olga")
        // The name is trimmed before saving: "  Ольга " becomes "Ольга".
        app.saveProfile("  Ольга ", true)
        waitUntil("the profile saved") { app.name == "Ольга" && !app.busy }
        assertTrue(app.onlyContacts)
        val me = runBlocking { app.api.request("/v1/me") }
        assertEquals("Ольга", me.getString("name"))
        assertTrue(me.getBoolean("onlyContacts"))

        app.selectTheme(ThemeMode.Dark)
        app.selectConnectingSound(true)
        val restarted = vm(launch())
        // Theme and sound are read before the restored session is awaited, so they come from the
        // device alone; the name needs the session and is checked only after restoring ends.
        assertEquals(ThemeMode.Dark, restarted.theme)
        assertTrue(restarted.connectingSound)
        waitUntil("the session restored") { restarted.signedIn && !restarted.restoring }
        assertEquals("Ольга", restarted.name)
    }
}
