package app.privetor.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.BluetoothAudio
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.Cameraswitch
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Headset
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.PhoneInTalk
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.VideocamOff
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.delay

/** What the call screen shows, from the model's call, the dial in progress and the held notice. */
private enum class CallPhase { UNREACHED, PLACING, INCOMING, OUTGOING, IN_CALL, ENDED }

private fun ConnectedViewModel.callPhase(): CallPhase {
    val live = call
    val placing = outgoing != null && (live == null || live.terminal)
    return when {
        unreached != null -> CallPhase.UNREACHED
        placing -> CallPhase.PLACING
        live == null || live.terminal -> CallPhase.ENDED
        live.state == "ringing" && live.calleeId == userId -> CallPhase.INCOMING
        live.state == "ringing" -> CallPhase.OUTGOING
        else -> CallPhase.IN_CALL
    }
}

/** The other person's name. */
private fun ConnectedViewModel.callPeerName(): String {
    unreached?.let { return it.person.name }
    val placing = outgoing
    val live = call
    if (placing != null && (live == null || live.terminal)) return placing.person.name
    return live?.let { displayName(it.peer(userId)) }.orEmpty()
}

/** The line under the name: the state, or the media status while one is set. */
private fun ConnectedViewModel.callStatusLine(phase: CallPhase): String {
    val live = call
    return when (phase) {
        CallPhase.UNREACHED -> unreached?.text.orEmpty()
        CallPhase.PLACING -> "Соединяем…"
        CallPhase.INCOMING -> if (live?.hasVideo == true) "Входящий видеозвонок" else "Входящий звонок"
        CallPhase.ENDED -> live?.let { "${it.outcome(userId)} · ${callTime(it.createdAt)}" }.orEmpty()
        else -> when {
            live == null -> ""
            mediaStatus.isNotEmpty() -> mediaStatus
            connectionLost -> "Связь потеряна"
            else -> when (shownState(live)) {
                "ringing" -> "Вызов…"
                "connecting" -> "Соединение…"
                "reconnecting" -> "Восстанавливаем связь…"
                else -> ""
            }
        }
    }
}

/** The call's running length, ticking each second while it is connected. */
@Composable
private fun CallDuration(call: ServerCall?) {
    if (call?.connectedAt == null || call.terminal) return
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(call.id, call.connectedAt) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }
    Text(call.durationString(now), color = palette.textPrimary, style = MaterialTheme.typography.titleLarge.merge(tabularDigits))
}

/**
 * Where a video track is drawn. The media stand-in draws no picture, so the area stays blank; its
 * size and visibility still go to the track's sink visibility.
 */
@Composable
private fun VideoArea(track: VideoTrack, label: String, modifier: Modifier) {
    val visibility = remember(track) { ComposeVideoVisibility() }
    DisposableEffect(visibility) {
        visibility.setActive(true)
        onDispose { visibility.close() }
    }
    Box(
        modifier
            .background(Color.Black)
            .onGloballyPositioned { visibility.updateLayout(it.size.width, it.size.height, true) }
            .semantics { contentDescription = label },
    )
}

