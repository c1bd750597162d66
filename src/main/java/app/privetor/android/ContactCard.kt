/*
 * Builds a contact's modal bottom sheet from view-model state, and helpers that draw its tiles and
 * rows. On each recomposition it looks up the person, their saved contact, their block status and
 * their recent calls. Three saveable flags open the rename, block and remove dialogs. While shown,
 * the sheet counts itself in vm.openCards and routes view-model notices and errors to its own
 * snackbar host, drawn over the scrolling content. CardTiles and CardTileView lay out the action
 * tiles by font scale, and CardRow and CardAction draw stacked rows shaped by their index and
 * count.
 */
package app.privetor.android

import android.content.ClipData
import android.content.ClipboardManager
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// Contact card: header, audio/video tiles, recent calls and destructive actions.
// Global notices are rendered inside the sheet.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactSheet(
    vm: ConnectedViewModel,
    personId: String,
    start: (ServerPerson, Boolean) -> Unit,
    close: () -> Unit,
) {
    // A null contact marks a stranger: it drives the saved flag, the subtitle, the third tile and
    // whether the remove action appears.
    val person = vm.person(personId)
    val contact = vm.contacts.firstOrNull { it.id == personId }
    val saved = contact != null
    val blocked = vm.blocks.any { it.id == personId }
    // When the card shows the signed-in user, the edit button, the action tiles and the whole
    // danger zone are hidden.
    val isYou = personId == vm.userId
    // With the default limit, at most five calls with this person are shown, in the order
    // vm.history holds them.
    val recent = recentCalls(vm.history, vm.userId, personId)

    // Keyed by personId, so the three dialog flags survive configuration changes but start false
    // again when the sheet is recomposed for a different person.
    var renaming by rememberSaveable(personId) { mutableStateOf(false) }
    var confirmBlock by rememberSaveable(personId) { mutableStateOf(false) }
    var confirmRemove by rememberSaveable(personId) { mutableStateOf(false) }

    val context = LocalContext.current
    val view = LocalView.current
    // A host local to the sheet, so capsules appear above the sheet content rather than behind the
    // modal.
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Whether TalkBack (touch exploration) is on.
    val talkBack = LocalContext.current.getSystemService(AccessibilityManager::class.java)?.isTouchExplorationEnabled == true

    // The Unit key runs this once per time the sheet enters composition, so each open card adds
    // exactly one to the shared counter and removes it on dispose.
    DisposableEffect(Unit) {
        vm.openCards += 1
        onDispose {
            // The counter is clamped at zero, so an extra dispose cannot push it negative. When
            // the last open card leaves, vm.drainErrorIfReady is called.
            vm.openCards = (vm.openCards - 1).coerceAtLeast(0)
            if (vm.openCards == 0) vm.drainErrorIfReady()
        }
    }

    // Global notices are shown in the sheet's own capsule host.
    LaunchedEffect(vm.notice) {
        // The notice is cleared from the view model before it is shown, so a later run of this
        // effect does not show the same notice a second time.
        // The sheet's scope shows it, since the clearing restarts this effect.
        vm.notice?.let {
            vm.dismissNotice()
            // it still holds the notice read before dismissNotice, so the capsule shows that text
            // even though the view model field is now cleared.
            scope.launch { showCapsule(snackbar, it, MessageKind.SUCCESS, talkBack) }
        }
    }

    // Errors are shown only while no form is open.
    LaunchedEffect(vm.error, vm.openForms) {
        // vm.openForms is a key, so an error held back while a form was open is shown as soon as
        // the count returns to zero. Until then vm.error stays set.
        if (vm.openForms == 0) {
            vm.error?.let {
                // The error is cleared before it is shown, the same way as notices, so a later run
                // of this effect does not show it twice.
                vm.dismissError()
                scope.launch { showCapsule(snackbar, it, MessageKind.ERROR, talkBack) }
            }
        }
    }

    // Name editor, used both to rename a contact and to add a stranger.
    if (renaming) {
        // The callback only clears the flag. Saving or cancelling is handled inside
        // NameEditorDialog with the same person.
        NameEditorDialog(vm, person) { renaming = false }
    }
    // Blocking needs this confirmation. The confirm button clears the flag, then calls
    // vm.block(person, true). Unlike removal, it does not close the sheet.
    if (confirmBlock) {
        AlertDialog(
            onDismissRequest = { confirmBlock = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmBlock = false
                        vm.block(person, true)
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = palette.destructive),
                ) { Text(stringResource(R.string.alert_block_confirm)) }
            },
            dismissButton = {
                TextButton({ confirmBlock = false }) { Text(stringResource(R.string.alert_cancel)) }
            },
            title = { Text(stringResource(R.string.alert_block_title)) },
            text = { Text(stringResource(R.string.alert_block_body)) },
        )
    }
    // Removal calls vm.removeContact and then close(), so the sheet is dismissed instead of
    // redrawing the person as a stranger.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmRemove = false
                        vm.removeContact(person)
                        close()
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = palette.destructive),
                ) { Text(stringResource(R.string.alert_contact_remove_confirm)) }
            },
            dismissButton = {
                TextButton({ confirmRemove = false }) { Text(stringResource(R.string.alert_cancel)) }
            },
            title = { Text(stringResource(R.string.alert_contact_remove_title)) },
            text = {
                // Removal keeps the call history.
                Text("${person.name} исчезнет из контактов. История звонков сохранится.")
            },
        )
    }

    // skipPartiallyExpanded makes the sheet open straight to full height, with no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp),
        containerColor = palette.surface,
        dragHandle = {
            // Drag handle.
            Box(
                modifier = Modifier.padding(top = 8.dp, bottom = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A 36 by 5 dp pill in the field-border colour, clipped to CapsuleShape.
                Box(
                    Modifier
                        .size(36.dp, 5.dp)
                        .clip(CapsuleShape)
                        .background(palette.fieldBorder)
                )
            }
        },
    ) {
        // The capsule is drawn over the scroll content.
        Box {
            // The scrolling Column and the CapsuleHost are siblings in one Box. The host is
            // aligned to the bottom, so it stays in place while the content scrolls.
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Overflow — Edit name, only for a saved contact other than you.
                if (saved && !isYou) {
                    // The edit button is disabled while vm.busy is true, like every other mutating
                    // control on the card.
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        TextButton({ renaming = true }, enabled = !vm.busy) {
                            Text(stringResource(R.string.contacts_edit))
                        }
                    }
                }

                // HEADER
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 8.dp, end = 8.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Long names wrap to at most three lines and then end with an ellipsis.
                    Text(
                        person.name,
                        style = MaterialTheme.typography.displaySmall,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // When normalizedPublicId returns null, the whole ID row is skipped. The
                    // normalized pid is what gets copied, while formattedPublicId only changes how
                    // it is displayed.
                    normalizedPublicId(person.publicId)?.let { pid ->
                        // Caller ID row; a tap copies the ID.
                        Row(
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .clickable(onClickLabel = "Скопировать ID", role = Role.Button) {
                                    // A click handler cannot suspend, so after the clipboard write
                                    // and the success haptic, the confirmation capsule is launched
                                    // in the sheet's coroutine scope.
                                    val clipboard = context.getSystemService(ClipboardManager::class.java)
                                    clipboard.setPrimaryClip(ClipData.newPlainText("ID Privetor", pid))
                                    view.feel(Haptic.SUCCESS)
                                    scope.launch {
                                        showContactCopiedCapsule(snackbar, talkBack)
                                    }
                                }
                                .heightIn(min = 32.dp)
                                .padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "ID ${formattedPublicId(pid)}",
                                color = palette.textSecondary,
                                style = MaterialTheme.typography.bodyMedium.merge(tabularDigits),
                            )
                            Icon(
                                Icons.Rounded.ContentCopy,
                                contentDescription = null,
                                Modifier.size(16.dp),
                                tint = palette.accent,
                            )
                        }
                    }
                    // The order of the branches sets priority: yourself beats blocked, which beats
                    // unsaved. A blocked stranger shows only the blocked text, and a saved,
                    // unblocked contact gets no subtitle.
                    val subtitle = when {
                        isYou -> "Это ваш контакт"
                        blocked -> "Заблокирован"
                        !saved -> "Нет в ваших контактах"
                        else -> null
                    }
                    subtitle?.let {
                        Text(it, color = palette.textSecondary, style = MaterialTheme.typography.bodyMedium)
                    }
                }

                // ACTION TILES — omitted entirely for yourself / a blocked contact.
                if (!blocked && !isYou) {
                    // Calls can start when there is no call (null != false is true) or when the
                    // current call is terminal. Only a live call with terminal == false disables
                    // both call tiles.
                    val canStart = vm.call?.terminal != false
                    // The third tile depends on saved. A contact gets a favourite toggle whose
                    // icon and description follow contact.favorite, and a stranger gets an add
                    // tile.
                    val third = if (contact != null) {
                        CardTile(
                            if (contact.favorite) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                            "Избранное",
                            if (contact.favorite) "Убрать из избранного" else "В избранное",
                            enabled = !vm.busy,
                        ) { vm.setFavorite(contact, !contact.favorite) }
                    } else {
                        // A stranger — add as a contact through the naming dialog.
                        CardTile(Icons.Outlined.PersonAdd, "Добавить", "Добавить в контакты", enabled = !vm.busy) {
                            // Adding a stranger reuses the rename dialog, which NameEditorDialog
                            // receives as the same person.
                            renaming = true
                        }
                    }
                    // The tiles are always ordered audio, video, then the third tile. The label is
                    // the short visible text, and the description is what accessibility announces.
                    val tiles = listOf(
                        CardTile(Icons.Outlined.Call, "Аудио", "Аудиозвонок", canStart) {
                            // The sheet is closed before start is called, so the call screen opens
                            // without this sheet on top. The Boolean passed to start is false here
                            // and true on the video tile.
                            close(); start(person, false)
                        },
                        CardTile(Icons.Outlined.Videocam, "Видео", "Видеозвонок", canStart) {
                            close(); start(person, true)
                        },
                        third,
                    )
                    // CardTiles chooses between a row and a column from the current font scale.
                    CardTiles(tiles)
                }

                // RECENT CALLS.
                if (recent.isNotEmpty()) {
                    SectionLabel("Недавние звонки", Modifier.padding(top = 8.dp))
                    // Each row receives its index and recent.size, which CardRow uses to pick that
                    // row's shape within the list.
                    recent.forEachIndexed { i, c ->
                        val isMissed = c.outcome(vm.userId) == "Пропущенный"
                        CardRow(i, recent.size) {
                            RowIcon(
                                if (c.hasVideo) Icons.Outlined.Videocam else Icons.Outlined.Call,
                                tint = if (isMissed) palette.destructive else palette.accent,
                            )
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(
                                    c.outcome(vm.userId),
                                    color = if (isMissed) palette.destructive else palette.textPrimary,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                                // The server knows no call transfers, so the caption is the start.
                                val caption: String = c.startedString()
                                Text(caption, color = palette.textSecondary, style = MaterialTheme.typography.bodySmall)
                            }
                            // Tabular digits keep durations of equal length at the same width, so
                            // they line up across rows.
                            Text(
                                c.durationString(),
                                color = palette.textSecondary,
                                style = MaterialTheme.typography.bodyMedium.merge(tabularDigits),
                            )
                        }
                    }
                }

                // DANGER ZONE — removed entirely for yourself.
                if (!isYou) {
                    // Separates the danger zone from the call list or the tiles above it.
                    Spacer(Modifier.height(14.dp))
                    // Matches the number of actions drawn below: block or unblock, plus remove
                    // only when saved. A stranger's single row is index 0 of 1, and a contact's
                    // rows are 0 of 2 and 1 of 2.
                    val actionCount = if (saved) 2 else 1
                    if (blocked) {
                        // Unblocking takes effect at once, with no confirmation, while blocking
                        // first opens the confirm dialog.
                        CardAction(0, actionCount, Icons.Rounded.Block, "Разблокировать", palette.accent, palette.accent, !vm.busy) {
                            vm.block(person, false)
                        }
                    } else {
                        CardAction(0, actionCount, Icons.Rounded.Block, "Заблокировать", palette.destructive, palette.destructive, !vm.busy) {
                            confirmBlock = true
                        }
                    }
                    if (saved) {
                        // Like blocking, removal only sets the confirm flag. The actual
                        // vm.removeContact call happens in the dialog.
                        CardAction(1, actionCount, Icons.Rounded.Delete, "Удалить из контактов", palette.destructive, palette.destructive, !vm.busy) {
                            confirmRemove = true
                        }
                    }
                }
            }
            // Declared after the Column, so it is drawn over the scroll content at the bottom
            // centre.
            CapsuleHost(
                snackbar,
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(vertical = 8.dp),
            )
        }
    }
}

