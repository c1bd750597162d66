/*
 * Routes each push data message down one of two paths: a session-replaced notice goes straight to
 * sign-out, while a call message is checked against the signed-in account, then recorded, shown or
 * reconciled, broadcast, and queued as incoming work.
 */
package app.privetor.android

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import org.json.JSONObject

/**
 * Receives FCM data messages: signs out when the session was replaced,
 * verifies and shows incoming rings, and schedules follow-up work.
 */
class PrivetorMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // The token string itself is not passed on; only a register job with an empty id is
        // queued.
        PrivetorPush.enqueue(this, "register", "")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // A message that carries a callId is never treated as a session replacement, even if its
        // type matches.
        if (message.data["callId"] == null && message.data["type"] == "session.replaced") {
            PrivetorPush.signedOutElsewhere(this, message.data)
            return
        }
        val callId = message.data["callId"] ?: return
        // Malformed ids are dropped before any job is queued.
        if (runCatching { UUID.fromString(callId) }.isFailure) return
        val context: Context = this
        val api = PrivetorRuntime.api(context)
        val currentAccount = api.userId
        val encodedCall = message.data["call"]
        // The embedded payload is read only when signed in, addressed to this account and at most
        // 4096 characters long.
        val embeddedCallReadable = api.hasSession && currentAccount.isNotEmpty() &&
            message.data["recipientId"] == currentAccount &&
            encodedCall != null && encodedCall.length <= 4096
        val verifiedCall = if (embeddedCallReadable) {
            // Parse errors yield null, and a parsed call must match the message callId and list
            // this account as caller or callee.
            runCatching { JSONObject(encodedCall).let(ServerCall::parse) }.getOrNull()?.takeIf {
                it.id == callId && currentAccount in listOf(it.callerId, it.calleeId)
            }
        } else {
            null
        }
        // If record returns false, nothing is shown, reconciled or emitted.
        if (verifiedCall != null && PrivetorPush.record(context, verifiedCall)) {
            if (verifiedCall.state == "ringing" && verifiedCall.calleeId == currentAccount) {
                PrivetorPush.show(context, verifiedCall, "Privetor", verifiedCall.remainingRingMillis())
            } else {
                PrivetorPush.reconcile(context, verifiedCall, currentAccount)
            }
            // Let any open screen pick up the new call state.
            PrivetorRuntime.callUpdates.tryEmit(verifiedCall)
        }
        // Runs for every valid callId, even when the embedded call was missing or rejected.
        PrivetorPush.enqueue(context, "incoming", callId)
    }

}
