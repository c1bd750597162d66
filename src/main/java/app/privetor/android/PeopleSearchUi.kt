/*
 * Compose UI for finding people: a collapsed search field, a full-screen search over the view
 * model's contacts, history and blocks, a live lookup by public ID, a per-person action menu and
 * the dialogs for naming a contact. PeopleSearchScreen derives its result groups from vm lists
 * through searchPeople and quickPeople, asks vm.searchId to look up the extracted ID, and renders
 * rows through SearchRows. The screen and its lookup row share vm.idLookup and vm.idFound.
 * NameDialog shares vm.busy, vm.error and the vm.openForms counter with the rest of the view
 * model, and reads them after each save to decide whether to close.
 */
package app.privetor.android

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ExitToApp
import androidx.compose.material.icons.rounded.Badge
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SearchBar
import androidx.compose.material3.SearchBarDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The whole pill is one click target that calls open; the text is a static placeholder, not an
 * input. The QR button inside is a separate target, and enabled only disables that button, never
 * the pill.
 */
@Composable
fun PeopleSearchField(open: () -> Unit, scan: () -> Unit, enabled: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 16.dp)
            .heightIn(min = 56.dp)
            .clip(CircleShape)
            .background(palette.surfaceSoft)
            .clickable(
                onClickLabel = "Открыть поиск",
                role = Role.Button,
                onClick = open,
            )
            .padding(start = 18.dp, end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Search, null, tint = palette.textSecondaryOnSoft)
        Text(
            "Имя или ID",
            Modifier.weight(1f),
            color = palette.textSecondaryOnSoft,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The inner IconButton takes the tap, so pressing it runs scan without also running open.
        IconButton(scan, enabled = enabled) {
            Icon(Icons.Rounded.QrCodeScanner, "Сканировать QR")
        }
    }
}

/**
 * The query text is owned by the caller through query and change; this screen owns only which
 * sheet or dialog is showing. Those overlays are composed before the SearchBar and are driven by
 * the local flags below.
 */
@Suppress("LongParameterList", "UnusedParameter", "ParameterNaming")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PeopleSearchScreen(
    vm: ConnectedViewModel,
    query: String,
    change: (String) -> Unit,
    close: () -> Unit,
    start: (ServerPerson, Boolean) -> Unit,
    scan: () -> Unit,
) {
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // selected, ownCard and invitations use rememberSaveable and survive activity recreation;
    // renameContact uses plain remember, so an open rename dialog does not.
    var selected by rememberSaveable { mutableStateOf<String?>(null) }
    var renameContact by remember { mutableStateOf<ServerPerson?>(null) }
    var ownCard by rememberSaveable { mutableStateOf(false) }
    var invitations by rememberSaveable { mutableStateOf(false) }
    // Starting a call clears the query and closes the search before handing off, in that order, so
    // the screen is dismissed with an empty query. Keying on the three lambdas keeps the same
    // instance while they are unchanged.
    val call = remember(change, close, start) {
        { person: ServerPerson, video: Boolean ->
            change("")
            close()
            start(person, video)
        }
    }
    selected?.let { id ->
        ContactSheet(vm, id, call) { selected = null }
    }
    renameContact?.let { person ->
        NameEditorDialog(vm, person) { renameContact = null }
    }
    if (ownCard) {
        MyContactSheet(vm) { ownCard = false }
    }
    if (invitations) {
        InvitationsSheet(vm) { invitations = false }
    }
    // Memoized so searchPeople runs again only when one of the listed keys changes, not on every
    // recomposition.
    val search = remember(
        query,
        vm.contacts,
        vm.history,
        vm.blocks,
        vm.userId,
        vm.publicId,
    ) {
        searchPeople(
            query,
            vm.contacts,
            vm.history,
            vm.blocks,
            vm.userId,
            vm.publicId,
            vm.links,
        )
    }
    // These groups ignore the query and are shown only while the query is blank.
    val quick = remember(vm.contacts, vm.history, vm.blocks, vm.userId) {
        quickPeople(vm.contacts, vm.history, vm.blocks, vm.userId)
    }
    // Relaunches whenever the extracted ID changes, cancelling the previous run. When the query no
    // longer yields an ID, null is passed on.
    LaunchedEffect(search.lookupId) { vm.searchId(search.lookupId) }
    // Clears the lookup result when the screen leaves composition, so the next opening does not
    // start with a row found for an old query.
    DisposableEffect(Unit) {
        onDispose {
            vm.idLookup = null
            vm.idFound = null
        }
    }
    // Focuses the input as soon as the screen first appears, so typing can start without a tap.
    LaunchedEffect(Unit) { focus.requestFocus() }
    val select = { person: ServerPerson -> selected = person.id }
    val rename = { person: ServerPerson -> renameContact = person }
    val rows = SearchRows(vm, select, call, rename)
    // The bar is always expanded. Any request to collapse it, such as back, is turned into close.
    // Zero window insets stop the bar from adding system-bar padding of its own.
    SearchBar(
        inputField = {
            SearchBarDefaults.InputField(
                query = query,
                onQueryChange = change,
                onSearch = { keyboard?.hide() },
                expanded = true,
                onExpandedChange = { if (!it) close() },
                modifier = Modifier.focusRequester(focus),
                placeholder = { Text("Имя или ID") },
                leadingIcon = { SearchBackIcon(close) },
                trailingIcon = { SearchTrailingActions(query, change, scan, vm) },
            )
        },
        expanded = true,
        onExpandedChange = { if (!it) close() },
        colors = SearchBarDefaults.colors(
            containerColor = palette.background,
            dividerColor = palette.separator,
        ),
        windowInsets = WindowInsets(0, 0, 0, 0),
    ) {
        // imePadding keeps the last rows above the soft keyboard.
        LazyColumn(
            Modifier
                .fillMaxSize()
                .imePadding(),
            contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 24.dp),
        ) {
            // A blank query shows favorites and recent people instead of results. The newcomer
            // hint is added only when both are empty, and return@LazyColumn keeps every
            // search-result item below from being added.
            if (query.isBlank()) {
                if (quick.isEmpty) {
                    item(key = "hint") { NewcomerHint(scan) { invitations = true } }
                }
                rows.group(this, "fav", "Избранные", quick.favorites, false)
                rows.group(this, "quick", "Недавние", quick.recent, true)
                return@LazyColumn
            }
            // A query that parses as a link gets its own item ahead of the result groups.
            if (search.linkToken != null) {
                item(key = "link") { LinkItem(vm, query) }
            }
            if (search.ownId) {
                item(key = "own") { OwnCardItem { ownCard = true } }
            }
            rows.group(this, "recent", "Недавние", search.recent, true)
            rows.group(this, "contacts", "Контакты", search.contacts, false)
            search.lookupId?.let {
                item(key = "privetor") {}
            }
            // The server lookup row comes after the local groups, so local matches stay on top
            // while the lookup is pending.
            search.lookupId?.let { publicId ->
                item(key = "lookup") { IdLookupRow(vm, publicId, rows) }
            }
            if (search.isEmpty()) item(key = "none") { }
        }
    }
}

