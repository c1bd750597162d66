/*
 * Reports a video sink's laid-out size and whether it is visible, based on layout updates and an
 * active switch. Each real change calls notifyChanged so the sink can react.
 */
package app.privetor.android

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.video.VideoSinkVisibility
import kotlin.ranges.coerceAtLeast

class ComposeVideoVisibility : VideoSinkVisibility() {
    @Volatile private var dimensions = Track.Dimensions(0, 0)
    @Volatile private var active = false
    @Volatile private var onScreen = false

    override fun size(): Track.Dimensions = dimensions
    /**
     * A zero width or height counts as hidden, even when the sink is active and on screen.
     */
    override fun isVisible(): Boolean = active && onScreen && dimensions.width > 0 && dimensions.height > 0

    fun updateLayout(width: Int, height: Int, visible: Boolean) {
        // Negative sizes are clamped to zero before comparing.
        val next = Track.Dimensions(width.coerceAtLeast(0), height.coerceAtLeast(0))
        // Repeated identical layout passes return here, so notifyChanged fires only on a real
        // change.
        if (next == dimensions && visible == onScreen) return
        dimensions = next
        onScreen = visible
        notifyChanged()
    }

    fun setActive(value: Boolean) {
        if (value == active) return
        active = value
        notifyChanged()
    }

    override fun close() {
        active = false
        onScreen = false
        super.close()
    }
}
