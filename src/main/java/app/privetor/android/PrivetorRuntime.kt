package app.privetor.android

import android.content.Context
import android.os.Build
import kotlinx.coroutines.flow.MutableSharedFlow

object PrivetorRuntime {
    val callUpdates = MutableSharedFlow<ServerCall>(extraBufferCapacity = 16)
    val signedOutElsewhere = MutableSharedFlow<String>(extraBufferCapacity = 4)
    const val REPLACED_BY = "replacedBy"
    const val REPLACED_USER = "replacedUser"
    @Volatile private var instance: PrivetorApi? = null

    /**
     * Synchronized so concurrent callers share one cached PrivetorApi rather than each building
     * their own.
     */
    @Synchronized
    fun api(context: Context): PrivetorApi {
        instance?.let { return it }
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences("privetor_connection", Context.MODE_PRIVATE)
        val vault = SessionVault(appContext)
        // When the stored origin differs from the current server URL, the vault and pending
        // start/end markers are discarded, so session state from another origin is never reused.
        if (preferences.getString("sessionOrigin", null) != "https://api.service.example") {
            vault.clear()
            // commit() is synchronous; check throws if the write fails rather than continuing
            // unrecorded.
            check(
                preferences.edit()
                    .putString("sessionOrigin", "https://api.service.example")
                    .remove("pendingEnd")
                    .remove("pendingStart")
                    .commit(),
            )
        }
        return PrivetorApi(
            "https://api.service.example",
            vault,
            clientHeaders(
                "2.1.50",
                86,
                Build.MANUFACTURER,
                Build.MODEL,
                Build.VERSION.RELEASE,
            ),
        ).also { instance = it }
    }
}
