// Stand-in for com.google.firebase:firebase-messaging's FirebaseMessaging. The real one gets its
// token from Google Play services and Firebase Installations over the network; this one makes a
// token on this install once, keeps it in the app's preferences and hands it out, reaching nothing
// outside this machine.
package com.google.firebase.messaging

import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.security.SecureRandom

class FirebaseMessaging private constructor(private val context: Context) {

    /** This install's registration token, made on the first request and kept from then on. */
    val token: Task<String>
        get() = Tasks.forResult(storedToken())

    private fun storedToken(): String = synchronized(FirebaseMessaging::class.java) {
        val preferences = preferences()
        preferences.getString(KEY_TOKEN, null) ?: newToken().also {
            preferences.edit().putString(KEY_TOKEN, it).commit()
        }
    }

    private fun preferences() = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /** An FCM-shaped token: an installation id, a colon, then a random registration part. */
    private fun newToken(): String {
        val random = SecureRandom()
        fun part(bytes: Int) = ByteArray(bytes).also(random::nextBytes)
            .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
        return part(16).take(22) + ":APA91b" + part(105)
    }

    companion object {
        private const val PREFERENCES = "com.google.firebase.messaging.standin"
        private const val KEY_TOKEN = "token"

        @Volatile private var instance: FirebaseMessaging? = null

        /** The instance of the default app; throws when the default app was never made. */
        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance ?: synchronized(this) {
            instance ?: FirebaseMessaging(FirebaseApp.getInstance().applicationContext).also { instance = it }
        }
    }
}
