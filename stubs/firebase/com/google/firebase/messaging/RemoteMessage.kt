// Stand-in for com.google.firebase:firebase-messaging's RemoteMessage: a received data message.
// Delivery has no host here; a try or a test builds one from the map the stub server kept for the
// device and hands it to the messaging service.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {

    /** The message's data payload, without the transport's own keys. */
    val data: Map<String, String> by lazy {
        bundle.keySet()
            .filterNot { key -> key in RESERVED || key.startsWith("google.") || key.startsWith("gcm.") }
            .mapNotNull { key -> bundle.getString(key)?.let { key to it } }
            .toMap()
    }

    /** Builds a message, as the real Builder does for tests. */
    class Builder(to: String) {
        private val bundle = Bundle().apply { putString("google.to", to) }

        fun addData(key: String, value: String?): Builder = apply { bundle.putString(key, value) }

        fun setData(data: Map<String, String>): Builder = apply {
            data.forEach { (key, value) -> bundle.putString(key, value) }
        }

        fun build(): RemoteMessage = RemoteMessage(Bundle(bundle))
    }

    private companion object {
        val RESERVED = setOf("from", "message_type", "collapse_key")
    }
}
