/*
 * Waits the tone's length plus half a second, then dismisses the unreached notice.
 */
package app.privetor.android

import kotlinx.coroutines.delay

internal suspend fun holdUnreached(tone: CallTone, model: ConnectedViewModel) {
  delay((tone.seconds * 1000).toLong() + 500L)
  model.dismissUnreached()
}
