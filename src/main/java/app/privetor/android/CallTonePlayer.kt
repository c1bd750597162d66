package app.privetor.android

import android.media.AudioManager
import android.media.ToneGenerator

/**
 * Plays the busy, unreachable and connecting tones with the system tone generator. Called on
 * every tick while a tone is wanted, each tone plays once until [stop] or another tone.
 */
class CallTonePlayer {
    private var generator: ToneGenerator? = null
    private var playing: CallTone? = null

    fun play(tone: CallTone) {
        if (tone == playing) return
        stop()
        val player = runCatching { ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80) }.getOrNull() ?: return
        generator = player
        player.startTone(
            when (tone) {
                CallTone.busy -> ToneGenerator.TONE_SUP_BUSY
                CallTone.unreachable -> ToneGenerator.TONE_SUP_CONGESTION
                CallTone.connecting -> ToneGenerator.TONE_SUP_CALL_WAITING
            },
            tone.durationMillis.toInt(),
        )
        playing = tone
    }

    fun stop() {
        generator?.stopTone()
        generator?.release()
        generator = null
        playing = null
    }
}