/** A round call control with its label below; the whole column is the button. */
@Composable
private fun CallControl(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    active: Boolean = false,
    enabled: Boolean = true,
    fill: Color? = null,
) {
    Column(
        Modifier
            .width(76.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .alpha(if (enabled) 1f else 0.4f)
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(
            Modifier
                .size(60.dp)
                .clip(CircleShape)
                .background(fill ?: if (active) palette.textPrimary else palette.glass),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, tint = if (fill != null) Color.White else if (active) palette.background else palette.textPrimary)
        }
        Text(label, color = palette.textPrimary, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

private fun audioIcon(device: AudioDevice?): ImageVector = when (device) {
    is AudioDevice.BluetoothHeadset -> Icons.Rounded.BluetoothAudio
    is AudioDevice.WiredHeadset -> Icons.Rounded.Headset
    is AudioDevice.Earpiece -> Icons.Rounded.PhoneInTalk
    else -> Icons.AutoMirrored.Rounded.VolumeUp
}

/**
 * The audio route: with two devices a tap switches to the other; with more, a menu lists them.
 * A headset in use is shown by name.
 */
@Composable
private fun AudioRouteControl(vm: ConnectedViewModel) {
    val devices = vm.audioDevices.orEmpty()
    val current = vm.audioDevice
    val headset = audioButtonHeadset(devices, current) { it.isHeadset }
    val target = current?.let { audioToggleTarget(devices, it) }
    val shown = headset ?: current
    var menu by remember { mutableStateOf(false) }
    Box {
        CallControl(
            audioIcon(shown),
            audioDeviceLabel(shown),
            { if (target != null) vm.selectAudioDevice(target) else menu = true },
            active = current is AudioDevice.Speakerphone || headset != null,
            enabled = devices.size > 1,
        )
        DropdownMenu(menu, { menu = false }) {
            devices.forEach { device ->
                DropdownMenuItem(
                    text = { Text(audioDeviceLabel(device)) },
                    leadingIcon = { Icon(audioIcon(device), null) },
                    trailingIcon = if (device == current) ({ Icon(Icons.Rounded.Check, "Выбрано") }) else null,
                    onClick = {
                        menu = false
                        vm.selectAudioDevice(device)
                    },
                )
            }
        }
    }
}

/**
 * The call screen: the peer, the state and length of the call, and the controls of its phase.
 * [withAccess] asks for the microphone (and the camera for video) before [start]ing or answering.
 */
@Composable
internal fun CallScreen(
    vm: ConnectedViewModel,
    withAccess: (Boolean, (Boolean) -> Unit) -> Unit,
    start: (ServerPerson, Boolean) -> Unit,
) {
    // Back leaves the call screen; the call goes on and the main screen offers the way back.
    BackHandler { vm.showCall = false }
    val phase = vm.callPhase()
    val live = vm.call
    val remote = vm.remoteVideo
    val local = vm.localVideo
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(palette.callBackgroundTop, palette.callBackgroundBottom))),
    ) {
        if (remote != null && phase == CallPhase.IN_CALL) {
            VideoArea(remote, "Видео собеседника", Modifier.fillMaxSize())
        }
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Spacer(Modifier.height(32.dp))
            Text(
                vm.callPeerName(),
                color = palette.textPrimary,
                style = MaterialTheme.typography.headlineMedium,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            val status = vm.callStatusLine(phase)
            if (status.isNotEmpty()) {
                Text(status, color = palette.textSecondary, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
            }
            if (phase == CallPhase.IN_CALL) CallDuration(live)
            if (phase == CallPhase.INCOMING && vm.incomingSilenced) {
                Text("Звук выключен", color = palette.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            if (phase == CallPhase.IN_CALL) CallSecurity(vm)
            Spacer(Modifier.weight(1f))
            if (phase == CallPhase.IN_CALL && live != null) VideoRequestOffer(vm, live, withAccess)
            when (phase) {
                CallPhase.UNREACHED -> UnreachedControls(vm, start)
                CallPhase.PLACING -> EndControls(vm, null, vm::cancelStart)
                CallPhase.OUTGOING -> EndControls(vm, live?.state, vm::endCall)
                CallPhase.INCOMING -> IncomingControls(vm, live, withAccess)
                CallPhase.IN_CALL -> InCallControls(vm, live, withAccess)
                CallPhase.ENDED -> Row(horizontalArrangement = Arrangement.Center) {
                    OutlinedPillButton("Закрыть", { if (live != null) vm.endCall() else vm.showCall = false })
                }
            }
            Spacer(Modifier.height(16.dp))
        }
        if (local != null && vm.camera && phase == CallPhase.IN_CALL) {
            VideoArea(
                local,
                "Ваше видео",
                Modifier
                    .align(Alignment.TopEnd)
                    .safeDrawingPadding()
                    .padding(16.dp)
                    .size(96.dp, 160.dp)
                    .clip(RoundedCornerShape(16.dp)),
            )
        }
    }
}

/** The verification code once the call is encrypted, and the warning when the peer's key changed. */
@Composable
private fun CallSecurity(vm: ConnectedViewModel) {
    val code = vm.securityCode
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.Lock, null, Modifier.size(16.dp), tint = palette.textSecondary)
        Text(
            if (vm.encryptionReady && !code.isNullOrEmpty()) "Код проверки $code" else "Устанавливаем защищённое соединение…",
            Modifier.weight(1f, fill = false),
            color = palette.textSecondary,
            style = MaterialTheme.typography.bodyMedium.merge(tabularDigits),
        )
    }
    if (vm.peerKeyChanged) {
        Row(
            Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(palette.glass)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.Warning, null, tint = palette.warning)
            Text(
                "Ключ собеседника изменился. Сверьте код проверки голосом.",
                color = palette.warning,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** A pending video request: ours waits, the peer's asks for an answer. */
@Composable
private fun VideoRequestOffer(vm: ConnectedViewModel, call: ServerCall, withAccess: (Boolean, (Boolean) -> Unit) -> Unit) {
    val request = call.videoRequest?.takeIf { it.pending() } ?: return
    if (request.from == vm.userId) {
        Text("Ждём согласия собеседника на видео…", color = palette.textSecondary, style = MaterialTheme.typography.bodyMedium)
        return
    }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(palette.glass)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Собеседник предлагает включить видео", color = palette.textPrimary, style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedPillButton("Отклонить", { vm.respondVideo(request.id, "decline") }, enabled = !vm.busy)
            PillButton("Включить видео", {
                withAccess(true) { allowed -> vm.respondVideo(request.id, if (allowed) "accept" else "decline") }
            }, height = 48.dp, enabled = !vm.busy)
        }
    }
}

@Composable
private fun UnreachedControls(vm: ConnectedViewModel, start: (ServerPerson, Boolean) -> Unit) {
    val unreached = vm.unreached ?: return
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedPillButton("Закрыть", vm::dismissUnreached)
        PillButton("Позвонить ещё раз", {
            vm.dismissUnreached()
            start(unreached.person, unreached.video)
        }, height = 48.dp)
    }
}

/** Our own call before it is answered: the route, and the button that withdraws or ends it. */
@Composable
private fun EndControls(vm: ConnectedViewModel, state: String?, end: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
        AudioRouteControl(vm)
        CallControl(Icons.Rounded.CallEnd, outgoingEndLabel(state), end, fill = palette.destructiveOnCall, enabled = !vm.ending)
    }
}

