package app.privetor.android

import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Shadows.shadowOf

/**
 * Compose's dispatcher for the main thread lives as long as the test JVM, while Robolectric empties
 * the main looper between tests: a dispatch it had posted when a test ended is dropped, its flag
 * stays set, and the next test's compositions would never run again. Clears those flags.
 */
fun resetComposeDispatch() {
    listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread)
        .map { it[ContinuationInterceptor] as AndroidUiDispatcher }.distinct()
        .forEach { dispatcher ->
            listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
                AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(dispatcher, false)
            }
        }
}

/**
 * The screen texts after a layout pass: Compose lays out on draw, and nothing draws under
 * Robolectric, so lazy lists would show no rows to the semantics tree without it.
 */
fun laidOut(): List<String> {
    // State written outside a composition reaches the recomposer by apply notifications; then a
    // frame or two of the main looper's clock, for the recomposer's frame callbacks.
    Snapshot.sendApplyNotifications()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(32))
    allWindowRoots().flatMap { composeRoots(it) }.forEach { it.measureAndLayoutForTest() }
    return screenTexts()
}
