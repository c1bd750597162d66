package app.privetor.android

import io.livekit.android.room.track.CameraPosition

const val UPDATE_REQUIRED = "Эта версия Privetor устарела"

private const val RESTORING = "Восстанавливаем связь…"

private const val MISSED_SEEN = "missedSeenAt"

/**
 * Volatile so a write from one thread is seen by others.
 */
@Volatile private var mediaWarm = false

/**
 * False maps to the back camera.
 */
private fun cameraSide(front: Boolean) = if (front) CameraPosition.FRONT else CameraPosition.BACK