// --- Action tiles ---

@Composable
private fun CardTiles(tiles: List<CardTile>) {
    // The threshold is inclusive: a font scale of 1.3 gives the side-by-side row, while 1.5 or
    // more gives the vertical stack.
    val large = LocalDensity.current.fontScale >= 1.5f
    if (large) {
        // At large font scales the tiles stack vertically.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // In the stack, each tile takes the full width, and large makes CardTileView put the
            // icon beside the label.
            tiles.forEach { tile -> CardTileView(tile, large, Modifier.fillMaxWidth()) }
        }
    } else {
        Row(
            Modifier
                .fillMaxWidth()
                // Equal-height tiles without a subcomposition measuring pass.
                .height(IntrinsicSize.Min)
                .padding(bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) splits the width equally among the tiles. fillMaxHeight, together with
            // the parent's IntrinsicSize.Min height, makes every tile as tall as the tallest.
            tiles.forEach { tile -> CardTileView(tile, large, Modifier.weight(1f).fillMaxHeight()) }
        }
    }
}

/**
 * Draws one tile as a single accessible button. Its clickable, dimming and description come from
 * the CardTile, and its layout is chosen by the large flag.
 */
@Composable
private fun CardTileView(t: CardTile, large: Boolean, modifier: Modifier) {
    val shape = RoundedCornerShape(20.dp)
    // Clipping comes before the background and the clickable, so both the fill and the ripple
    // follow the rounded shape. The tile is dimmed to 40% alpha when disabled, and the semantics
    // set t.description as the spoken label.
    val base = modifier
        .clip(shape)
        .background(palette.surfaceSoft)
        // The tile is one labelled button; its visible text is hidden from accessibility.
        .clickable(
            enabled = t.enabled,
            onClickLabel = t.description,
            role = Role.Button,
            onClick = t.action,
        )
        .alpha(if (t.enabled) 1f else 0.4f)
        .semantics { contentDescription = t.description }
    // In large mode, the 60 dp minimum height and wider horizontal padding suit a full-width tile,
    // and the label may wrap to two lines.
    if (large) {
        // Icon beside the label.
        Row(
            base.heightIn(min = 60.dp)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(t.icon, null, Modifier.size(24.dp), tint = palette.accent)
            // clearAndSetSemantics with an empty block removes the label from accessibility, so
            // only the tile's description is announced, not both.
            Text(
                t.label,
                modifier = Modifier.clearAndSetSemantics { },
                color = palette.accent,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
            )
        }
    } else {
        // Icon above a single-line label.
        Column(
            base.heightIn(min = 60.dp)
                .padding(horizontal = 4.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        ) {
            // A fixed 24 dp box centres the 22 dp icon, so icons of different shapes line up
            // across tiles.
            Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                Icon(t.icon, null, Modifier.size(22.dp), tint = palette.accent)
            }
            // softWrap false with TextOverflow.Visible keeps the label on one line and lets it
            // draw past a narrow tile, instead of wrapping or ellipsizing.
            Text(
                t.label,
                modifier = Modifier.clearAndSetSemantics { },
                color = palette.accent,
                style = MaterialTheme.typography.bodySmall,
                softWrap = false,
                maxLines = 1,
                overflow = TextOverflow.Visible,
            )
        }
    }
}

