/*
 * Waits the tone's length plus half a second, then stops hangup beeps.
 */
package app.privetor.android

import kotlinx.coroutines.delay

internal suspend fun holdHangupBeeps(tone: CallTone, model: ConnectedViewModel) {
  delay((tone.seconds * 1000).toLong() + 500L)
  model.stopHangupBeeps()
}
