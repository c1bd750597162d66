/*
 * Maps each app haptic role to an Android feedback constant, using newer constants from API 30 or
 * 34 and older ones below, then plays it on a view.
 */
package app.privetor.android

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/** Maps an app Haptic to an Android constant for this API level. */
internal fun hapticConstant(haptic: Haptic, sdk: Int = Build.VERSION.SDK_INT): Int = when (haptic) {
    Haptic.SELECTION ->
        if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            HapticFeedbackConstants.SEGMENT_TICK
        } else {
            HapticFeedbackConstants.CLOCK_TICK
        }
    Haptic.TAP -> HapticFeedbackConstants.CONTEXT_CLICK
    Haptic.SUCCESS ->
        if (sdk >= Build.VERSION_CODES.R) {
            HapticFeedbackConstants.CONFIRM
        } else {
            // Below API 30, SUCCESS falls back to the TAP constant, so the two feel alike.
            HapticFeedbackConstants.CONTEXT_CLICK
        }
    Haptic.ATTENTION ->
        if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            HapticFeedbackConstants.GESTURE_THRESHOLD_ACTIVATE
        } else {
            HapticFeedbackConstants.LONG_PRESS
        }
    Haptic.ERROR ->
        if (sdk >= Build.VERSION_CODES.R) {
            HapticFeedbackConstants.REJECT
        } else {
            // Below their thresholds, ATTENTION and ERROR both fall back to LONG_PRESS.
            HapticFeedbackConstants.LONG_PRESS
        }
}

/** Fire an app haptic as device feedback on this view. */
internal fun View.feel(haptic: Haptic) {
    // The Boolean result of performHapticFeedback is dropped.
    performHapticFeedback(hapticConstant(haptic))
}