// --- Row capsules ---

@Composable
private fun CardRow(
    index: Int,
    count: Int,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // The shape depends only on index and count, so callers must pass each row's position and the
    // true total for a list to join up.
    val shape = segmentShape(index, count)
    val m = Modifier
        .fillMaxWidth()
        .clip(shape)
        .background(palette.surfaceSoft)
        .then(if (onClick != null) Modifier.clickable(enabled = enabled, role = Role.Button, onClick = onClick) else Modifier)
        .alpha(if (enabled) 1f else 0.4f)
        .heightIn(min = 64.dp)
        .padding(start = 16.dp, top = 8.dp, end = 6.dp, bottom = 8.dp)
    // The caller's RowScope content goes straight into this Row, which is why callers can use
    // Modifier.weight inside it.
    Row(m, horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically, content = content)
}

/**
 * A danger-zone row: CardRow always gets onClick here, and the title takes the remaining width
 * through weight(1f).
 */
@Composable
private fun CardAction(
    index: Int,
    count: Int,
    icon: ImageVector,
    title: String,
    titleColor: Color,
    iconColor: Color,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    CardRow(index, count, enabled, onClick) {
        RowIcon(icon, iconColor)
        Text(title, color = titleColor, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
    }
}

/**
 * Centres a 22 dp icon in a 24 dp box, the same sizing as the small tiles, so row icons and tile
 * icons match.
 */
@Composable
internal fun RowIcon(icon: ImageVector, tint: Color) {
    Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(22.dp), tint = tint)
    }
}

/** The first [limit] calls in [history] whose peer, seen from [userId], is [personId]. */
fun recentCalls(history: List<ServerCall>, userId: String, personId: String, limit: Int = 5): List<ServerCall> =
    history.filter { it.peer(userId) == personId }.take(limit)
