/*
 * Compose UI for exchanging contacts: a pair of audio/video call buttons, a QR scanner launcher,
 * and a bottom sheet that shows the user's own contact as a QR code. The scanner launcher passes
 * any scanned text to the view model's contact-link queue. It opens only while no active call is
 * running and the model is not busy. The sheet builds its share link from the view model's link
 * base and share token. That link feeds the QR image, the share intent and the clipboard copy, and
 * a local snackbar host shows the copy confirmation inside the sheet.
 */
package app.privetor.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.view.accessibility.AccessibilityManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch

@Composable
fun ContactCallButtons(enabled: Boolean, name: String, call: (Boolean) -> Unit) {
    // The whole row fades to 40% opacity when disabled, on top of each IconButton's own disabled
    // state.
    Row(Modifier.alpha(if (enabled) 1f else .4f)) {
        // Remembering on call keeps the click lambdas stable across recompositions; the audio
        // button passes false and the video button passes true.
        IconButton(onClick = remember(call) { { call(false) } }, enabled = enabled) {
            Icon(
                Icons.Rounded.Call, "Аудиозвонок, $name", tint = palette.accent)
        }
        IconButton(onClick = remember(call) { { call(true) } }, enabled = enabled) {
            Icon(
                Icons.Rounded.Videocam, "Видеозвонок, $name", tint = palette.accent)
        }
    }
}

@Composable
fun rememberContactScanner(vm: ConnectedViewModel): () -> Unit {
    val view = LocalView.current
    // The result callback is rebuilt only when vm or view change; contents is null when the scan
    // is cancelled, so nothing is queued then.
    val launcher = rememberLauncherForActivityResult(ScanContract(), remember(vm, view) {
        { result: ScanIntentResult ->
            result.contents?.let { content ->
                if (contactToken(content, vm.links) != null) view.feel(Haptic.SUCCESS)
                // The link is queued whether or not contactToken recognised it; only the success
                // haptic depends on that check.
                vm.queueContactLink(content)
            }
        }
    })
    return remember(vm, launcher) {
        {
            // Reading vm.call once into a local lets the null and terminal checks apply to the
            // same value.
            val call = vm.call
            // Scanning starts only with no call or a terminal one and a non-busy model; otherwise
            // the click silently does nothing. Options restrict to QR codes, hide the prompt, mute
            // the beep and allow rotation.
            if ((call == null || call.terminal) && !vm.busy) launcher.launch(
                ScanOptions()
                    .setCaptureActivity(ContactScannerActivity::class.java)
                    .setDesiredBarcodeFormats("QR_CODE")
                    .setPrompt("")
                    .setBeepEnabled(false)
                    .setOrientationLocked(false)
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyContactSheet(vm: ConnectedViewModel, close: () -> Unit) {
    val context = LocalContext.current
    // With links L and share token T the link is "L/c/T"; the same string is encoded, shared and
    // copied.
    val link = "${vm.links}/c/${vm.shareToken}"
    // The 640×640 px QR bitmap is re-encoded only when the link changes. An encoding failure
    // becomes null, and the image is then simply left out of the card.
    val bitmap = remember(link) {
        runCatching {
            BarcodeEncoder().encodeBitmap(link, BarcodeFormat.QR_CODE, 640, 640).asImageBitmap()
        }.getOrNull()
    }
    // A snackbar host local to the sheet, so the copy confirmation appears over the sheet rather
    // than the screen beneath it.
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    // Read on every recomposition; a missing AccessibilityManager counts as TalkBack off.
    val talkBack = context.getSystemService(AccessibilityManager::class.java)
        ?.isTouchExplorationEnabled == true
    // Skipping the partial state makes the sheet open, and collapse, straight between fully
    // expanded and hidden.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp),
        containerColor = palette.background,
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        // The Box lets CapsuleHost overlay the scrolling column instead of taking layout space in
        // it.
        Box {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Мой контакт",
                        Modifier
                            .weight(1f)
                            .padding(start = 8.dp),
                        style = MaterialTheme.typography.headlineSmall
                    )
                    TextButton(onClick = close) { Text("Закрыть") }
                }
                // The card is always white and its text uses LightColors, so the QR code and
                // labels keep the same contrast whatever palette is active.
                Column(
                    Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.White)
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    bitmap?.let {
                        Image(
                            it,
                            "QR-код вашего контакта Privetor",
                            Modifier.size(232.dp))
                    }
                    Text(
                        vm.name, color = LightColors.textPrimary, textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.headlineSmall)
                    // Tabular digits give every digit the same width so the formatted ID does not
                    // shift between values.
                    Text(
                        "ID ${formattedPublicId(vm.publicId)}",
                        color = LightColors.textPrimary,
                        style = MaterialTheme.typography.bodyMedium.merge(tabularDigits)
                    )
                }
                Spacer(Modifier.height(8.dp))
                // The shared text carries both the link and the formatted ID, sent through a
                // system chooser as plain text.
                PillButton(
                    "Поделиться контактом", remember(context, link, vm) {
                        {
                            context.startActivity(
                                Intent.createChooser(
                                    Intent(Intent.ACTION_SEND)
                                        .setType("text/plain")
                                        .putExtra(
                                            Intent.EXTRA_TEXT,
                                            "Мой контакт в Privetor: $link\nID ${formattedPublicId(vm.publicId)}"
                                        ),
                                    "Поделиться контактом"
                                )
                            )
                        }
                    }, Modifier.fillMaxWidth(), icon = Icons.Rounded.Share)
                OutlinedPillButton(
                    "Скопировать ссылку",
                    remember(context, link, view, scope, talkBack) {
                        {
                            context.getSystemService(ClipboardManager::class.java)
                                .setPrimaryClip(ClipData.newPlainText("Контакт Privetor", link))
                            view.feel(Haptic.SUCCESS)
                            // Launched in the composition's scope, which is cancelled when the
                            // sheet leaves composition, so a pending capsule is dropped on close.
                            scope.launch {
                                showCapsule(
                                    snack,
                                    "Ссылка скопирована",
                                    MessageKind.SUCCESS,
                                    talkBack)
                            }
                        }
                    }, Modifier.fillMaxWidth())
            }
            // Declared after the Column, so it draws on top, pinned to the bottom centre of the
            // sheet.
            CapsuleHost(snack, Modifier
                .align(Alignment.BottomCenter)
                .padding(vertical = 8.dp))
        }
    }
}
