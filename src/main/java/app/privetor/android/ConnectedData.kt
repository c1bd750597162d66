package app.privetor.android

import io.livekit.android.events.DisconnectReason
import org.json.JSONObject

/**
 * An explicit JSON null, a missing key and an empty string all give null.
 */
fun JSONObject.nullable(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf(String::isNotEmpty)

/**
 * Equal versions of the same call are rejected; only a strictly newer version replaces it.
 */
fun shouldApplyCall(current: ServerCall?, incoming: ServerCall): Boolean =
    current == null || current.id != incoming.id || incoming.version > current.version

/**
 * An empty pendingEnd never matches, even against a null call.
 */
fun callEnding(pendingEnd: String, call: ServerCall?): Boolean = pendingEnd.isNotEmpty() && pendingEnd == call?.id

/** What a media drop leads to once the server check is back. */
internal enum class DropOutcome { RETURN, REMOVED }

/**
 * After the media of call [id] dropped: nothing when the call is no longer the current joinable
 * one or is being ended; REMOVED when the server took this device out of the room; otherwise
 * RETURN, unless a join is already running, an encryption check decides the call, or this device
 * no longer holds the call's media permission.
 */
internal fun droppedMediaOutcome(
    id: String,
    call: ServerCall?,
    ending: Boolean,
    joining: Boolean,
    checking: Boolean,
    permitted: Boolean,
    removed: Boolean,
): DropOutcome? = when {
    ending || call == null || call.id != id || !call.joinable -> null
    removed -> DropOutcome.REMOVED
    joining || checking || !permitted -> null
    else -> DropOutcome.RETURN
}

/**
 * Picture-in-Picture is offered while this device is in the media room of a live call that is
 * not being ended and there is a picture to show: the peer's video or the own camera.
 */
internal fun callPictureInPicture(
    call: ServerCall?,
    inRoom: Boolean,
    ending: Boolean,
    remoteVideo: Boolean,
    camera: Boolean,
): Boolean = call != null && call.joinable && inRoom && !ending && (remoteVideo || camera)

/** The picture is gone for good, with no call left to show: none, ended, or being ended. */
internal fun callPictureInPictureGone(call: ServerCall?, ending: Boolean): Boolean =
    call == null || call.terminal || ending

/**
 * A dropped call may be joined again when it is still joinable, this device placed or answered
 * it, the encryption state still belongs to it, no join or room is already there, no check is
 * running and it is not being ended.
 */
internal fun canReturnToCall(
    call: ServerCall?,
    permittedCall: String?,
    encryptionCallId: String?,
    joining: Boolean,
    checking: Boolean,
    ending: Boolean,
): Boolean = call != null && call.joinable && permittedCall == call.id && encryptionCallId == call.id &&
    !joining && !checking && !ending

/**
 * The call still runs on the server, but this device has lost its media for good: the call was
 * not placed or answered here in this run (or its permission was withdrawn), and no check or end
 * is under way.
 */
internal fun callConnectionLost(call: ServerCall?, permittedCall: String?, checking: Boolean, ending: Boolean): Boolean =
    call != null && call.joinable && permittedCall != call.id && !checking && !ending

/**
 * A lost call is ended from here, unless the server itself removed this device from its media:
 * then the server's own update ends it, and this device does not end a call that may go on
 * elsewhere.
 */
internal fun endsLostCall(
    call: ServerCall,
    permittedCall: String?,
    removedCall: String?,
    checking: Boolean,
    ending: Boolean,
): Boolean = callConnectionLost(call, permittedCall, checking, ending) && removedCall != call.id

/** The status shown while media returns: a call that had connected is being restored. */
internal fun returningStatus(call: ServerCall): String =
    if (call.connectedAt == null) "Соединяем…" else "Восстанавливаем связь…"

/**
 * The server refused the media of a call (a client error such as a call no longer joinable or
 * another device), so returning to it would not help; failures that can clear up are not refusals.
 */
internal fun mediaRefused(error: Throwable): Boolean = error is ApiFailure && !error.temporary

/** The room was left because the server removed this participant or closed the room. */
internal fun mediaRemovedByServer(reason: DisconnectReason?): Boolean = when (reason) {
    DisconnectReason.PARTICIPANT_REMOVED,
    DisconnectReason.ROOM_DELETED,
    DisconnectReason.ROOM_CLOSED,
    DisconnectReason.DUPLICATE_IDENTITY -> true
    else -> false
}

/**
 * The message for a session ended because the account signed in on another device, naming that
 * device when it is known.
 */
internal fun replacedText(device: String?): String =
    device?.trim()?.takeIf(String::isNotEmpty)
        ?.let { "Выполнен вход в аккаунт на другом устройстве: $it. Если это были не вы, смените пароль." }
        ?: "Выполнен вход в аккаунт на другом устройстве. Если это были не вы, смените пароль."

/**
 * The screen goes dark by the ear: an audio call without video on the earpiece, not being ended,
 * that is live, or still rings on the caller's side (the callee needs the screen to answer).
 */
internal fun shouldBlankCallScreen(
    state: String?,
    outgoing: Boolean,
    audioOnly: Boolean,
    earpiece: Boolean,
    ending: Boolean,
): Boolean = !ending && audioOnly && earpiece &&
    (state in setOf("connecting", "active", "reconnecting") || state == "ringing" && outgoing)
