// Stand-in for com.google.firebase:firebase-common's FirebaseApp (firebase-messaging cannot run on
// this machine: its token needs Google Play services and its installation service reaches Google's
// servers). It keeps the default app made from the google-services string resources; nothing here
// leaves this machine.
package com.google.firebase

import android.content.Context

/** The default Firebase app of this process, made from the google-services string resources. */
class FirebaseApp private constructor(
    private val context: Context,
    val options: FirebaseOptions,
) {
    val applicationContext: Context get() = context

    companion object {
        const val DEFAULT_APP_NAME = "[DEFAULT]"

        @Volatile private var default: FirebaseApp? = null

        /**
         * The apps of this process. On a phone FirebaseInitProvider (a provider of the library's
         * manifest) makes the default app at process start; library manifests are not merged here, so
         * the stand-in does the provider's part on first use.
         */
        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = listOfNotNull(default ?: initializeApp(context))

        /** Makes the default app from the resources, or returns null when they hold no google_app_id. */
        @JvmStatic
        @Synchronized
        fun initializeApp(context: Context): FirebaseApp? {
            default?.let { return it }
            val options = FirebaseOptions.fromResource(context) ?: return null
            return initializeApp(context, options)
        }

        @JvmStatic
        @Synchronized
        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp {
            default?.let { existing ->
                check(existing.options == options) { "FirebaseApp name $DEFAULT_APP_NAME already exists!" }
                return existing
            }
            return FirebaseApp(context.applicationContext ?: context, options).also { default = it }
        }

        /** The default app; throws like the real one when it was never made. */
        @JvmStatic
        fun getInstance(): FirebaseApp = default ?: throw IllegalStateException(
            "Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.",
        )
    }
}

/** The google-services values the default app is made from. */
data class FirebaseOptions(
    val applicationId: String,
    val apiKey: String,
    val gcmSenderId: String?,
    val projectId: String?,
    val storageBucket: String?,
) {
    companion object {
        /** Reads the strings the google-services plugin writes; null without google_app_id. */
        @JvmStatic
        fun fromResource(context: Context): FirebaseOptions? {
            fun string(name: String): String? {
                val id = context.resources.getIdentifier(name, "string", context.packageName)
                return if (id == 0) null else context.resources.getString(id).ifEmpty { null }
            }
            val applicationId = string("google_app_id") ?: return null
            return FirebaseOptions(
                applicationId,
                string("google_api_key").orEmpty(),
                string("gcm_defaultSenderId"),
                string("project_id"),
                string("google_storage_bucket"),
            )
        }
    }
}
