package app.privetor.android

import android.app.Application
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ConnectedViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = DeviceSettings(application)
    private val connectivity = application.getSystemService(ConnectivityManager::class.java)
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {}
    private val proximity = CallProximity(application)
    private val encryption = CallEncryption()
    // Ringing tones play only while the screen is in front or a call service holds the call.
    var foreground = false

    class Unreached(val person: ServerPerson, val text: String, val tone: CallTone, val video: Boolean)
    private var ringback: Job? = null
    private var ringingAudio: AudioSwitchHandler? = null
    private var callService = false
    private var hangupBeeps: Pair<CallTone, Boolean>? = null

    private fun updateRingback() {
        val call = call
        val unreached = unreached
        val hangupBeeps = hangupBeeps
        val active = call != null && call.state == "ringing"
            && call.callerId == userId && !ending
        // The && terms bind before ||, so this stops when there is nothing to play, or whenever
        // neither the screen nor a call service holds the call.
        if (unreached == null && hangupBeeps == null && !active || !foreground && !callService) {
            stopRingback()
            return
        }
        // The running loop reads current state every tick.
        if (ringingAudio != null) return
        val video = unreached?.video ?: hangupBeeps?.second ?: (call?.media == "video")
        val handler = AudioSwitchHandler(getApplication()).apply {
            setPreferredDeviceList(preferredAudioDevices(video))
        }
        ringingAudio = handler
        // The identity check turns false once this handler is stopped or replaced.
        watchAudio(handler) { ringingAudio === handler }
        handler.start()
        val id = call?.id ?: ""
        var started = 0L
        var request = 0L
        ringback = viewModelScope.launch {
            val fallback = CallTonePlayer()
            var beeps: ToneGenerator? = null
            try {
                delay(300)
                while (isActive) {
                    val now = SystemClock.elapsedRealtime()
                    // Elapsed time counts from the first tick that sees receivedAt, and stays null
                    // until then.
                    if (this@ConnectedViewModel.call?.receivedAt != null && started == 0L) started = now
                    val cue = this@ConnectedViewModel.call?.let {
                        it.ringingTone(id, userId,
                            if (started == 0L) null else now - started)
                    }
                    // A spoken tone takes priority over ringback: first the unreached tone, then
                    // hangup beeps, then the connecting sound if that is enabled.
                    val spoken = this@ConnectedViewModel.unreached?.tone
                        ?: this@ConnectedViewModel.hangupBeeps?.first
                        ?: if (cue == RingingTone.CONNECTING && connectingSound)
                            CallTone.connecting else null
                    when {
                        spoken != null -> {
                            beeps?.stopTone()
                            fallback.play(spoken)
                            // Resetting request makes ringback start on the first tick it returns.
                            request = 0
                        }
                        cue == RingingTone.RINGBACK -> {
                            fallback.stop()
                            if (now >= request) {
                                // One generator is created on first use and reused until the loop
                                // ends.
                                val player = beeps ?: ToneGenerator(
                                    AudioManager.STREAM_VOICE_CALL, 80).also { beeps = it }
                                player.startTone(
                                    ToneGenerator.TONE_SUP_RINGTONE, 1000)
                                // This plays a 1000 ms tone every 4000 ms. A tone started at 0
                                // repeats on the first 200 ms tick at or after 4000.
                                request = now + 4000
                            }
                        }
                        else -> {
                            beeps?.stopTone()
                            fallback.stop()
                            request = 0
                        }
                    }
                    delay(200)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the job still ends as cancelled.
                throw e
            } catch (e: Exception) {
                // Any other failure just ends the tones.
            } finally {
                beeps?.stopTone()
                beeps?.release()
                fallback.stop()
            }
        }
    }

    private fun stopRingback() {
        ringback?.cancel()
        ringback = null
        // Clearing ringingAudio lets the next updateRingback start a fresh loop.
        ringingAudio?.stop()
        ringingAudio = null
    }

    // Runs the action on the room captured before launching.
    private fun mediaAction(source: Track.Source, function: suspend Room.() -> Unit) {
        val room = room ?: return
        val video = source == Track.Source.CAMERA
        // Camera actions wait on cameraBusy and every other source on microphoneBusy.
        if (mediaReady && if (video) !cameraBusy else !microphoneBusy) viewModelScope.launch {
            room.function()
        }
    }
    private val knownPeople: List<ServerPerson>
        get() = contacts + blocks + listOfNotNull(
            found, call?.peerPerson, contactCard, idFound
        ) + history.mapNotNull(ServerCall::peerPerson)
    fun displayName(id: String) = shownName(
        id, userId, knownPeople, history + listOfNotNull(call))
    fun person(id: String) = ServerPerson(id, displayName(id),
        publicId = knownPeople.firstOrNull { it.id == id && it.publicId.isNotEmpty() }
            ?.publicId.orEmpty(),
        favorite = contacts.firstOrNull { it.id == id }?.favorite == true)

    override fun onCleared() {
        call?.takeIf { !ending && it.endsWithApp(userId) }?.let { call ->
            // Record the unfinished call so its end request still goes out.
            settings.pendingEnd = call.id
            PrivetorPush.cancel(getApplication(), call.id)
        }
        // This also sends an end left pending from an earlier run.
        settings.pendingEnd.takeIf { it.isNotEmpty() }?.let { id ->
            PrivetorPush.enqueue(getApplication(), "end", id)
        }
        proximity.update(false)
        connectivity.unregisterNetworkCallback(networkCallback)
        stopMedia()
        stopReturning()
        encryption.clear()
        super.onCleared()
    }
}
