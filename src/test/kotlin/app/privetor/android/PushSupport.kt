package app.privetor.android

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Helpers for the push, notification and sync tests (jobs 12, 16, 17, 18).

/**
 * WorkManager as the host would start it, on this test's application, running work at once
 * (HOSTS.md); the instance a test before this one made is dropped first, and so is the view model
 * factory a test before kept, which would hand new view models that test's application.
 */
fun startWorkManager() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
        WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    val app = RuntimeEnvironment.getApplication()
    WorkManager.initialize(app, Configuration.Builder().setExecutor { it.run() }.build())
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
}

/**
 * The callee's device: a second app instance like [launchSecond], with its own session, whose API
 * becomes the process's, so that the push service and worker act for this account. Started after
 * the caller's instance, its model hears the pushed call updates last, as its own device would.
 */
fun launchCallee(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    PrivetorRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(
        PrivetorRuntime,
        PrivetorApi(EnvironmentConfig.requireServer(), SessionVault(app, "callee_session"), clientHeaders("2.1.50", 86, "Robolectric", "callee", "15")),
    )
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** This install's push token, as the FCM stand-in hands it to the register worker. */
fun pushToken(): String = FirebaseMessaging.getInstance().token.result

/** True once every run of the unique work [name] has finished. */
fun workDone(name: String): Boolean =
    WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(name).get()
        .let { runs -> runs.isNotEmpty() && runs.all { it.state.isFinished } && runs.all { it.state == WorkInfo.State.SUCCEEDED } }

/** Hands a push the stub server kept to PrivetorMessagingService, as FCM would. */
fun deliverPush(data: Map<String, String>) = Robolectric.buildService(PrivetorMessagingService::class.java).create().get()
    .onMessageReceived(RemoteMessage.Builder("privetor").setData(data).build())

fun notificationManager() =
    RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

/** The call's incoming (1) or missed (2) notification, as posted under its call id. */
fun callNotification(callId: String, kind: Int): Notification? = shadowOf(notificationManager()).getNotification(callId, kind)

fun Notification.actionTitles(): List<String> = actions.orEmpty().map { it.title.toString() }

fun Notification.action(title: String) = actions.first { it.title.toString() == title }.actionIntent

/** A caller, and a callee (the process's API) whose push token the register worker stored on the server. */
fun callPair(): Triple<ActivityController<MainActivity>, ConnectedViewModel, ConnectedViewModel> {
    startWorkManager()
    val caller = vm(launch())
    signUp(caller, "Caller")
    val screen = launchCallee()
    val callee = vm(screen.get())
    signUp(callee, "Callee")
    waitUntil("the push token stored on the server", 30) { workDone("push:register:") }
    return Triple(screen, callee, caller)
}

/** The callee's app goes to the background; a wake ends its long poll, after which it polls no more. */
fun toBackground(screen: ActivityController<MainActivity>, callee: ConnectedViewModel, caller: ConnectedViewModel) {
    screen.pause().stop()
    callee.setFavorite(ServerPerson(caller.userId, "Caller"), true)
    var passes = 0
    waitUntil("the poll loop at rest") { !callee.busy && ++passes > 20 }
}
