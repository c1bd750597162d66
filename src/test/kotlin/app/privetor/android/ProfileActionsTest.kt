/*
 * Exercises the profile screen against the stub server. Invitations are created and revoked, then
 * a session is ended by sign-out and the account is deleted. Results are confirmed on screen, in
 * view model state and by reading the server directly, either through app.api or through a
 * separate PrivetorApi built on a copy of the stored session.
 */
package app.privetor.android

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Jobs 10 and 19: invitations, sign-out and account deletion, driven from the profile screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileActionsTest {

    /**
     * Returns just the code of each entry in the server's pending invitations, read through the
     * signed-in client.
     */
    private fun pending(app: ConnectedViewModel): List<String> = runBlocking {
        app.api.request("/v1/invitations").getJSONArray("pending").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("code") } }
    }

    @Test
    fun createsListsAndRevokesInvitations() {
        val app = vm(launch())
        signUp(app, "Vera")
        tap("Профиль")
        tap("Пригласить друзей")
        waitUntil("the invitations") { showing("Осталось приглашений") && !app.invitationBusy }
        assertTrue(pending(app).isEmpty())

        tap("Создать приглашение")
        waitUntil("a code") { !app.invitationBusy && pending(app).size == 1 }
        val code = pending(app).single()
        // A code is six characters drawn from A to H, J to N, P to Z and 2 to 9, so I, O, 0 and 1
        // never appear; for example 'K7M2QX'.
        assertTrue(code.matches(Regex("[A-HJ-NP-Z2-9]{6}")))
        waitUntil("the code listed") { showing(code) && showing("Неиспользованные") }
        screenshot("invitations")

        // What the row's menu and its confirmation do (a menu's popup never settles under Robolectric).
        val id = app.invitationState!!.getJSONArray("pending").getJSONObject(0).getString("id")
        // Calls the revoke path directly with the row's id, standing in for the row's menu and its
        // confirmation.
        app.loadInvitations(revokeId = id)
        waitUntil("revoked") { !app.invitationBusy && !showing(code) }
        assertTrue(pending(app).isEmpty())
    }

    @Test
    fun signsOutThenDeletesTheAccount() {
        val app = vm(launch())
        val email = signUp(app, "Gleb")
        // Snapshots the stored session before sign-out, so its refresh token can be tried against
        // the server afterwards.
        val session = SessionVault(RuntimeEnvironment.getApplication()).read()
        assertEquals(app.userId, session.getString("userId"))
        tap("Профиль")
        tap("Выйти")
        tap("Выйти", lastWindow = true)
        waitUntil("signed out") { !app.signedIn && !app.busy }
        assertFalse(app.api.hasSession)
        // optString gives an empty string both for a blank token and for a missing one.
        assertEquals("", SessionVault(RuntimeEnvironment.getApplication()).read().optString("refreshToken"))
        // The server ended the session too: its refresh token opens nothing any more.
        val old = PrivetorApi(Stub.server.url, object : SessionStore {
            override fun read() = JSONObject(session.toString())
            override fun write(value: JSONObject) = Unit
            override fun clear() = Unit
        })
        try {
            runBlocking { old.request("/v1/me") }
            fail("the old session still works")
        } catch (refused: ApiFailure) {
            assertEquals(401, refused.status)
        }

        app.challenge = null
        app.requestEntry(email)
        waitUntil("password challenge") { app.challenge == "password" && !app.busy }
        app.verify("Secret-pass-123")
        waitUntil("signed in again") { app.signedIn }
        loadLists(app)
        tap("Профиль")
        tap("Удалить аккаунт")
        typeLast("Wrong-pass-123")
        tap("Удалить", lastWindow = true)
        // A wrong password is refused in the dialog and leaves the account signed in.
        waitUntil("the wrong password refused") { app.deleteFailure == "Неверный пароль" && showing("Неверный пароль") }
        assertTrue(app.signedIn)

        typeLast("Secret-pass-123")
        tap("Удалить", lastWindow = true)
        waitUntil("deleted") { !app.signedIn && !app.busy }
        assertFalse(app.api.hasSession)
        app.requestEntry(email)
        waitUntil("the entry answer") { !app.challenge.isNullOrEmpty() && !app.busy }
        // After deletion, the same email no longer gets a password challenge, which shows the
        // account is gone on the server.
        assertNotEquals("password", app.challenge)
    }
}
