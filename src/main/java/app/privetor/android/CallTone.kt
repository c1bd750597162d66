package app.privetor.android

/**
 * The spoken tones of a call, each played once for [seconds]: busy after a decline or a hang-up,
 * unreachable for a call that never reached the callee, connecting while the call is set up.
 */
enum class CallTone(val seconds: Double) {
    busy(2.5),
    unreachable(1.0),
    connecting(1.0);

    /** The tone's length in milliseconds: 2.5 s gives 2500. */
    val durationMillis: Long get() = (seconds * 1_000).toLong()
}