@Composable
private fun IncomingControls(vm: ConnectedViewModel, call: ServerCall?, withAccess: (Boolean, (Boolean) -> Unit) -> Unit) {
    val id = call?.id ?: return
    Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
        CallControl(Icons.Rounded.CallEnd, "Отклонить", vm::endCall, fill = palette.destructiveOnCall)
        if (call.hasVideo) {
            CallControl(Icons.Rounded.Videocam, "Видео", { withAccess(true) { video -> vm.acceptCall(video, id) } }, fill = palette.answer, enabled = !vm.busy)
        }
        CallControl(Icons.Rounded.Call, "Ответить", { withAccess(false) { vm.acceptCall(false, id) } }, fill = palette.answer, enabled = !vm.busy)
    }
}

@Composable
private fun InCallControls(vm: ConnectedViewModel, call: ServerCall?, withAccess: (Boolean, (Boolean) -> Unit) -> Unit) {
    if (call == null) return
    val ready = vm.mediaReady
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            CallControl(
                if (vm.microphone) Icons.Rounded.Mic else Icons.Rounded.MicOff,
                if (vm.microphone) "Микрофон" else "Микрофон выкл.",
                vm::toggleMic,
                active = !vm.microphone,
                enabled = ready && !vm.microphoneBusy,
            )
            if (call.hasVideo) {
                CallControl(
                    if (vm.camera) Icons.Rounded.Videocam else Icons.Rounded.VideocamOff,
                    if (vm.camera) "Камера" else "Камера выкл.",
                    { if (vm.camera) vm.toggleCamera(false) else withAccess(true) { allowed -> if (allowed) vm.toggleCamera(true) } },
                    active = vm.camera,
                    enabled = ready && !vm.cameraBusy,
                )
            } else {
                val waiting = call.videoRequest?.pending() == true
                CallControl(
                    Icons.Rounded.Videocam,
                    "Видео",
                    { withAccess(true) { allowed -> if (allowed) vm.requestVideo() } },
                    enabled = ready && !waiting && !vm.busy,
                )
            }
            if (vm.camera) CallControl(Icons.Rounded.Cameraswitch, "Сменить", vm::flipCamera, enabled = ready && !vm.cameraBusy)
            AudioRouteControl(vm)
        }
        CallControl(Icons.Rounded.CallEnd, outgoingEndLabel(call.state), vm::endCall, fill = palette.destructiveOnCall, enabled = !vm.ending)
    }
}

/** The small window of Picture-in-Picture: the peer's video, or the name and the length. */
@Composable
internal fun CallPictureInPicture(vm: ConnectedViewModel) {
    val phase = vm.callPhase()
    val remote = vm.remoteVideo
    Box(
        Modifier
            .fillMaxSize()
            .background(palette.callBackgroundBottom),
        contentAlignment = Alignment.Center,
    ) {
        if (remote != null && phase == CallPhase.IN_CALL) {
            VideoArea(remote, "Видео собеседника", Modifier.fillMaxSize())
        } else {
            Column(Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(vm.callPeerName(), color = palette.textPrimary, style = MaterialTheme.typography.titleMedium, maxLines = 2, textAlign = TextAlign.Center)
                if (phase == CallPhase.IN_CALL) CallDuration(vm.call) else {
                    Text(vm.callStatusLine(phase), color = palette.textSecondary, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
                }
            }
        }
    }
}
