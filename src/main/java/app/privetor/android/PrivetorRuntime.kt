/*
 * A process-wide object that holds the shared flows for call updates and for sign-outs elsewhere,
 * plus one PrivetorApi that is built lazily on the first api() call and reused afterwards.
 */
package app.privetor.android

import android.content.Context
import android.os.Build
import kotlinx.coroutines.flow.MutableSharedFlow

object PrivetorRuntime {
    /**
     * Emitters are not held back by slow collectors until 16 updates are waiting.
     */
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
        val server = EnvironmentConfig.requireServer()
        // When the stored session origin is missing or differs from the configured server, the
        // vault is cleared and the pending end and start markers are dropped, so no session from
        // another server is reused.
        if (preferences.getString("sessionOrigin", null) != server) {
            vault.clear()
            // check throws if commit fails, so no API is built or cached without the new origin on
            // disk.
            check(
                preferences.edit()
                    .putString("sessionOrigin", server)
                    .remove("pendingEnd")
                    .remove("pendingStart")
                    .commit(),
            )
        }
        return PrivetorApi(
            server,
            vault,
            clientHeaders(
                BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE,
                Build.MANUFACTURER,
                Build.MODEL,
                Build.VERSION.RELEASE,
            ),
        ).also { instance = it }
    }
}
