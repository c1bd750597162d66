package app.privetor.android

import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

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

/** Whether some text on screen, after a layout pass, contains [text]. */
fun showing(text: String) = laidOut().any { it.contains(text) }

/** Types into the last text field on screen (the one in the newest dialog). */
fun typeLast(value: String) {
    laidOut()
    val field = allWindowRoots().flatMap { nodes(it) }.last { it.config.getOrNull(SemanticsActions.SetText) != null }
    field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
    laidOut()
}

/**
 * Clicks the innermost clickable node holding a node whose text is exactly [label]; with
 * [lastWindow], only in the newest window (a dialog over a sheet).
 */
fun tap(label: String, lastWindow: Boolean = false) {
    laidOut()
    val roots = allWindowRoots().let { if (lastWindow) listOf(it.last()) else it }
    fun SemanticsNode.size(): Int = 1 + children.sumOf { it.size() }
    fun SemanticsNode.holds(): Boolean = text() == label || children.any { it.holds() }
    val node = roots.flatMap { nodes(it) }
        .filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.holds() }
        .minByOrNull { it.size() } ?: fail("no clickable '$label' in ${screenTexts()}").let { return }
    node.config[SemanticsActions.OnClick].action?.invoke()
    // A bounded wait: idle() never returns while an animation asks for frame after frame.
    laidOut()
}
