package app.privetor.android

import com.twilio.audioswitch.AudioDevice

// How long delivery must have been known before the caller hears the ringback.
const val RING_DELAY_MILLIS = 1_000L

/// Whether the caller should hear the ringback: the call is the expected one, placed by us,
/// still ringing, received by the callee, and its ring time has not run out.
fun ServerCall.shouldPlayRingback(expectedId: String, userId: String, now: Long = System.currentTimeMillis()): Boolean =
    id == expectedId &&
        callerId == userId &&
    state == "ringing" &&
        receivedAt != null &&
        remainingRingMillis(now) > 0

/**
 * The tone for our outgoing call while it rings. It is null unless this is the expected call,
 * placed by userId, still ringing, with ring time left. Otherwise it is RINGBACK or CONNECTING.
 */
internal fun ServerCall.ringingTone(
    expectedId: String,
    userId: String,
    deliveredFor: Long?,
    now: Long = System.currentTimeMillis(),
): RingingTone? {
    if (id != expectedId) return null
    if (callerId != userId) return null
    if (state != "ringing") return null
    if (remainingRingMillis(now) <= 0) return null
    // shouldPlayRingback also needs receivedAt to be set, so deliveredFor alone is not enough. For
    // example, deliveredFor 999 gives CONNECTING and 1000 gives RINGBACK.
    return when {
        // Ringback only once delivery has been known for at least the ring delay.
        shouldPlayRingback(expectedId, userId, now) && deliveredFor != null &&
            deliveredFor >= RING_DELAY_MILLIS -> RingingTone.RINGBACK
        // Otherwise the call is still connecting.
        else -> RingingTone.CONNECTING
    }
}

/** The busy tone for a completed call that was not ended on this side, or null. */
fun ServerCall.hangupTone(endedHere: Boolean): CallTone? =
    if (terminal && reason == "completed" && !endedHere) CallTone.busy else null

/** For our own ended call that never connected: the label to show and the tone to play,
 *  chosen by the end reason, or null when none applies. */
fun ServerCall.unreached(userId: String): Pair<String, CallTone>? {
    // Only our own calls that ended without ever connecting qualify.
    if (!terminal || callerId != userId || connectedAt != null) return null
    // A no_answer after the callee received the call shows nothing. Only one that was never
    // received counts as unavailable.
    return when (reason) {
        "unavailable", "session_ended" -> UNAVAILABLE to CallTone.unreachable
        "no_answer" -> if (receivedAt == null) UNAVAILABLE to CallTone.unreachable else null
        "declined" -> BUSY to CallTone.busy
        else -> null
    }
}

const val UNAVAILABLE = "Абонент недоступен"

const val BUSY = "Занято"

/**
 * A Bluetooth headset with a blank name falls back to the generic Bluetooth label. Device kinds
 * not listed get the catch-all label.
 */
fun audioDeviceLabel(device: AudioDevice?): String = when (device) {
    is AudioDevice.BluetoothHeadset -> device.name.ifBlank { "Bluetooth" }
    is AudioDevice.WiredHeadset -> "Наушники"
    is AudioDevice.Speakerphone -> "Динамик"
    is AudioDevice.Earpiece -> "Телефон"
    else -> "Звук"
}

/** The current device when it is a headset and more than two devices are available, else null. */
internal fun <T> audioButtonHeadset(devices: List<T>, current: T?, isHeadset: (T) -> Boolean): T? =
    if (current != null && devices.size > 2 && isHeadset(current)) current else null

/** The two-device route's other end, or null. */
internal fun <T> audioToggleTarget(devices: List<T>, current: T): T? =
    if (devices.size == 2) devices.firstOrNull { it != current } else null

/** The device to route to: the first headset that is neither in [previous] nor in [known];
 *  otherwise the manual `requested` pick, or null when that pick has just disappeared. */
internal fun <T> manualAudio(
    requested: T,
    previous: List<T>,
    devices: List<T>,
    known: Set<T>,
    isHeadset: (T) -> Boolean,
): T? = devices.firstOrNull { isHeadset(it) && it !in previous && it !in known }
    ?: if (requested in previous && requested !in devices) null else requested

val AudioDevice.isHeadset: Boolean
    get() = this is AudioDevice.BluetoothHeadset || this is AudioDevice.WiredHeadset

/** The preferred audio device order for a call; video calls favour the speakerphone. */
internal fun preferredAudioDevices(video: Boolean) = listOf(
    AudioDevice.BluetoothHeadset::class.java,
    AudioDevice.WiredHeadset::class.java,
    if (video) AudioDevice.Speakerphone::class.java else AudioDevice.Earpiece::class.java,
    if (video) AudioDevice.Earpiece::class.java else AudioDevice.Speakerphone::class.java,
)
