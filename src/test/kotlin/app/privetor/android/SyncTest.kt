/*
 * Checks the sync loop against network loss and against a sign-in elsewhere. The first test routes
 * the app through a local TCP relay that it cuts and restores. The second points the process's
 * background API at a second instance's session and waits for the first session to be signed out.
 */
package app.privetor.android

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.Collections
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 17: the polling loop keeps the app current, shows the lost connection, and a takeover signs out. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /** A TCP relay to the stub server that the test cuts and restores, as a lost network would. */
    private class Relay(private val target: Int) {
        private val loopback = InetAddress.getLoopbackAddress()
        /**
         * Port 0 takes a free port, and up() rebinds that same port so the app's configured
         * address stays valid.
         */
        private var listening = ServerSocket(0, 50, loopback)
        val port = listening.localPort
        private val open = Collections.synchronizedList(mutableListOf<Socket>())

        init { serve(listening) }

        private fun serve(server: ServerSocket) = thread(isDaemon = true) {
            while (true) {
                // accept fails once the listening socket is closed, which ends this loop.
                val client = runCatching { server.accept() }.getOrNull() ?: break
                val upstream = Socket(loopback, target)
                open += client; open += upstream
                // Each connection gets two one-way copiers. When one direction ends, the other
                // side's output is shut so the far end sees end of stream.
                pipe(client, upstream); pipe(upstream, client)
            }
        }

        private fun pipe(from: Socket, to: Socket) = thread(isDaemon = true) {
            runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
            runCatching { to.shutdownOutput() }
        }

        fun down() {
            listening.close()
            // Closing every piped socket, and not just the listener, also breaks long polls
            // already in flight.
            synchronized(open) { open.forEach { runCatching { it.close() } }; open.clear() }
        }

        fun up() {
            listening = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(loopback, port)) }
            serve(listening)
        }
    }

    @Test
    fun connectionLossShowsOfflineUntilTheServerAnswersAgain() {
        val relay = Relay(URI(Stub.server.url).port)
        // The app reads its server from this property, so it is set before launch. The finally
        // block restores the stub's address for later tests.
        System.setProperty("privetor.server", "http://127.0.0.1:${relay.port}")
        try {
            val screen = launch()
            val app = vm(screen)
            signUp(app, "Olga")
            assertTrue(!app.offline)
            relay.down()
            // Allows up to 30 s for the offline state, then expects the no-connection text in this
            // activity's own window.
            waitUntil("offline", 30) { app.offline }
            assertTrue(texts(screen).contains(NO_CONNECTION))
            relay.up()
            waitUntil("back online", 40) { !app.offline }
            assertTrue(app.signedIn)
        } finally {
            System.setProperty("privetor.server", Stub.server.url)
            relay.down()
        }
    }

    @Test
    fun signingInElsewhereSignsThisSessionOutWithTheReason() {
        val first = vm(launch())
        val email = signUp(first, "Anna")
        val second = vm(launchSecond())
        // Background work of this process now belongs to the newer device's session.
        PrivetorRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(PrivetorRuntime, second.api)
        second.requestEntry(email)
        waitUntil("password challenge") { second.challenge == "password" }
        second.verify("Secret-pass-123")
        waitUntil("signed in on the other device") { second.signedIn }
        // The first session learns of the takeover only through its own poll, hence the 30 s wait.
        // Its error must name the second instance's device header.
        waitUntil("this session signed out by its poll", 30) { !first.signedIn }
        assertEquals(replacedText("Robolectric peer; Android 15"), first.error)
        assertTrue(first.offersPasswordReset)
        assertTrue(second.signedIn)
    }
}
