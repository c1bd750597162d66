package app.privetor.android

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class ConnectedViewModel(application: Application) : AndroidViewModel(application) {
  private var microphoneMissing = 0
  private var microphoneSync: Job? = null
  private var cameraSwitchAt = 0L
  private var ringingAudio: AudioSwitchHandler? = null
  internal val ownGate = OwnTrackGate()
  private val ownTracks = mutableListOf<Track>()

  internal var requestedAudio: AudioDevice? = null

  /** Повторная публикация не должна открыть локальную камеру до подтверждения. */
  internal suspend fun publishCamera(r: Room): Boolean {
    val lp = r.localParticipant
    // Повтор того же проверяемого действия не создает второй capture и не трогает чужой source.
    if (lp.getTrackPublication(Track.Source.CAMERA) != null) return lp.setCameraEnabled(true)
    // Этот track остается disabled до подтверждения; иначе preview обойдет gate owner-control.
    val track = lp.orCreateDefaultVideoTrack.also { it.enabled = false }
    var confirmed = false
    try {
      track.start()
      track.startCapture()
      confirmed = lp.publishVideoTrack(track)
    } finally {
      // Any failure or exception before a confirmed publish stops both capture and the track, so
      // no camera stays open without a publication.
      if (!confirmed) {
        track.stopCapture()
        track.stop()
      }
    }
    if (!confirmed) return false
    ownTracks += track
    (lp.trackPublications.values.firstOrNull { it.track === track } as? LocalTrackPublication)
      ?.let { ownPublished(r, it) }
    return true
  }

  // Confirmations for a room that has since been replaced are ignored.
  internal fun ownPublished(r: Room, publication: LocalTrackPublication) {
    if (room !== r) return
    ownGate.confirmed(publication.sid, SystemClock.elapsedRealtime())
    gateOwnTracks(r)
  }

  internal fun gateOwnTracks(r: Room) {
    if (room === r && r.state == Room.State.CONNECTED) {
      val now = SystemClock.elapsedRealtime()
      r.localParticipant.trackPublications.values.forEach { pub ->
        val publication = pub as? LocalTrackPublication ?: return@forEach
        val track = publication.track ?: return@forEach
        // A muted publication stays disabled even when its gate is open.
        val enabled = !publication.muted && ownGate.open(publication.sid, now)
        // Only changed values are written.
        if (track.enabled != enabled) track.enabled = enabled
      }
    }
  }

  /**
   * Only tracks created by publishCamera are disabled; other tracks keep their state.
   */
  internal fun holdOwnTracks() { ownTracks.forEach { it.enabled = false } }

  internal fun syncMicrophone(r: Room) {
    if (!mediaReady || microphoneBusy) return
    if (microphoneSync?.isActive == true || r.state != Room.State.CONNECTED) return
    val microphones = r.localParticipant.trackPublications.values
      .filterIsInstance<LocalTrackPublication>()
      .filter { it.source == Track.Source.MICROPHONE && it.track != null }
    // Only the first microphone publication is kept; any further ones are unpublished.
    microphones.drop(1).forEach { stale -> stale.track?.let { r.localParticipant.unpublishTrack(it) } }
    microphones.firstOrNull()?.let { if (it.muted == microphone) it.muted = !microphone }
    // След три поредни проверки без микрофонна публикация тя се публикува отново.
    microphoneMissing = if (microphones.isEmpty()) microphoneMissing + 1 else 0
    if (microphoneMissing < 3) return
    // The count is reset before launching, so a failed attempt is retried only after three further
    // misses.
    microphoneMissing = 0
    microphoneSync = viewModelScope.launch {
      // Cancellation is rethrown so that scope cancellation still ends the job; other failures are
      // dropped and left to the miss counter.
      try { publishMicrophoneTrack(r, microphone) } catch (e: CancellationException) { throw e } catch (e: Exception) {}
    }
  }

  // Всяка микрофонна команда работи върху същия room object, от който идва решението.
  fun toggleMic() = mediaAction(Track.Source.MICROPHONE) { captured ->
    val enabled = !microphone
    val activeCall = call?.id
    if (captured.localParticipant.getTrackPublication(Track.Source.MICROPHONE) == null) {
      if (enabled) check(publishMicrophoneTrack(captured, true))
    } else check(captured.localParticipant.setMicrophoneEnabled(enabled))
    // The state is stored only if the same call is still current after the suspending work, so a
    // result from an earlier call cannot change a newer one.
    if (call?.id == activeCall) setMicrophone(enabled)
  }

  fun toggleCamera(enabled: Boolean = !camera) =
    mediaAction(Track.Source.CAMERA) { captured ->
      if (captured.localParticipant.getTrackPublication(Track.Source.CAMERA) == null) {
        if (enabled) check(publishCamera(captured))
      } else check(captured.localParticipant.setCameraEnabled(enabled))
    }

  fun flipCamera() {
    val video = localVideo as? LocalVideoTrack ?: return
    val now = SystemClock.elapsedRealtime()
    // An unknown position counts as front.
    val current = video.options.position ?: CameraPosition.FRONT
    // While the reported position still differs from the stored side within 3 s of the last
    // switch, another flip is ignored, so it cannot start from a position that has not caught up.
    if (current != cameraSide(frontCamera) && now - cameraSwitchAt < 3_000L) return
    val next = if (current == CameraPosition.FRONT) CameraPosition.BACK else CameraPosition.FRONT
    cameraSwitchAt = now
    video.switchCamera(position = next)
    setFrontCamera(next == CameraPosition.FRONT)
    // Следващите camera publications трябва да стартират с последната избрана посока.
    room?.let { it.videoTrackCaptureDefaults = it.videoTrackCaptureDefaults.copy(position = next) }
  }

  // Within 3 s of a switch the native position may still lag behind and is not taken over.
  internal fun syncCameraSide() {
    val track = localVideo as? LocalVideoTrack ?: return
    val native = track.options?.position ?: return
    if (native != cameraSide(frontCamera) &&
      SystemClock.elapsedRealtime() - cameraSwitchAt >= 3_000L
    ) setFrontCamera(native == CameraPosition.FRONT)
  }

  fun selectAudioDevice(device: AudioDevice) {
    // Without a room, the ringing handler receives the selection.
    val handler = room?.audioSwitchHandler
      ?: ringingAudio ?: return
    if (device !in audioDevices) {
      feel(Haptic.ATTENTION)
      setNotice("Устройство отключено")
      return
    }
    // Запоминаем выбор пользователя перед переключением.
    requestedAudio = device
    handler.selectDevice(device)
  }

  private fun watchAudio(handler: AudioSwitchHandler, current: () -> Boolean) {
    var known = emptyList<AudioDevice>()
    // Всеки callback се обработва на Main.
    handler.registerAudioDeviceChangeListener { _, _ ->
      viewModelScope.launch(Dispatchers.Main) {
        // Once current() is false, callbacks are ignored and known is not updated.
        if (current()) {
          val devices = handler.availableAudioDevices
          val removed = known.any { it !in devices }
          // Since known starts empty, the first callback counts every device as added and may
          // reselect the requested one.
          val added = devices.any { it !in known }
          known = devices
          if (removed) feel(Haptic.ATTENTION)
          if (added) requestedAudio?.takeIf { it in devices }?.let(handler::selectDevice)
        }
      }
    }
  }

}
