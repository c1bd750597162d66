package app.privetor.android

import android.content.Context
import androidx.core.content.edit
import java.io.File
import java.util.UUID

/**
 * This device's own settings: the theme and the connecting sound; the call being ended and the
 * call being placed ("" when none), kept in "privetor_connection", where PrivetorRuntime drops
 * them when the server changes; and the id of this install, sent at sign-in and signup.
 */
class DeviceSettings(context: Context) {
    private val appContext = context.applicationContext
    private val settings = appContext.getSharedPreferences("privetor_settings", Context.MODE_PRIVATE)
    private val connection = appContext.getSharedPreferences("privetor_connection", Context.MODE_PRIVATE)

    /** The chosen theme; an unknown or missing key reads as System. */
    val theme: ThemeMode get() = ThemeMode.parse(settings.getString("theme", null))

    fun setTheme(mode: ThemeMode) = settings.edit { putString("theme", mode.key) }

    /** Whether the connecting tone plays while an outgoing call is set up; off until chosen. */
    val connectingSound: Boolean get() = settings.getBoolean("connectingSound", false)

    fun setConnectingSound(on: Boolean) = settings.edit { putBoolean("connectingSound", on) }

    /** The id of the call this device is ending, or "". Written at once, as the end may outlive the app. */
    var pendingEnd: String
        get() = connection.getString("pendingEnd", null).orEmpty()
        set(value) = connection.edit(commit = true) { putString("pendingEnd", value) }

    /** The saved request of the call being placed (JSON), or "". */
    var pendingStart: String
        get() = connection.getString("pendingStart", null).orEmpty()
        set(value) = connection.edit(commit = true) { putString("pendingStart", value) }

    /**
     * The id of this install: made once and kept in no-backup storage, so that a backup restored
     * on another phone does not carry it there.
     */
    val deviceId: String
        get() = synchronized(DeviceSettings::class.java) {
            val file = File(appContext.noBackupFilesDir, "privetor_device_id")
            file.takeIf(File::isFile)?.readText()?.trim()?.takeIf(String::isNotEmpty)
                ?: UUID.randomUUID().toString().also { id ->
                    file.parentFile?.mkdirs()
                    file.writeText(id)
                }
        }
}
