package app.privetor.android

/** An app-level haptic role, mapped to an Android HapticFeedbackConstants value by API level. */
enum class Haptic {
    /**
     * Each role needs a branch in hapticConstant, whose when must stay exhaustive.
     */
    SELECTION,
    TAP,
    SUCCESS,
    ATTENTION,
    ERROR,
}
