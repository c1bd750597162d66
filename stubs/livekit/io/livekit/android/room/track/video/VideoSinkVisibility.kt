// Stand-in for the LiveKit client SDK (io.livekit:livekit-android): how visible a video sink is.
package io.livekit.android.room.track.video

import io.livekit.android.room.track.Track
import java.util.Observable

/** Tells a remote video track whether, and how large, its sink is shown. */
abstract class VideoSinkVisibility : Observable() {
    abstract fun isVisible(): Boolean

    abstract fun size(): Track.Dimensions

    /** Tells the observers (the track the sink is attached to) that visibility or size changed. */
    fun notifyChanged() {
        setChanged()
        notifyObservers()
    }

    /** The sink is gone; observers are dropped. */
    open fun close() {
        deleteObservers()
    }
}
