package app.privetor.android

import android.content.Intent
import android.media.ToneGenerator
import android.net.ConnectivityManager
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.CameraPosition
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/** Jobs 13, 14 and 15, and the changed peer key of issue 6: two app instances in a call. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InCallTest {
    private lateinit var annaApp: ActivityController<MainActivity>

    private fun pair(): Pair<MainActivity, MainActivity> {
        annaApp = launchControlled()
        val first = annaApp.get()
        signUp(vm(first), "Anna")
        val second = launchSecond()
        signUp(vm(second), "Boris")
        return first to second
    }

    private fun peerAudio(of: ConnectedViewModel) =
        of.room!!.remoteParticipants.values.single().trackPublications.values.first { it.kind == Track.Kind.AUDIO }

    @Test
    fun controlsChangeTheMediaOnBothSides() {
        allowMedia()
        val (annaScreen, borisScreen) = pair()
        val anna = vm(annaScreen)
        val boris = vm(borisScreen)
        connectCall(anna, boris)
        assertFalse(anna.pictureInPicture)
        // A muted microphone shows as the peer's muted track on the other side.
        anna.toggleMic()
        waitUntil("the mute seen by the peer") { !anna.microphone && peerAudio(boris).muted }
        waitUntil("the mute on screen") { "Микрофон выкл." in texts(annaScreen) }
        anna.toggleMic()
        waitUntil("the unmute seen by the peer") { anna.microphone && !peerAudio(boris).muted }
        // The audio route: the listed device is taken, one that is gone is refused.
        waitUntil("the audio devices") { anna.audioDevices.isNotEmpty() }
        anna.selectAudioDevice(AudioDevice.Speakerphone())
        waitUntil("the speaker") { anna.audioDevice is AudioDevice.Speakerphone }
        anna.selectAudioDevice(AudioDevice.BluetoothHeadset("Gone"))
        assertEquals("Устройство отключено", anna.notice)
        // Video asked for and agreed: both cameras on, each side sees the other's picture.
        anna.requestVideo()
        waitUntil("the request on the peer's screen") { "Собеседник предлагает включить видео" in texts(borisScreen) }
        boris.respondVideo(boris.call!!.videoRequest!!.id, "accept")
        waitUntil("video both ways", 30) { anna.camera && boris.camera && anna.remoteVideo != null && boris.remoteVideo != null }
        assertEquals("video", anna.call?.media)
        assertTrue(anna.pictureInPicture && boris.pictureInPicture)
        // A camera turned off leaves the peer without the picture; a flip turns the camera round.
        anna.toggleCamera(false)
        waitUntil("the camera off seen by the peer") { !anna.camera && boris.remoteVideo == null }
        boris.flipCamera()
        assertFalse(boris.frontCamera)
        assertEquals(CameraPosition.BACK, (boris.localVideo as LocalVideoTrack).options.position)
        // Picture-in-Picture: the small form with the peer's name and no controls.
        borisScreen.enterPictureInPictureMode(borisScreen.pictureInPictureParams(true))
        borisScreen.onPictureInPictureModeChanged(true, borisScreen.resources.configuration)
        waitUntil("the Picture-in-Picture form") { "Anna" in texts(borisScreen) && "Микрофон" !in texts(borisScreen) }
        screenshotOf(borisScreen, "call-pip")
        anna.endCall()
        waitUntil("the picture gone") { boris.pictureInPictureGone && !boris.pictureInPicture }
    }

    @Test
    fun endingReachesTheServerThePeerAndHistory() {
        allowMedia()
        val (annaScreen, borisScreen) = pair()
        val anna = vm(annaScreen)
        val boris = vm(borisScreen)
        connectCall(anna, boris)
        val first = anna.call!!.id
        anna.endCall()
        waitUntil("the peer sees the end") { boris.call?.terminal == true }
        assertEquals("completed", boris.call?.reason)
        waitUntil("the peer's hang-up tone") { ToneGenerator.TONE_SUP_BUSY in playedTones() }
        // A list refresh still running when the end arrives leaves the peer's history to the next one, after a minute and a poll.
        waitUntil("both histories", 120) {
            listOf(anna, boris).all { it.history.firstOrNull()?.let { c -> c.id == first && c.reason == "completed" && c.endedAt != null } == true }
        }

        // The hang-up action of the ongoing call notification.
        connectCall(boris, anna)
        val second = boris.call!!.id
        val service = Robolectric.buildService(CallForegroundService::class.java, Intent().putExtra("video", false))
            .create().startCommand(0, 1).get()
        val hangup = shadowOf(service).lastForegroundNotification.actions.single { it.title == "Завершить" }.actionIntent
        service.onStartCommand(shadowOf(hangup).savedIntent, 0, 2)
        // The two instances share the device's stored hang-up: the next call waits until the server has it.
        waitUntil("ended from the notification") {
            listOf(anna, boris).all { it.call?.id == second && it.call?.terminal == true } && DeviceSettings(annaScreen).pendingEnd.isEmpty()
        }

        // Closing the app ends its call: onCleared leaves the end to the worker.
        connectCall(anna, boris)
        val third = anna.call!!.id
        annaApp.pause().stop().destroy()
        waitUntil("ended by the worker", 40) { boris.call?.id == third && boris.call?.terminal == true }
        assertEquals("completed", boris.call?.reason)
    }

    @Test
    fun droppedMediaReturnsAndIsEndedAfterTheLimit() {
        allowMedia()
        val (annaScreen, borisScreen) = pair()
        val anna = vm(annaScreen)
        val boris = vm(borisScreen)
        connectCall(anna, boris)
        val id = anna.call!!.id
        val code = anna.securityCode
        anna.room!!.disconnect()
        waitUntil("returning") { anna.returningCall == id && anna.mediaStatus == "Восстанавливаем связь…" }
        waitUntil("returned", 40) { anna.mediaReady && anna.encryptionReady && anna.returningCall == null }
        assertEquals(code, anna.securityCode)

        // The network and the media server out of reach: returns fail until the network is back.
        val server = System.getProperty("privetor.server")
        val unreachable = "http://127.0.0.1:9"
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork!!
        try {
            System.setProperty("privetor.server", unreachable)
            shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
            anna.room!!.disconnect()
            waitUntil("no network") { !anna.networkUsable && anna.returningCall == id && anna.room == null }
            System.setProperty("privetor.server", server)
            shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
            waitUntil("back with the network", 40) { anna.networkUsable && anna.mediaReady && anna.encryptionReady }
            assertEquals(id, anna.call?.id)

            // For good: the call is ended after the one-minute limit, with its message.
            System.setProperty("privetor.server", unreachable)
            anna.room!!.disconnect()
            waitUntil("given up", 150) { anna.call?.terminal == true }
            waitUntil("its message shown") { "Связь не восстановилась. Звонок завершён." in screenTexts() }
        } finally {
            System.setProperty("privetor.server", server)
        }
        waitUntil("ended for the peer", 30) { boris.call?.terminal == true }
    }

    @Test
    fun keyMismatchFailsTheCallWithItsMessage() {
        // Without the call service (no microphone permission) the caller joins only in the foreground.
        val (annaScreen, borisScreen) = pair()
        val anna = vm(annaScreen)
        val boris = vm(borisScreen)
        anna.startCall(ServerPerson(boris.userId, "Boris"), false)
        waitUntil("ringing", 30) { boris.call?.state == "ringing" }
        val id = boris.call!!.id
        annaApp.pause().stop()
        boris.acceptCall(false)
        waitUntil("the callee in the room", 30) { boris.mediaReady }
        // The media server hands the callee's audio on as sealed under a key the caller does not hold.
        val token = runBlocking(Dispatchers.IO) { boris.api.request("/v1/calls/$id/media-token", JSONObject()) }.getString("token")
        val tracks = JSONArray(boris.room!!.localParticipant.trackPublications.values.map {
            JSONObject().put("sid", it.sid).put("kind", "audio").put("source", "microphone").put("muted", it.muted).put("keyHash", "0".repeat(64))
        })
        (URL(Stub.server.url + "/v1/media/tracks").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write(JSONObject().put("token", token).put("tracks", tracks).toString().toByteArray()) }
            assertEquals(200, responseCode)
        }
        annaApp.restart().resume()
        waitUntil("the caller in the room", 30) { anna.room != null }
        waitUntil("the call failed", 60) { anna.call?.terminal == true }
        waitUntil("its message shown") { "Не удалось защитить звонок" in screenTexts() }
        waitUntil("ended for the peer", 30) { boris.call?.terminal == true }
    }

    @Test
    fun changedPeerKeyIsShown() {
        allowMedia()
        val (annaScreen, borisScreen) = pair()
        val anna = vm(annaScreen)
        val boris = vm(borisScreen)
        connectCall(boris, anna)
        assertFalse(anna.peerKeyChanged || boris.peerKeyChanged)
        val borisKey = anna.call!!.callerOffer!!.identityKey
        boris.endCall()
        waitUntil("ended") { anna.call?.terminal == true && !anna.busy && !boris.busy }
        // Anna's pin of Boris's key, as her device keeps it (both instances share one pin store here,
        // where one side's write may overwrite the other's).
        val app = RuntimeEnvironment.getApplication()
        val pins = SessionVault(app, "privetor_e2ee_trust", true)
        pins.write(pins.read().put("${Stub.server.url}:${anna.userId}:${boris.userId}",
            JSONArray().put(E2eeCrypto.encode(E2eeCrypto.hash(E2eeCrypto.decode(borisKey))))))
        // Boris's device identity is replaced, as on a reinstall.
        val label = "privetor.e2ee." + E2eeCrypto.encode(E2eeCrypto.hash("${Stub.server.url}${boris.userId}".toByteArray())).replace('/', '_')
        DeviceIdentity(app).load(label) { false }
        connectCall(anna, boris)
        assertTrue(anna.peerKeyChanged)
        waitUntil("the warning on screen") { texts(annaScreen).any { "Ключ собеседника изменился" in it } }
        assertEquals(anna.securityCode, boris.securityCode)
        anna.endCall()
    }
}
