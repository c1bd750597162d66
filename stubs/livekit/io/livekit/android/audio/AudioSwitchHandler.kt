// Stand-in for the LiveKit client SDK (io.livekit:livekit-android): the audio route handler. It hands
// on to com.twilio:audioswitch's AudioSwitch, which runs here, for the devices and the selection.
package io.livekit.android.audio

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch
import java.util.concurrent.CopyOnWriteArrayList

/** Audio routing over [AudioSwitch]; settings take effect on [start]. */
class AudioSwitchHandler(private val context: Context) {
    var loggingEnabled = false

    /** Told of every change of the available devices or the selected one. */
    var audioDeviceChangeListener: ((List<AudioDevice>, AudioDevice?) -> Unit)? = null

    /** Device classes in order of preference; a change while started restarts the switch with it. */
    var preferredDeviceList: List<Class<out AudioDevice>>? = null
        set(value) {
            field = value
            onMain {
                if (audioSwitch != null) {
                    stopSwitch()
                    startSwitch()
                }
            }
        }

    private val listeners = CopyOnWriteArrayList<(List<AudioDevice>, AudioDevice?) -> Unit>()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    @Volatile
    private var audioSwitch: AudioSwitch? = null

    val selectedAudioDevice: AudioDevice?
        get() = audioSwitch?.selectedAudioDevice

    val availableAudioDevices: List<AudioDevice>
        get() = audioSwitch?.availableAudioDevices ?: emptyList()

    fun start() = onMain { if (audioSwitch == null) startSwitch() }

    fun stop() = onMain { stopSwitch() }

    fun selectDevice(audioDevice: AudioDevice?) = onMain { audioSwitch?.selectDevice(audioDevice) }

    fun registerAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        listeners.add(listener)
    }

    fun unregisterAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        listeners.remove(listener)
    }

    private fun startSwitch() {
        val preferred = preferredDeviceList
        val switch = if (preferred != null) {
            AudioSwitch(context, loggingEnabled = loggingEnabled, preferredDeviceList = preferred)
        } else {
            AudioSwitch(context, loggingEnabled = loggingEnabled)
        }
        audioSwitch = switch
        switch.start { devices, selected ->
            audioDeviceChangeListener?.invoke(devices, selected)
            listeners.forEach { it(devices, selected) }
        }
        switch.activate()
    }

    private fun stopSwitch() {
        audioSwitch?.stop()
        audioSwitch = null
    }

    /** AudioSwitch is driven from the main thread. */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }
}
