// Stand-in for com.google.firebase:firebase-messaging's FirebaseMessagingService. As the real one it
// is a service that receives the MESSAGING_EVENT intent and calls onMessageReceived off the main
// thread; here nothing sends it (no push transport on this machine): a try or a test starts it with
// the data map as String extras, or calls onMessageReceived itself.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

open class FirebaseMessagingService : Service() {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "Firebase-Messaging-Intent-Handle")
    }

    /** Called with each data message. */
    open fun onMessageReceived(message: RemoteMessage) {}

    /** Called when this install gets a new token. */
    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        executor.execute {
            try {
                if (intent?.action == ACTION_MESSAGING_EVENT && extras != null) onMessageReceived(RemoteMessage(extras))
            } finally {
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }

    companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
    }
}
