/*
 * Starts MainActivity against the stub server and checks its first screen. It then restarts the
 * activity while the server cannot answer. The restarted activity must show the signed-in account
 * from the local cache, and take up server-side changes once the server answers again. To block
 * the server, the test holds the stub's lock through reflection.
 */
package app.privetor.android

import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Job 1, and the README's start command: MainActivity against the stub server, its first screen saved. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @Test
    fun startsOnSignIn() {
        launch()
        waitUntil("the sign-in screen") { screenTexts().isNotEmpty() }
        println("screen: ${screenTexts()}")
        println("screenshot: ${screenshot("start").absolutePath}")
        // The first screen passes if any text carries one of three expected markers.
        assertTrue(screenTexts().any { it.contains("Privetor") || it.contains("Войти") || it.contains("почт") })
    }

    /** The stub's own lock: while the test holds it, the server answers nothing. */
    private fun serverLock(): ReentrantLock {
        // Reaches the stub's backend and its lock by field name, so renaming either field breaks
        // this helper.
        val backend = Stub.server.javaClass.getDeclaredField("backend").apply { isAccessible = true }.get(Stub.server)
        return backend.javaClass.getDeclaredField("lock").apply { isAccessible = true }.get(backend) as ReentrantLock
    }

    @Test
    fun restartRestoresTheSessionFromTheCacheThenSyncs() {
        val first = vm(launch())
        val friend = vm(launchSecond()).also { signUp(it, "Friend") }.userId!!
        signUp(first, "Anna")
        first.saveContact(ServerPerson(friend, "Friend"), "Друг")
        waitUntil("the contact saved") { first.contacts.any { it.id == friend } && !first.busy }
        first.setFavorite(first.contacts.single(), true)
        val cache = LocalAccountCache(SessionVault(RuntimeEnvironment.getApplication(), "privetor_display_cache"))
        // Polls the on-disk display cache until its first contact is a favourite, so the restart
        // has that state to read.
        waitUntil("the favourite cached") {
            cache.read(first.server, first.userId!!)?.getJSONObject("contacts")?.getJSONArray("items")
                ?.optJSONObject(0)?.optBoolean("favorite") == true
        }
        // The name changes on the server only, so the cached one tells where the restarted screen got its data.
        runBlocking { first.api.request("/v1/me", JSONObject().put("name", "Anna Server")) }

        // While the lock is held, every request blocks. Anything the restarted screen shows must
        // therefore come from the cache.
        val lock = serverLock()
        lock.lock()
        val again: ConnectedViewModel
        try {
            again = vm(launch())
            waitUntil("the cached lists") { again.listsLoaded }
            assertTrue(again.signedIn)
            assertEquals("Anna", again.name)
            assertEquals(listOf(friend), again.contacts.map { it.id })
            waitUntil("the cached contact on screen") { screenTexts().any { it.contains("Друг") } }
        } finally {
            lock.unlock()
        }
        // The name changed only on the server, so seeing it proves the model synced once the lock
        // was released.
        waitUntil("synced with the server") { again.name == "Anna Server" }
        assertEquals(Stub.server.url, again.server)
        screenshot("restored")
    }
}
