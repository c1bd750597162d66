/*
 * Shows a bottom sheet that loads the user's invitation state from the view model and renders
 * counts, pending invitation codes and a create button from it. The view model holds the data and
 * the busy and error flags; every action (initial load, create, revoke, retry) goes through
 * `loadInvitations` with different arguments, and the sheet recomposes from those fields. Copy and
 * share act locally through the clipboard and a share chooser. Confirmation results and copy
 * feedback appear as capsules in a host laid over the bottom of the sheet.
 */
package app.privetor.android

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.os.PersistableBundle
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Bottom sheet listing the user's invitations, with actions to create, share, copy and revoke them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InvitationsSheet(vm: ConnectedViewModel, close: () -> Unit) {
    val context = LocalContext.current; val view = LocalView.current
    val snackbar = remember { SnackbarHostState() }; val scope = rememberCoroutineScope()
    // True only when touch exploration is on; a missing accessibility service also yields false.
    // The flag is passed to `showCapsule` with each message.
    val talkBack = context.getSystemService(AccessibilityManager::class.java)?.isTouchExplorationEnabled == true
    // Id of the invitation awaiting revoke confirmation; null means no dialog, and the menu's
    // revoke item sets it.
    val revocationId = remember { mutableStateOf<String?>(null) }

    // Keyed on `Unit`, so the load runs once when the sheet enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadInvitations() }
    // Keyed on everything the lambda captures except `snackbar`, which is itself remembered, so it
    // is rebuilt only when the context, view, scope or accessibility flag changes.
    val copy = remember(context, view, scope, talkBack) {
        { label: String, value: String, told: String ->
            val clip = ClipData.newPlainText(label, value)
            // Marks the clip as sensitive so the system clipboard preview can hide the copied code
            // or link.
            clip.description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
            context.getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
            view.feel(Haptic.SUCCESS)
            // The capsule is shown in the sheet's coroutine scope, so the click handler returns at
            // once.
            scope.launch { showCapsule(snackbar, told, MessageKind.SUCCESS, talkBack) }
        }
    }
    (revocationId.value)?.let { id ->
        // Revoking an invitation asks for confirmation first.
        val dismiss = remember { { revocationId.value = null } }
        // Clears the pending id before starting the revoke, so the dialog closes immediately
        // instead of staying up while the request runs.
        val reload = remember(vm, id) {
            { revocationId.value = null; vm.loadInvitations(revokeId = id) }
        }
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = {
                TextButton(
                    reload,
                    colors = ButtonDefaults.textButtonColors(contentColor = palette.destructive),
                ) { Text("Отозвать") }
            },
            dismissButton = { TextButton(dismiss) { Text("Отмена") } },
            title = { Text("Отозвать приглашение?") },
            text = { Text("Ссылка мгновенно перестанет работать. Безвозвратное действие требует отдельного подтверждения.") },
        )
    }
    // `skipPartiallyExpanded` opens the sheet straight to full height; dismissing it only calls
    // `close`.
    ModalBottomSheet(onDismissRequest = close, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp), containerColor = palette.surface, dragHandle = { BottomSheetDefaults.DragHandle() }) {
        // The outer `Box` lets the capsule host float over the bottom of the scrolling column.
        Box {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Пригласить друзей", Modifier.weight(1f).padding(start = 8.dp), style = MaterialTheme.typography.headlineSmall)
                    TextButton(close) { Text("Закрыть", color = palette.textSecondaryOnSoft) }
                }
                // Null until the first load succeeds, and then the whole block below is skipped.
                val state = vm.invitationState
                if (state != null) {
                    val remaining = state.getInt("remaining")
                    val pending = state.getJSONArray("pending")
                    // The two summary rows pass index 0 and 1 of a count of 2, the same index and
                    // count pair the pending rows use below.
                    GroupedRow(0, 2, color = palette.surfaceSoft, modifier = Modifier.padding(bottom = 2.dp)) {
                        Text("Осталось приглашений", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                        Text(remaining.toString(), Modifier.padding(end = 10.dp), color = palette.textSecondaryOnSoft, style = MaterialTheme.typography.bodyLarge.merge(tabularDigits))
                    }
                    GroupedRow(1, 2, color = palette.surfaceSoft) {
                        Text("Уже присоединились", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                        Text(state.getInt("used").toString(), Modifier.padding(end = 10.dp), color = palette.textSecondaryOnSoft, style = MaterialTheme.typography.bodyLarge.merge(tabularDigits))
                    }
                    Text("Одна ссылка — для одного человека. Приглашение расходуется после регистрации и действует 30 дней.", Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp), color = palette.textSecondary, style = MaterialTheme.typography.bodySmall)
                    // The section label is drawn only when at least one pending invitation exists.
                    if (pending.length() > 0) SectionLabel("Неиспользованные")
                    for (index in 0 until pending.length()) {
                        val invitation = pending.getJSONObject(index)
                        val code = invitation.getString("code"); val id = invitation.getString("id")
                        val url = "${vm.links}/i/$code"
                        // `remember` inside the loop is positional, so keying on the id resets the
                        // menu flag when a different invitation lands at this index, for example
                        // after the first one is revoked.
                        val menuOpen = remember(id) { mutableStateOf(false) }
                        Box {
                        // Disabled while a request runs; tapping the row opens the action menu
                        // rather than acting directly.
                        GroupedRow(index, pending.length(), color = palette.surfaceSoft, modifier = Modifier.padding(bottom = 2.dp), enabled = !vm.invitationBusy,
                            onClick = { menuOpen.value = true },
                            label = "Действия",
                        ) {
                            Text(code, Modifier.weight(1f), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.titleLarge)
                            // Sends the url as plain text through a system chooser, so the user
                            // picks the target app.
                            val share = remember(context, url) {
                                {
                                    val chooser = Intent(Intent.ACTION_SEND).setType("text/plain")
                                        .putExtra(Intent.EXTRA_TEXT, "Приглашаю тебя в Privetor $url")
                                    context.startActivity(Intent.createChooser(chooser, "Поделиться приглашением"))
                                }
                            }
                            IconButton(share, enabled = !vm.invitationBusy) {
                                Icon(Icons.Default.Share, null, tint = palette.textSecondary)
                            }
                        }
                        // Placed in the same `Box` as the row so the menu is anchored to that row.
                        DropdownMenu(menuOpen.value, { menuOpen.value = false }) {
                            DropdownMenuItem(text = { Text("Скопировать ссылку") }, onClick = { menuOpen.value = false; copy("Privetor", url, "Ссылка скопирована") })
                            DropdownMenuItem(text = { Text("Скопировать код") }, onClick = { menuOpen.value = false; copy("Privetor", code, "Код скопирован") })
                            // Each menu item closes the menu first; this one only records the id,
                            // and the dialog above takes over.
                            DropdownMenuItem(text = { Text("Отозвать", color = palette.destructive) }, onClick = { menuOpen.value = false; revocationId.value = id })
                        }
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    // Creation needs unused allowance beyond what is already pending, and pending
                    // is capped at 100; with remaining 5 and 2 pending it is enabled, with
                    // remaining 3 and 3 pending it is not.
                    val canCreate = !vm.invitationBusy && remaining > pending.length() && pending.length() < 100
                    val generate = remember(vm) { { vm.loadInvitations(create = true) } }
                    PillButton("Создать приглашение", onClick = generate, enabled = canCreate, modifier = Modifier.fillMaxWidth())
                    // `when` takes the first match, so with remaining 0 and no pending invitations
                    // only the exhausted message shows, not both.
                    when {
                        remaining == 0 -> Text("Приглашения закончились", Modifier.padding(start = 16.dp, top = 8.dp), color = palette.textSecondary, style = MaterialTheme.typography.bodySmall)
                        pending.length() >= remaining -> Text("Все приглашения созданы", Modifier.padding(start = 16.dp, top = 8.dp), color = palette.textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The bar appears only during the first load; once state exists, busy just
                // disables the controls.
                if (vm.invitationBusy && state == null) LinearProgressIndicator(Modifier.fillMaxWidth(), color = palette.accent)
                // Shown whether or not state exists; retry calls `loadInvitations` with no
                // arguments.
                vm.invitationError?.let { Box(Modifier.padding(top = 12.dp)) { val retry = remember(vm) { { vm.loadInvitations() } }; FormError(it, "Повторить" to retry) } }
            }
            // Drawn after the column so capsules render on top of the list.
            CapsuleHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(vertical = 8.dp))
        }
    }
}
