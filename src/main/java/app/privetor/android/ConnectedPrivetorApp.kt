package app.privetor.android

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch

/** The permissions a call needs: the microphone, and the camera for video. */
private fun callPermissions(video: Boolean): Array<String> =
    if (video) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA) else arrayOf(Manifest.permission.RECORD_AUDIO)

private fun Context.granted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * The app's root: sign-in while signed out, the main screen and settings while signed in, the
 * call screen while a call is shown; and the effects the model asks of the screen.
 */
@Composable
fun ConnectedPrivetorApp(vm: ConnectedViewModel, inPictureInPicture: Boolean) {
    val context = LocalContext.current
    val view = LocalView.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val capsules = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val talkBack = context.getSystemService(AccessibilityManager::class.java)?.isTouchExplorationEnabled == true
    var tab by rememberSaveable { mutableIntStateOf(0) }

    // The model's haptics are played on this view.
    LaunchedEffect(vm, view) { vm.haptics.collect { view.feel(it) } }
    // The model knows whether the app is in front, for polling, tones and the camera.
    DisposableEffect(lifecycle, vm) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> vm.setForeground(true)
                Lifecycle.Event.ON_STOP -> vm.setForeground(false)
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Notices show here unless a contact card is open, which shows them itself.
    LaunchedEffect(vm.notice, vm.openCards) {
        if (vm.openCards == 0) {
            vm.notice?.let {
                vm.dismissNotice()
                // In the screen's scope: the clearing restarts this effect.
                scope.launch { showCapsule(capsules, it, MessageKind.SUCCESS, talkBack) }
            }
        }
    }
    // Signed out, the forms show errors in place; signed in, they go to the capsule host once no
    // card or form holds them.
    LaunchedEffect(vm.error, vm.openCards, vm.openForms, vm.signedIn) {
        if (vm.signedIn) vm.drainErrorIfReady()
    }
    LaunchedEffect(Unit) { drainedErrors.collect { showCapsule(capsules, it, MessageKind.ERROR, talkBack) } }

    // Microphone and camera for a call: the model holds the action until the answer comes.
    val callAccess = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val microphone = result[Manifest.permission.RECORD_AUDIO] ?: context.granted(Manifest.permission.RECORD_AUDIO)
        val camera = result[Manifest.permission.CAMERA] ?: context.granted(Manifest.permission.CAMERA)
        if (vm.notificationPermissionId != null) {
            vm.finishNotificationAnswer(microphone, camera)
        } else {
            vm.finishPermissions(microphone, camera)
        }
    }
    val withAccess = remember(vm, callAccess) {
        { video: Boolean, action: (Boolean) -> Unit ->
            vm.awaitPermissions(video, action)
            callAccess.launch(callPermissions(video))
        }
    }
    val start = remember(vm, withAccess) {
        { person: ServerPerson, video: Boolean -> withAccess(video) { allowed -> vm.startCall(person, allowed) } }
    }

    // Sign-in asks for its permissions one at a time, in the order of SIGN_IN_ACCESS.
    var signInAsked by remember { mutableStateOf<String?>(null) }
    lateinit var askSignInAccess: (String?) -> Unit
    val signInAccess = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        askSignInAccess(signInAsked)
    }
    askSignInAccess = { after ->
        nextSignInAccess(Build.VERSION.SDK_INT, after) { context.granted(it) }?.let {
            signInAsked = it
            signInAccess.launch(it)
        }
    }

    // A call opened from a notification is resolved once the session is back.
    LaunchedEffect(vm.signedIn, vm.restoring, vm.busy, vm.notificationRequest) {
        if (vm.signedIn && !vm.restoring && !vm.busy && vm.notificationRequest != null) vm.resolveNotificationCall()
    }
    // Answering from the notification asks for the call's permissions first.
    LaunchedEffect(vm.notificationAnswerId) {
        val id = vm.notificationAnswerId ?: return@LaunchedEffect
        if (vm.consumeNotificationAnswer(id)) callAccess.launch(callPermissions(vm.call?.media == "video"))
    }
    // Calling back from a missed-call notification is an audio call.
    LaunchedEffect(vm.signedIn, vm.restoring, vm.notificationCallback) {
        if (!vm.signedIn || vm.restoring) return@LaunchedEffect
        vm.consumeNotificationCallback()?.let { target ->
            withAccess(false) { vm.finishNotificationCallback(target) }
        }
    }
    // A contact link waiting from before sign-in, or just opened, is looked up.
    LaunchedEffect(vm.signedIn, vm.pendingContact, vm.busy) {
        if (vm.signedIn && vm.pendingContact != null && !vm.busy) vm.openPendingContact()
    }
    // The call screen asks for the history once a call is over.
    LaunchedEffect(vm.historyRequested) {
        if (vm.historyRequested) {
            tab = 1
            vm.consumeHistoryRequest()
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(palette.background),
    ) {
        when {
            vm.showCall && inPictureInPicture -> CallPictureInPicture(vm)
            vm.showCall -> CallScreen(vm, withAccess, start)
            vm.updateRequired -> UpdateRequiredScreen(vm)
            !vm.signedIn && (vm.restoring || vm.sessionRecovery) -> RestoringScreen()
            !vm.signedIn && !vm.emailFlow.isNullOrEmpty() -> EmailFlowScreen(vm)
            !vm.signedIn -> SignInScreen(vm) { askSignInAccess(null) }
            else -> MainScreen(vm, tab, { tab = it }, start)
        }
        if (vm.signedIn && !vm.showCall) {
            // Email verification runs in a dialog over the main screen and counts as a form.
            if (!vm.emailFlow.isNullOrEmpty()) {
                DisposableEffect(Unit) {
                    vm.openForms += 1
                    onDispose { vm.openForms -= 1 }
                }
                EmailVerificationDialog(vm)
            }
            vm.contactCard?.let { card ->
                ContactSheet(vm, card.id, start) { vm.dismissContactCard() }
            }
        }
        vm.accessNeeded?.let { AccessDialog(it, vm) }
        CapsuleHost(
            capsules,
            Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = if (vm.signedIn && !vm.showCall) 88.dp else 24.dp),
        )
    }
}

