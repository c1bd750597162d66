package app.privetor.android

import android.content.Context
import android.os.PowerManager

/**
 * Turns the screen off while the phone is held to the ear: a proximity wake lock held during an
 * audio call on the earpiece.
 */
class CallProximity(context: Context) {
    private val power = context.applicationContext.getSystemService(PowerManager::class.java)
    private var lock: PowerManager.WakeLock? = null

    fun setScreenOff(screenOff: Boolean) = update(screenOff)

    /** Holds the proximity lock while [active], and releases it otherwise. */
    @Synchronized
    fun update(active: Boolean) {
        if (!active) {
            // The screen comes back only once nothing is near the sensor.
            lock?.takeIf { it.isHeld }?.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
            lock = null
            return
        }
        if (lock?.isHeld == true || power == null) return
        if (!power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
        lock = power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "privetor:proximity").apply {
            setReferenceCounted(false)
            acquire()
        }
    }
}