/**
 * vm.idLookup pairs an ID with its state, and it is used only when its ID equals this row's ID;
 * otherwise the row shows LOOKING. For example, with vm.idLookup = ("abc", FOUND) and id "abd", a
 * spinner is shown, not the old hit.
 */
@Composable
private fun IdLookupRow(vm: ConnectedViewModel, id: String, rows: SearchRows) {
    val state = vm.idLookup?.takeIf { it.first == id }?.second ?: IdLookup.LOOKING
    val found = vm.idFound
    // A polite live region lets screen readers announce the change from searching to found, not
    // found or an error.
    Box(
        Modifier.semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        when {
            // FOUND with a null vm.idFound does not match here and falls through to the else
            // branch, which shows "not found".
            state == IdLookup.FOUND && found != null -> {
                rows.HitRow(
                    hit = SearchHit(found),
                    call = null,
                    index = 0,
                    count = 1,
                    detail = "ID ${formattedPublicId(found.publicId)}",
                )
            }
            // These three states share the retry form and differ only in the message. Retry calls
            // vm.searchId again for the same ID with true as its second argument.
            state == IdLookup.OFFLINE || state == IdLookup.FAILED || state == IdLookup.RATE_LIMITED -> {
                val message = when (state) {
                    IdLookup.OFFLINE -> "Нет связи с сервером"
                    IdLookup.RATE_LIMITED -> "Слишком много попыток"
                    else -> "Не удалось выполнить действие"
                }
                Box(Modifier.padding(8.dp)) {
                    FormError(message, "Повторить" to { vm.searchId(id, true) })
                }
            }
            else -> {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only LOOKING shows a spinner. Any other state that reaches this branch shows
                    // the not-found text.
                    if (state == IdLookup.LOOKING) {
                        CircularProgressIndicator(
                            Modifier.size(20.dp),
                            color = palette.accent,
                            strokeWidth = 2.dp,
                        )
                    }
                    Text(
                        if (state == IdLookup.LOOKING) {
                            "Ищем в Privetor…"
                        } else {
                            "Пользователь не найден"
                        },
                        Modifier.weight(1f),
                        color = palette.textSecondary,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
    }
}

/**
 * Passes find = null, so the "find person" button is left out here because the user is already on
 * the search screen.
 */
@Suppress("FunctionNaming")
@Composable
private fun NewcomerHint(scan: () -> Unit, invite: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Найдите человека", style = MaterialTheme.typography.titleMedium)
        PersonFinderButtons(find = null, scan = scan, invite = invite)
    }
}

/**
 * FlowRow wraps the buttons onto further lines when they do not fit in one row. The find button
 * appears only when a handler is given.
 */
@Suppress("FunctionNaming")
@Composable
internal fun PersonFinderButtons(
    find: (() -> Unit)?,
    scan: () -> Unit,
    invite: () -> Unit,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        find?.let {
            PillButton(
                text = "Найти человека",
                onClick = it,
                height = 48.dp,
                icon = Icons.Rounded.Search,
            )
        }
        OutlinedPillButton("Сканировать QR", scan)
        OutlinedPillButton("Пригласить друзей", invite)
    }
}

/**
 * The items depend on two facts: whether the person is blocked, and whether they are a saved
 * contact. Calls and favorites appear only when the person is not blocked, and favorites only for
 * saved contacts. Rename and copy-ID can appear in both cases, and unblock appears only when
 * blocked. Each action dismisses the menu before acting.
 */
@Suppress("FunctionNaming")
@Composable
internal fun PersonMenu(
    expanded: Boolean,
    dismiss: () -> Unit,
    vm: ConnectedViewModel,
    person: ServerPerson,
    blocked: Boolean,
    call: (ServerPerson, Boolean) -> Unit,
    rename: (ServerPerson) -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    // The saved contact entry, when there is one, is what carries the favorite flag and what gets
    // renamed.
    val contact = vm.contacts.firstOrNull { it.id == person.id }
    // Calling is allowed only when there is no current call or the current one is terminal.
    val callAllowed = vm.call.let { it == null || it.terminal }
    DropdownMenu(expanded = expanded, onDismissRequest = dismiss) {
        if (!blocked) {
            DropdownMenuItem(
                text = { Text("Аудиозвонок") },
                leadingIcon = { Icon(Icons.Rounded.Call, null) },
                onClick = remember(dismiss, call, person) {
                    { dismiss(); call(person, false) }
                },
                enabled = callAllowed,
            )
            DropdownMenuItem(
                text = { Text("Видеозвонок") },
                leadingIcon = { Icon(Icons.Rounded.Videocam, null) },
                onClick = remember(dismiss, call, person) {
                    { dismiss(); call(person, true) }
                },
                enabled = callAllowed,
            )
        }
        contact?.takeIf { !blocked }?.let {
            DropdownMenuItem(
                text = { Text(if (it.favorite) "Убрать из избранных" else "Добавить в избранные") },
                leadingIcon = {
                    Icon(
                        if (it.favorite) Icons.Rounded.Star else Icons.Rounded.Badge,
                        null,
                    )
                },
                onClick = remember(dismiss, vm, it) {
                    { dismiss(); vm.setFavorite(it, !it.favorite) }
                },
                enabled = !vm.busy,
            )
        }
        // For a saved contact this renames the contact entry; otherwise it passes the person,
        // which adds them as a new contact.
        DropdownMenuItem(
            text = { Text(if (contact != null) "Изменить имя" else "Добавить в контакты") },
            leadingIcon = {
                Icon(if (contact != null) Icons.Rounded.Badge else Icons.Rounded.PersonAdd, null)
            },
            onClick = remember(dismiss, rename, contact, person) {
                { dismiss(); rename(contact ?: person) }
            },
            enabled = !vm.busy,
        )
        // The item appears only when the public ID normalizes to a non-null value, and the
        // normalized form is what gets copied.
        normalizedPublicId(person.publicId)?.let { id ->
            DropdownMenuItem(
                text = { Text("Скопировать ID") },
                leadingIcon = { Icon(Icons.Rounded.ContentCopy, null) },
                onClick = remember(dismiss, context, id, vm) {
                    {
                        dismiss()
                        // Writes the ID to the system clipboard as plain text, then reports the
                        // copy through the view model.
                        context
                            .getSystemService(ClipboardManager::class.java)
                            .setPrimaryClip(ClipData.newPlainText("ID Privetor", id))
                        vm.copied("ID скопирован")
                    }
                },
            )
        }
        if (blocked) {
            DropdownMenuItem(
                text = { Text("Разблокировать") },
                leadingIcon = { Icon(Icons.AutoMirrored.Rounded.ExitToApp, null) },
                onClick = remember(dismiss, vm, person) {
                    { dismiss(); vm.block(person, false) }
                },
                enabled = !vm.busy,
            )
        }
    }
}

/**
 * The title and isNew depend on whether the person is already saved. Placeholder names are
 * replaced with an empty field, so the user starts typing fresh. Because initial is keyed on
 * person.id, a name change for the same person while the dialog is open does not reset the field.
 */
@Composable
fun NameEditorDialog(
    vm: ConnectedViewModel,
    person: ServerPerson,
    close: () -> Unit,
) {
    val saved = vm.contacts.any { it.id == person.id }
    NameDialog(
        vm = vm,
        title = if (saved) "Имя в ваших контактах" else "Добавить в контакты",
        initial = remember(person.id) {
            person.name.takeUnless { name ->
                name == "Пользователь Privetor" || name == "Аккаунт удалён"
            }.orEmpty()
        },
        explanation = "Это имя видите только вы.",
        isNew = !saved,
        save = remember(vm, person) { { name: String -> vm.saveContact(person, name) } },
        close = close,
    )
}

/**
 * Save flow: pressing Save clears the error, sets saving and calls save. The effect then waits for
 * a moment when saving is true and vm.busy is false, and reads vm.error as the outcome. On success
 * it closes; on failure it copies the error locally and clears it in the view model. If save
 * returns without vm.busy becoming true, the outcome is read at once.
 */
@Composable
internal fun NameDialog(
    vm: ConnectedViewModel,
    title: String,
    initial: String,
    explanation: String,
    isNew: Boolean = false,
    save: (String) -> Unit,
    close: () -> Unit,
) {
    // Keyed on initial, so typed text survives recreation but resets if a different initial value
    // arrives.
    var name by rememberSaveable(initial) { mutableStateOf(initial) }
    var saving by remember { mutableStateOf(false) }
    var localError by remember { mutableStateOf<String?>(null) }
    var discardConfirm by remember { mutableStateOf(false) }
    // Both sides are trimmed, so edits that only change whitespace are not changes. For example,
    // "Anna" against "Anna  " is not dirty.
    val dirty = name.trim() != initial.trim()
    // Each dialog in composition adds one to vm.openForms, and the matching decrement on dispose
    // keeps the count balanced.
    DisposableEffect(Unit) {
        vm.openForms += 1
        onDispose { vm.openForms -= 1 }
    }
    LaunchedEffect(saving, vm.busy, vm.error) {
        if (saving && !vm.busy) {
            saving = false
            val failed = vm.error
            if (failed == null) {
                close()
            } else {
                localError = failed
                vm.dismissError()
            }
        }
    }
    // Closing with unsaved edits asks for confirmation first, and closing during a save is
    // ignored. This covers both the Cancel button and a tap outside the dialog.
    val requestClose = remember(dirty, close) {
        {
            when {
                dirty && !saving -> discardConfirm = true
                !saving -> close()
                else -> Unit
            }
        }
    }
    // A second dialog stacked over the editor. Confirming discards the edits and closes both;
    // Continue returns to editing.
    if (discardConfirm) {
        AlertDialog(
            onDismissRequest = { discardConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = remember(close) {
                        {
                            discardConfirm = false
                            close()
                        }
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = palette.destructive),
                ) { Text("Отменить изменения") }
            },
            dismissButton = {
                TextButton(onClick = { discardConfirm = false }) { Text("Продолжить") }
            },
            title = { Text("Сохранить изменения?") },
        )
    }
    // Save needs a non-blank name, no save in progress, and an edit or a new contact. For a new
    // contact a prefilled name can be saved unchanged: initial "Anna" untouched gives dirty false
    // but isNew true, so Save is enabled.
    AlertDialog(
        onDismissRequest = requestClose,
        confirmButton = {
            TextButton(
                onClick = {
                    localError = null
                    saving = true
                    save(name.trim())
                },
                enabled = !saving && !vm.busy && (dirty || isNew) && name.isNotBlank(),
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(requestClose, enabled = !saving) { Text("Отменить") } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Input is cut to 60 characters, pasted text included, and any edit clears the
                // last error.
                OutlinedTextField(
                    value = name,
                    onValueChange = {
                        name = it.take(60)
                        localError = null
                    },
                    label = { Text("Имя") },
                    singleLine = true,
                    enabled = !saving,
                    isError = localError != null,
                    supportingText = { NameDialogExplanation(explanation) },
                    shape = RoundedCornerShape(16.dp),
                )
                // The error from a failed save is shown under the field until the next edit or
                // save.
                localError?.let { FormError(it) }
            }
        },
    )
}