/** Tells why a call could not use the microphone or camera, with the way to the settings. */
@Composable
private fun AccessDialog(access: DeviceAccess, vm: ConnectedViewModel) {
    val context = LocalContext.current
    val camera = access == DeviceAccess.CAMERA
    AlertDialog(
        onDismissRequest = vm::dismissAccess,
        confirmButton = {
            TextButton({
                vm.dismissAccess()
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }) { Text("Открыть настройки") }
        },
        dismissButton = { TextButton(vm::dismissAccess) { Text("Закрыть") } },
        title = { Text(if (camera) "Нет доступа к камере" else "Нет доступа к микрофону") },
        text = {
            Text(
                if (camera) {
                    "Звонок продолжится без видео. Разрешите Privetor доступ к камере в настройках телефона."
                } else {
                    "Без микрофона позвонить нельзя. Разрешите Privetor доступ к микрофону в настройках телефона."
                },
            )
        },
    )
}

@Composable
private fun RestoringScreen() {
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Spacer(Modifier.height(36.dp))
        PrivetorWordmark()
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(20.dp), color = palette.accent, strokeWidth = 2.dp)
            Text("Входим…", color = palette.textSecondary, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

// --- Sign-in ---

@Composable
private fun FormButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = CircleShape,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
    ) { Text(text) }
}

/**
 * The email first; then, by the challenge the server gave, the password of a known account or
 * the registration of a new one. [askAccess] starts the sign-in permission chain.
 */
