// Stand-in for the LiveKit client SDK (io.livekit:livekit-android): no sound, no picture, no media on the
// network. Rooms meet through the stub server's /v1/media endpoints (see stubs/livekit/README.md).
package io.livekit.android

import android.content.Context
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.room.Room

/** Entry point: [init] once, then [create] a [Room] per call. */
object LiveKit {
    @Volatile
    private var appContext: Context? = null

    /** Remembers the application context; there is no native library to load here. */
    fun init(appContext: Context) {
        this.appContext = appContext.applicationContext ?: appContext
    }

    /** A new, unconnected room with [options]. */
    fun create(appContext: Context, options: RoomOptions = RoomOptions()): Room {
        init(appContext)
        return Room(this.appContext ?: appContext, options)
    }
}

/** Options of a room, fixed when it is created. */
data class RoomOptions(
    val adaptiveStream: Boolean = false,
    val dynacast: Boolean = false,
    val e2eeOptions: E2EEOptions? = null,
)

/** Options of one connect. With [autoSubscribe] false, remote tracks wait for setSubscribed(true). */
data class ConnectOptions(
    val autoSubscribe: Boolean = true,
)
