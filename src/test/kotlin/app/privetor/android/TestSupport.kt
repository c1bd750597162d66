package app.privetor.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import privetor.stub.StubServer

/** The stub server, one per test JVM sandbox; the app is pointed at it by the privetor.server setting. */
object Stub {
    val server: StubServer by lazy {
        System.setProperty("privetor.stub.firstInviteUses", "1000")
        val dir = File("target/stub").apply { mkdirs() }
        privetor.stub.start(0, File(dir, "outbox.txt"), File(dir, "releases").apply { mkdirs() })
            .also { System.setProperty("privetor.server", it.url) }
    }
    private var counter = 0
    fun email(tag: String) = "$tag${System.nanoTime() % 1_000_000}${counter++}@test.example"
}

/** Forgets the process-wide API object, as a fresh app process would. */
fun freshProcess() {
    Stub.server
    PrivetorRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(PrivetorRuntime, null)
    // AndroidX keeps the first test's Application in a static factory; a new process has none.
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    restartComposeDispatcher()
}

/**
 * Compose's main-thread dispatcher is made once per JVM and marks its trampoline and frame dispatch as
 * posted; Robolectric drops the main looper's messages after each test, so a dispatch pending then would
 * never run and every later screen (and the snapshot apply notifier) would stand still. Posts it anew.
 */
private var dispatcherTest: Any? = null

private fun restartComposeDispatcher() {
    // Once per test (each test has an Application of its own): a restart within a test keeps its messages.
    if (dispatcherTest === org.robolectric.RuntimeEnvironment.getApplication()) return
    dispatcherTest = org.robolectric.RuntimeEnvironment.getApplication()
    val ui = androidx.compose.ui.platform.AndroidUiDispatcher::class.java
    val main = ui.getDeclaredField("Main\$delegate").apply { isAccessible = true }.get(null) as Lazy<*>
    if (!main.isInitialized()) return
    val dispatcher = (main.value as kotlin.coroutines.CoroutineContext)[kotlin.coroutines.ContinuationInterceptor] as kotlinx.coroutines.CoroutineDispatcher
    for (name in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) ui.getDeclaredField(name).apply { isAccessible = true }.setBoolean(dispatcher, false)
    dispatcher.dispatch(kotlin.coroutines.EmptyCoroutineContext, Runnable {})
}

/** Runs the main looper (advancing its clock a little) until [condition] holds. */
fun waitUntil(what: String, seconds: Long = 15, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what; ${watched.joinToString { "error=${it.error} notice=${it.notice} flow=${it.emailFlow} challenge=${it.challenge} signedIn=${it.signedIn} call=${it.call?.state}/${it.call?.reason}" }}")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
}

fun launch(): MainActivity {
    freshProcess()
    watched.clear()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/**
 * A second app instance in this process: another MainActivity whose view model holds its own session
 * (its own vault), so that two accounts can call each other. The first instance keeps the runtime's API.
 */
fun launchSecond(vault: String = "peer_session"): MainActivity {
    val field = PrivetorRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }
    val first = field.get(PrivetorRuntime)
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    field.set(PrivetorRuntime, PrivetorApi(EnvironmentConfig.requireServer(), SessionVault(app, vault), clientHeaders("2.1.50", 86, "Robolectric", "peer", "15")))
    try {
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { second ->
            // Each device keeps its own pins; in one process the two instances would share one file.
            val identity = DeviceIdentity(app)
            val pins = SessionVault(app, "${vault}_e2ee_trust", true)
            ConnectedViewModel::class.java.getDeclaredField("encryption").apply { isAccessible = true }
                .set(second.calls, CallEncryption(pins) { api, ids -> identity.handshake(api, ids, pins) })
        }
    } finally {
        field.set(PrivetorRuntime, first)
    }
}

/** Signs a new account up through the app's own registration flow and returns its email. */
fun signUp(vm: ConnectedViewModel, name: String, invite: String = Stub.server.firstInvite): String {
    val email = Stub.email(name.lowercase())
    vm.requestEntry(email)
    waitUntil("the entry challenge") { !vm.challenge.isNullOrEmpty() && !vm.busy }
    vm.registerAccount(email, name, "Secret-pass-123", invite)
    waitUntil("the signup code") { Stub.server.lastCode(email) != null && vm.emailFlow.isNotEmpty() }
    vm.confirmEmailCode(Stub.server.lastCode(email)!!)
    waitUntil("signed in") { vm.signedIn }
    loadLists(vm)
    return email
}

