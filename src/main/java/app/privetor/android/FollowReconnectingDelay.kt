/*
 * After the delay, recomputes whether the reconnecting notice shows for the current call, using
 * the monotonic clock.
 */
package app.privetor.android

import android.os.SystemClock

import kotlinx.coroutines.delay

internal suspend fun followReconnectingDelay(delayMillis: Long, model: ConnectedViewModel) {
  delay(delayMillis)
  val current = model.call
  model.reconnectingShown = model.reconnectingGrace.shown(current, SystemClock.elapsedRealtime())
}
