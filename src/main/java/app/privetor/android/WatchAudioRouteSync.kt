/*
 * Runs after each audio device change for a handler that is still in use. It resolves the user's
 * requested route against the new device list, switches to it when needed, and publishes the
 * device list and the shown device to the view model.
 */
package app.privetor.android

import com.twilio.audioswitch.AudioDevice
import io.livekit.android.audio.AudioSwitchHandler
import kotlin.jvm.internal.Ref

// Keeps a manually requested route selected as devices come and go and publishes the current device list.
internal class WatchAudioRouteSync(
    private val handler: AudioSwitchHandler,
    private val current: () -> Boolean,
    private val vm: ConnectedViewModel,
    private val previous: Ref.ObjectRef<List<AudioDevice>>,
) {
    suspend operator fun invoke() {
        val available = handler.availableAudioDevices
        val selected = handler.selectedAudioDevice
        if (!current() || available.isEmpty()) return
        val requested = vm.requestedAudio
        val resolved = requested?.let { manualAudio(it, previous.element, available, vm.knownAudio, AudioDevice::isHeadset) }
        vm.requestedAudio = resolved
        if (resolved != null && resolved != selected && available.contains(resolved)) {
            handler.selectDevice(resolved)
        }
        vm.knownAudio = vm.knownAudio - previous.element.filterNot { it in available }.toSet() + available
        previous.element = available
        vm.audioDevices = available
        // A requested headset that is gone is not shown, while other requested devices are shown
        // even when missing.
        vm.audioDevice = resolved?.takeIf { it in available || !it.isHeadset } ?: selected
    }
}