/** Pulls to refresh, as the main screen does, instead of waiting out the first long poll. */
fun loadLists(vm: ConnectedViewModel) {
    waitUntil("the first sync") { !vm.restoring }
    vm.refresh()
    waitUntil("lists loaded") { vm.listsLoaded && !vm.refreshing }
}

fun composeRoots(v: View): List<RootForTest> {
    val out = mutableListOf<RootForTest>()
    if (v is RootForTest) out += v
    if (v is ViewGroup) for (i in 0 until v.childCount) out += composeRoots(v.getChildAt(i))
    return out
}

fun nodes(v: View): List<SemanticsNode> {
    val out = mutableListOf<SemanticsNode>()
    fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
    composeRoots(v).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    return out
}

fun SemanticsNode.text(): String =
    (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
        .joinToString(" ") { it.text } + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().joinToString(" ")

/** Every window's root view (activity, dialogs, sheets). */
fun allWindowRoots(): List<View> {
    val wmg = Class.forName("android.view.WindowManagerGlobal")
    val inst = wmg.getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    return ArrayList(wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(inst) as List<View>)
}

fun screenTexts(): List<String> = allWindowRoots().flatMap { nodes(it) }.map { it.text() }.filter { it.isNotBlank() }

/** Clicks the clickable node whose own text or whose descendants' text contains [label]. */
fun click(label: String) {
    val node = allWindowRoots().flatMap { nodes(it) }.firstOrNull { n ->
        n.config.getOrNull(SemanticsActions.OnClick) != null &&
            (n.text().contains(label) || n.children.any { it.text().contains(label) })
    } ?: fail("no clickable '$label' in ${screenTexts()}").let { return }
    node.config[SemanticsActions.OnClick].action?.invoke()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Types into the [index]th text field on screen. */
fun type(index: Int, value: String) {
    val fields = allWindowRoots().flatMap { nodes(it) }.filter { it.config.getOrNull(SemanticsActions.SetText) != null }
    fields[index].config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
    shadowOf(Looper.getMainLooper()).idle()
}

fun screenshot(name: String): File {
    val view = allWindowRoots().last()
    val bmp = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bmp))
    val file = File(File(System.getProperty("screenshot.dir", "target/screenshots")).apply { mkdirs() }, "$name.png")
    FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/** The view models whose state a timed-out wait reports. */
val watched = mutableListOf<ConnectedViewModel>()

fun vm(activity: MainActivity): ConnectedViewModel = activity.calls.also { watched += it }

/** An API holding [session], pointed at a port where no server listens. */
fun offlineApi(session: org.json.JSONObject): PrivetorApi {
    val dead = java.net.ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
    return PrivetorApi(dead, object : SessionStore {
        override fun read() = session
        override fun write(value: org.json.JSONObject) = Unit
        override fun clear() = Unit
    })
}

/** The texts of one activity's own window. */
fun texts(activity: MainActivity): List<String> = nodes(activity.window.decorView).map { it.text() }.filter { it.isNotBlank() }

// ---- Calls (t3): permissions, tones, per-activity screenshots, a connected call ----

/** Grants the microphone and the camera, as the user does at the first call. */
fun allowMedia() = shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
    .grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA)

/** The types of the tones the system tone generator was asked to play. */
fun playedTones(): List<Int> = org.robolectric.shadows.ShadowToneGenerator.getPlayedTones().map { it.type() }

/** Saves one activity's own window (with two app instances, screenshot() takes the newest window). */
fun screenshotOf(activity: android.app.Activity, name: String): File {
    val view = activity.window.decorView
    val bmp = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bmp))
    val file = File(File(System.getProperty("screenshot.dir", "target/screenshots")).apply { mkdirs() }, "$name.png")
    FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/** [caller] calls [callee], who answers; returns once both sides are encrypted in the active call. */
fun connectCall(caller: ConnectedViewModel, callee: ConnectedViewModel, video: Boolean = false) {
    caller.startCall(ServerPerson(callee.userId, callee.name), video)
    waitUntil("the call rings on the callee", 30) { callee.call?.state == "ringing" && !caller.busy }
    callee.acceptCall(video)
    waitUntil("both sides encrypted", 40) { caller.encryptionReady && callee.encryptionReady }
    waitUntil("active on both", 30) { caller.call?.state == "active" && callee.call?.state == "active" }
}

/** Like launch(), keeping the activity's controller, to take the app to the background or close it. */
fun launchControlled(): org.robolectric.android.controller.ActivityController<MainActivity> {
    freshProcess()
    watched.clear()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}