@Composable
private fun SignInScreen(vm: ConnectedViewModel, askAccess: () -> Unit) {
    val focus = LocalFocusManager.current
    val challenge = vm.challenge.orEmpty()
    var email by rememberSaveable { mutableStateOf(vm.email.orEmpty()) }
    var password by remember(challenge) { mutableStateOf("") }
    var repeat by remember(challenge) { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable(vm.registrationCode) { mutableStateOf(vm.registrationCode.orEmpty()) }
    val signIn = {
        focus.clearFocus()
        vm.verify(password)
        askAccess()
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Spacer(Modifier.height(36.dp))
        PrivetorWordmark()
        when {
            challenge.isEmpty() -> {
                Text("Вход", style = MaterialTheme.typography.displaySmall)
                Text("Введите почту: войдём в ваш аккаунт или создадим новый.", color = palette.textSecondary)
                vm.error?.let { FormError(it, if (vm.offersPasswordReset) "Сбросить пароль" to vm::openPasswordReset else null) }
                val next = {
                    focus.clearFocus()
                    vm.requestEntry(email)
                }
                OutlinedTextField(
                    email,
                    { email = it.take(254); vm.dismissError() },
                    label = { Text("Почта") },
                    enabled = !vm.busy,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { if (normalizedEmail(email) != null) next() }),
                    shape = RoundedCornerShape(16.dp),
                    modifier = Modifier.fillMaxWidth(),
                )
                if (!vm.registrationCode.isNullOrEmpty()) {
                    Text("Приглашение: ${vm.registrationCode}", color = palette.accent, style = MaterialTheme.typography.bodyMedium)
                }
                FormButton(if (vm.busy) "Подождите…" else "Продолжить", !vm.busy && normalizedEmail(email) != null, next)
                TextButton(vm::openPasswordReset, enabled = !vm.busy) { Text("Забыли пароль?") }
            }
            challenge == "password" -> {
                Text("Вход", style = MaterialTheme.typography.displaySmall)
                Text(vm.email.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                vm.error?.let { FormError(it) }
                PasswordField(password, { password = it.take(128); vm.dismissError() }, "Пароль", !vm.busy, ImeAction.Done, {
                    if (password.isNotEmpty()) signIn()
                })
                FormButton(if (vm.busy) "Входим…" else "Войти", !vm.busy && password.isNotEmpty(), signIn)
                TextButton(vm::openPasswordReset, enabled = !vm.busy) { Text("Забыли пароль?") }
                TextButton(vm::changeEmail, enabled = !vm.busy) { Text("Другая почта") }
            }
            else -> {
                Text("Регистрация", style = MaterialTheme.typography.displaySmall)
                Text(vm.email.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                vm.error?.let { FormError(it) }
                OutlinedTextField(
                    name,
                    { name = it.take(60); vm.dismissError() },
                    label = { Text("Имя") },
                    enabled = !vm.busy,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    shape = RoundedCornerShape(16.dp),
                    modifier = Modifier.fillMaxWidth(),
                )
                PasswordField(password, { password = it.take(128); vm.dismissError() }, "Пароль", !vm.busy, ImeAction.Next, {})
                PasswordField(repeat, { repeat = it.take(128); vm.dismissError() }, "Повторите пароль", !vm.busy, ImeAction.Next, {}, repeat.isNotEmpty() && repeat != password)
                PasswordHint(password, repeat)
                OutlinedTextField(
                    code,
                    { code = it.take(200); vm.dismissError() },
                    label = { Text("Код приглашения") },
                    enabled = !vm.busy,
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                    modifier = Modifier.fillMaxWidth(),
                )
                val ready = name.isNotBlank() && password.length >= 10 && password == repeat && code.isNotBlank()
                FormButton(if (vm.busy) "Подождите…" else "Создать аккаунт", ready && !vm.busy) {
                    focus.clearFocus()
                    vm.registerAccount(vm.email.orEmpty(), name.trim(), password, code.trim())
                    askAccess()
                }
                TextButton(vm::changeEmail, enabled = !vm.busy) { Text("Другая почта") }
            }
        }
    }
}

// --- Main screen ---

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainScreen(
    vm: ConnectedViewModel,
    tab: Int,
    select: (Int) -> Unit,
    start: (ServerPerson, Boolean) -> Unit,
) {
    var searching by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    var selected by rememberSaveable { mutableStateOf<String?>(null) }
    var renameContact by remember { mutableStateOf<ServerPerson?>(null) }
    var invitations by rememberSaveable { mutableStateOf(false) }
    var ownCard by rememberSaveable { mutableStateOf(false) }
    val scan = rememberContactScanner(vm)

    if (searching) {
        PeopleSearchScreen(vm, query, { query = it }, { searching = false }, start, scan)
        return
    }
    selected?.let { id -> ContactSheet(vm, id, start) { selected = null } }
    renameContact?.let { person -> NameEditorDialog(vm, person) { renameContact = null } }
    if (invitations) InvitationsSheet(vm) { invitations = false }
    if (ownCard) MyContactSheet(vm) { ownCard = false }

    Scaffold(
        containerColor = palette.background,
        topBar = {
            val live = vm.call?.takeIf { !it.terminal }
            if (live != null || vm.offline) {
                Column(
                    Modifier
                        .statusBarsPadding()
                        .padding(start = 16.dp, top = 8.dp, end = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (vm.offline) Text(NO_CONNECTION, color = palette.warning, style = MaterialTheme.typography.bodyMedium)
                    if (live != null) {
                        PillButton("Вернуться к звонку", { vm.showCall = true }, Modifier.fillMaxWidth(), height = 48.dp, icon = Icons.Rounded.Call)
                    }
                }
            }
        },
        bottomBar = {
            NavigationBar(containerColor = palette.surface) {
                NavigationBarItem(tab == 0, { select(0) }, { Icon(Icons.Rounded.People, null) }, label = { Text("Люди") })
                NavigationBarItem(
                    tab == 1,
                    { select(1) },
                    {
                        BadgedBox(badge = {
                            val missed = vm.unseenMissed
                            if (missed > 0) Badge { Text(missed.toString()) }
                        }) { Icon(Icons.Rounded.History, null) }
                    },
                    label = { Text("Звонки") },
                )
                NavigationBarItem(tab == 2, { select(2) }, { Icon(Icons.Rounded.Person, null) }, label = { Text("Профиль") })
            }
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = vm.refreshing,
            onRefresh = vm::refresh,
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
        ) {
            when (tab) {
                0 -> PeopleTab(vm, { searching = true }, scan, { selected = it.id }, start, { renameContact = it }) { invitations = true }
                1 -> HistoryTab(vm) { selected = it }
                else -> SettingsTab(vm, { ownCard = true }) { invitations = true }
            }
        }
    }
}

@Composable
private fun PeopleTab(
    vm: ConnectedViewModel,
    search: () -> Unit,
    scan: () -> Unit,
    open: (ServerPerson) -> Unit,
    start: (ServerPerson, Boolean) -> Unit,
    rename: (ServerPerson) -> Unit,
    invite: () -> Unit,
) {
    val quick = remember(vm.contacts, vm.history, vm.blocks, vm.userId) {
        quickPeople(vm.contacts, vm.history, vm.blocks, vm.userId)
    }
    val rows = SearchRows(vm, open, start, rename)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 24.dp)) {
        item(key = "top") {
            Column {
                PrivetorWordmark(Modifier.padding(start = 4.dp, top = 16.dp, bottom = 8.dp), fontSize = 30.sp)
                PeopleSearchField(open = search, scan = scan, enabled = vm.call?.terminal != false && !vm.busy)
            }
        }
        if (quick.isEmpty) {
            item(key = "finder") {
                Column(
                    Modifier.padding(horizontal = 8.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text("Найдите человека", style = MaterialTheme.typography.titleMedium)
                    PersonFinderButtons(find = search, scan = scan, invite = invite)
                }
            }
        }
        rows.group(this, "fav", "Избранные", quick.favorites, false)
        rows.group(this, "quick", "Недавние", quick.recent, true)
    }
}

/** The call history, newest first, by day; opening the tab marks the missed calls seen. */
@Composable
private fun HistoryTab(vm: ConnectedViewModel, open: (String) -> Unit) {
    val entries = remember(vm.history, vm.userId) { callEntries(vm.history, vm.userId) }
    LaunchedEffect(vm.history) { if (vm.signedIn) vm.markMissedSeen() }
    val days = entries.groupBy { callDay(it.first().createdAt) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 24.dp)) {
        item(key = "title") {
            Text("Звонки", Modifier.padding(start = 8.dp, top = 16.dp, bottom = 8.dp), style = MaterialTheme.typography.headlineSmall)
        }
        if (entries.isEmpty()) {
            item(key = "empty") {
                Text(
                    if (vm.listsLoaded) "Звонков пока нет" else "Загружаем историю…",
                    Modifier.padding(8.dp),
                    color = palette.textSecondary,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        days.forEach { (day, group) ->
            item(key = "day-$day") { SectionLabel(day) }
            itemsIndexed(group, key = { _, entry -> entry.first().id }) { index, entry ->
                val call = entry.first()
                val peer = call.peer(vm.userId)
                val missed = call.outcome(vm.userId) == "Пропущенный"
                GroupedRow(index, group.size, modifier = Modifier.padding(bottom = 2.dp), onClick = { open(peer) }, label = "Открыть карточку") {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            vm.displayName(peer) + if (entry.size > 1) " (${entry.size})" else "",
                            color = if (missed) palette.destructive else palette.textPrimary,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            CardRowContent(call, vm, missed)
                        }
                    }
                }
            }
        }
    }
}

// --- Profile and settings ---

@Composable
private fun SettingsTab(vm: ConnectedViewModel, ownCard: () -> Unit, invite: () -> Unit) {
    var name by rememberSaveable(vm.name) { mutableStateOf(vm.name.orEmpty()) }
    var restricted by rememberSaveable(vm.onlyContacts) { mutableStateOf(vm.onlyContacts) }
    var confirmLogout by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    val inCall = vm.call?.terminal == false
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = {
                TextButton({ confirmLogout = false; vm.logout() }) { Text("Выйти") }
            },
            dismissButton = { TextButton({ confirmLogout = false }) { Text("Отмена") } },
            title = { Text("Выйти из аккаунта?") },
            text = { Text("Чтобы снова принимать звонки, войдите по почте и паролю.") },
        )
    }
    if (deleting) DeleteAccountDialog(vm) { deleting = false }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text("Профиль", Modifier.padding(start = 8.dp, top = 24.dp, bottom = 8.dp), style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            name,
            { name = it.take(60) },
            label = { Text("Имя") },
            enabled = !vm.busy,
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
        )
        GroupedRow(0, 1, modifier = Modifier.padding(bottom = 8.dp)) {
            Column(Modifier.weight(1f)) {
                Text("Звонки только от контактов", style = MaterialTheme.typography.bodyLarge)
                Text("Остальные не смогут вам позвонить", color = palette.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            Switch(restricted, { restricted = it }, enabled = !vm.busy)
        }
        val changed = name.trim() != vm.name.orEmpty() || restricted != vm.onlyContacts
        PillButton("Сохранить", { vm.saveProfile(name, restricted) }, Modifier.fillMaxWidth(), enabled = !vm.busy && changed && name.isNotBlank())

        SectionLabel("Аккаунт", Modifier.padding(top = 8.dp))
        GroupedRow(0, 3, modifier = Modifier.padding(bottom = 2.dp), onClick = ownCard, label = "Мой контакт") {
            Column(Modifier.weight(1f)) {
                Text("Мой контакт", style = MaterialTheme.typography.bodyLarge)
                Text("ID ${formattedPublicId(vm.publicId.orEmpty())}", color = palette.textSecondary, style = MaterialTheme.typography.bodySmall.merge(tabularDigits))
            }
        }
        GroupedRow(
            1,
            3,
            modifier = Modifier.padding(bottom = 2.dp),
            enabled = !vm.busy,
            onClick = if (vm.emailVerified) null else vm::openEmailVerification,
            label = "Подтвердить почту",
        ) {
            Column(Modifier.weight(1f)) {
                Text(vm.email.orEmpty(), style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    if (vm.emailVerified) "Почта подтверждена" else "Почта не подтверждена — нажмите, чтобы подтвердить",
                    color = if (vm.emailVerified) palette.textSecondary else palette.warning,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        GroupedRow(2, 3, onClick = invite, label = "Пригласить друзей") {
            Text("Пригласить друзей", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        }

        SectionLabel("Тема", Modifier.padding(top = 8.dp))
        ThemeMode.entries.forEachIndexed { index, mode ->
            GroupedRow(index, ThemeMode.entries.size, modifier = Modifier.padding(bottom = 2.dp), onClick = { vm.selectTheme(mode) }, label = mode.label) {
                Text(mode.label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                if (vm.theme == mode) Icon(Icons.Rounded.Check, "Выбрано", Modifier.padding(end = 10.dp), tint = palette.accent)
            }
        }

        SectionLabel("Звонки", Modifier.padding(top = 8.dp))
        GroupedRow(0, 1) {
            Column(Modifier.weight(1f)) {
                Text("Звук соединения", style = MaterialTheme.typography.bodyLarge)
                Text("Короткий сигнал, пока звонок соединяется", color = palette.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            Switch(vm.connectingSound, vm::selectConnectingSound)
        }

        SectionLabel("Обновления", Modifier.padding(top = 8.dp))
        UpdateOffer(vm)

        Spacer(Modifier.height(24.dp))
        OutlinedPillButton("Выйти", { confirmLogout = true }, Modifier.fillMaxWidth(), enabled = !vm.busy && !inCall)
        TextButton(
            { deleting = true },
            Modifier.fillMaxWidth(),
            enabled = !vm.busy && !inCall && !vm.hangupPending,
            colors = ButtonDefaults.textButtonColors(contentColor = palette.destructive),
        ) { Text("Удалить аккаунт") }
    }
}

@Composable
private fun DeleteAccountDialog(vm: ConnectedViewModel, close: () -> Unit) {
    var password by remember { mutableStateOf("") }
    // Counted as a form, so an error of the deletion waits until it closes.
    DisposableEffect(Unit) {
        vm.openForms += 1
        onDispose {
            vm.openForms -= 1
            vm.clearDeleteFailure()
        }
    }
    AlertDialog(
        onDismissRequest = { if (!vm.busy) close() },
        confirmButton = {
            TextButton(
                { vm.deleteAccount(password) },
                enabled = !vm.busy && password.isNotEmpty(),
                colors = ButtonDefaults.textButtonColors(contentColor = palette.destructive),
            ) { Text(if (vm.busy) "Удаляем…" else "Удалить") }
        },
        dismissButton = { TextButton(close, enabled = !vm.busy) { Text("Отмена") } },
        title = { Text("Удалить аккаунт?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Аккаунт, контакты и история звонков удалятся безвозвратно. Введите пароль, чтобы подтвердить.")
                PasswordField(password, { password = it.take(128); vm.clearDeleteFailure() }, "Пароль", !vm.busy, ImeAction.Done, {})
                vm.deleteFailure?.let { FormError(it) }
            }
        },
    )
}

/** The update offer: check, download with its progress, install, cancel, and the last message. */
@Composable
private fun UpdateOffer(vm: ConnectedViewModel) {
    val updates = vm.updates
    val release = updates.release
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            when {
                updates.checking -> "Проверяем обновления…"
                release != null -> "Доступна версия ${release.version}"
                else -> "Версия ${BuildConfig.VERSION_NAME}"
            },
            style = MaterialTheme.typography.bodyLarge,
        )
        release?.notes?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = palette.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        if (updates.downloading) {
            LinearProgressIndicator(
                progress = { updates.progress / 100f },
                modifier = Modifier.fillMaxWidth(),
                color = palette.accent,
            )
            Text("${updates.status} · ${updates.progress}%", color = palette.textSecondary, style = MaterialTheme.typography.bodySmall.merge(tabularDigits))
        }
        updates.message?.let { Text(it, color = palette.textSecondary, style = MaterialTheme.typography.bodySmall) }
        when {
            updates.ready -> PillButton("Установить", { updates.install(vm.call?.terminal == false) }, Modifier.fillMaxWidth())
            updates.downloading -> OutlinedPillButton("Отменить загрузку", updates::cancel, Modifier.fillMaxWidth())
            release != null -> PillButton("Скачать обновление", updates::download, Modifier.fillMaxWidth(), enabled = !updates.checking)
            else -> OutlinedPillButton("Проверить обновления", { updates.check(manual = true) }, Modifier.fillMaxWidth(), enabled = !updates.checking)
        }
    }
}

/** Shown instead of everything else once the server refuses this version. */
@Composable
private fun UpdateRequiredScreen(vm: ConnectedViewModel) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Spacer(Modifier.height(36.dp))
        PrivetorWordmark()
        Text(UPDATE_REQUIRED, style = MaterialTheme.typography.headlineSmall)
        Text("Установите новую версию, чтобы продолжить.", color = palette.textSecondary)
        UpdateOffer(vm)
    }
}
