package app.privetor.android

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    internal val calls: ConnectedViewModel by viewModels()

    /**
     * Whether the window is in Picture-in-Picture. Held as snapshot state so the
     * UI recomposes when it changes.
     */
    internal var inPictureInPicture by mutableStateOf(false)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read the current mode first, since a recreated activity can already be in
        // Picture-in-Picture before any change is reported.
        inPictureInPicture = isInPictureInPictureMode
        addOnPictureInPictureModeChangedListener { state ->
            inPictureInPicture = state.isInPictureInPictureMode
            // Entering Picture-in-Picture always shows the call.
            if (state.isInPictureInPictureMode) calls.showCall = true
        }
        watchPictureInPicture()
        // Only a fresh start queues the contact link; a recreated activity would otherwise queue
        // the same link again.
        if (savedInstanceState == null) handleContactIntent(intent)
        // Safe to repeat on recreation, because the call extras are removed the first time they
        // are handled.
        handleCallIntent(intent)
        // Composition is not running yet, so the night mode is read from the configuration to
        // theme the window before the first frame.
        val initialDark = calls.theme.dark(
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        )
        applyWindowTheme(initialDark)
        setContent {
            val dark = calls.theme.dark(isSystemInDarkTheme())
            // Keeps the system bars and the window background in step with the theme.
            DisposableEffect(dark) {
                applyWindowTheme(dark)
                onDispose {}
            }
            PrivetorTheme(dark) {
                ConnectedPrivetorApp(calls, inPictureInPicture)
            }
        }
    }

    private fun applyWindowTheme(dark: Boolean) {
        // Both bars stay transparent; the lambda makes the bar icons follow the app theme rather
        // than the system one.
        val bars = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT) { dark }
        enableEdgeToEdge(bars, bars)
        @Suppress("DEPRECATION")
        window.setBackgroundDrawable(
            ColorDrawable((if (dark) DarkColors else LightColors).background.toArgb())
        )
    }

    /**
     * Keeps the Picture-in-Picture params in step with whether Picture-in-Picture
     * is allowed, and leaves Picture-in-Picture once it no longer is.
     */
    private fun watchPictureInPicture() {
        lifecycleScope.launch {
            snapshotFlow { calls.pictureInPicture to calls.pictureInPictureGone }.collectLatest { (allowed, gone) ->
                runCatching { setPictureInPictureParams(pictureInPictureParams(allowed)) }
                // Nothing more to do while Picture-in-Picture is allowed or the window is not in
                // it.
                if (allowed || !isInPictureInPictureMode) return@collectLatest
                // Unless the picture is already gone, wait two seconds before leaving.
                if (!gone) delay(2_000)
                // Checked again after the pause, because the user may have left Picture-in-Picture
                // meanwhile; collectLatest also drops the pause if the state changes.
                if (isInPictureInPictureMode) moveTaskToBack(true)
            }
        }
    }

    internal fun pictureInPictureParams(allowed: Boolean): PictureInPictureParams {
        // Portrait 9:16 window.
        val builder = PictureInPictureParams.Builder().setAspectRatio(Rational(9, 16))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(allowed)
            builder.setSeamlessResizeEnabled(false)
        }
        return builder.build()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Before Android 12 there is no auto-enter, so Picture-in-Picture is
        // entered directly, unless permissions are still being requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
            calls.pictureInPicture && !calls.awaitingPermissions
        ) {
            runCatching { enterPictureInPictureMode(pictureInPictureParams(true)) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later reads of intent see this newest one.
        setIntent(intent)
        handleContactIntent(intent)
        handleCallIntent(intent)
    }

    /**
     * Queues the contact link of a VIEW intent.
     */
    private fun handleContactIntent(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        intent.dataString?.let(calls::queueContactLink)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Volume keys silence an incoming call.
        if (keyCode in listOf(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP) &&
            calls.silenceIncoming()
        ) return true
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Opens a call from a notification intent. The call extras are removed from
     * the intent so they are handled only once.
     */
    private fun handleCallIntent(intent: Intent?) {
        val openCallId = intent?.getStringExtra("incomingCall") ?: return
        val openToken = intent.getStringExtra("openCapability")
        val answerToken = intent.getStringExtra("answerCapability")
        val callbackUserId = intent.getStringExtra("callbackUserId")
        val callbackToken = intent.getStringExtra("callbackCapability")
        // Removed before the check, so an intent that fails canOpen is not tried again either.
        intent.removeExtra("incomingCall")
        intent.removeExtra("openCapability")
        intent.removeExtra("answerCapability")
        intent.removeExtra("callbackUserId")
        intent.removeExtra("callbackCapability")
        if (!PrivetorPush.canOpen(this, openCallId, openToken)) return
        // These calls need API 27; they let the call show over the lock screen and wake the
        // display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        // Consumed before the call is requested.
        val answer = PrivetorPush.consumeAnswer(this, openCallId, answerToken)
        val callback = PrivetorPush.consumeCallback(this, openCallId, callbackUserId, callbackToken)
        calls.requestNotificationCall(openCallId, answer, callback)
    }
}
