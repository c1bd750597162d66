/*
 * Runs one push-triggered call action, named by the "action" input, as a WorkManager job. It works
 * only when the runtime API holds a session. "register" uploads the Firebase messaging token.
 * "incoming" fetches the call, records it and then shows or reconciles its local alert. "end" and
 * "decline" ask the server to end the call. Exceptions become WorkManager results: timeouts and
 * unexpected errors go through retryOrFailure, ended sessions and rejected requests count as
 * success, and cancellation is rethrown.
 */
package app.privetor.android

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/** Runs a push-triggered call action (token registration, incoming, end, decline) in the background. */
class PrivetorPushWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A missing callId becomes an empty string, which only the call actions put into request
        // paths.
        val callId = inputData.getString("callId").orEmpty()
        val action = inputData.getString("action")
        // Decides two things below: whether failures keep retrying, and whether a rejected request
        // cancels the call's alert.
        val retryableOnly = action == "register"
        return try {
        val api = PrivetorRuntime.api(applicationContext)
        // Without a session there is nothing to act on, so the job succeeds instead of retrying.
        if (!api.hasSession) return Result.success()
        when (action) {
            "register" -> {
                if (FirebaseApp.getApps(applicationContext).isEmpty()) {
                    // Without a Firebase app there is no token to upload.
                    return Result.success()
                }
                val token = currentPushToken()
                // A blank token is treated as not yet available and retried.
                if (token.isBlank()) return Result.retry()
                api.request("/v1/devices/push", JSONObject().put("token", token))
            }
            "incoming" -> {
                val call = ServerCall.parse(api.request("/v1/calls/$callId"))
                val record = PrivetorPush.record(applicationContext, call)
                // A push that is not recorded leaves the local alert untouched.
                if (record) {
                    PrivetorRuntime.callUpdates.tryEmit(call)
                    val remaining = call.remainingRingMillis()
                    // The alert is shown only for a call still ringing, addressed to this user and
                    // with time left; a remaining value of 0 goes to reconcile instead.
                    if (call.state == "ringing" && call.calleeId == api.userId && remaining > 0) {
                        val incoming = PrivetorPush.show(applicationContext, call, "Privetor", remaining)
                        // Once the alert is shown, report delivery and refresh the alert from the
                        // server's answer.
                        if (incoming && call.receivedAt == null) {
                            val delivered = ServerCall.parse(
                                api.request("/v1/calls/$callId/received", JSONObject()),
                            )
                            if (delivered.state == "ringing" && delivered.receivedAt != null) {
                                PrivetorPush.show(
                                    applicationContext,
                                    delivered,
                                    "Privetor",
                                    delivered.remainingRingMillis(),
                                )
                            } else {
                                // Reached when the server's answer is no longer ringing or still
                                // lacks receivedAt, so the alert is brought in line with that
                                // state.
                                PrivetorPush.reconcile(applicationContext, delivered, api.userId)
                            }
                            PrivetorRuntime.callUpdates.tryEmit(delivered)
                        }
                    } else {
                        PrivetorPush.reconcile(applicationContext, call, api.userId)
                    }
                }
            }
            "end" -> {
                api.request("/v1/calls/$callId/end", JSONObject())
                // pendingEnd is cleared only while it still names this call, so a pending end
                // stored for another call is kept.
                DeviceSettings(applicationContext).let { settings ->
                    if (settings.pendingEnd == callId) settings.pendingEnd = ""
                }
            }
            "decline" -> {
                val call = ServerCall.parse(api.request("/v1/calls/$callId"))
                // Declining ends the call only if it is still ringing for this user, so a call
                // already answered or ended is not ended again.
                if (call.state == "ringing" && call.calleeId == api.userId) {
                    api.request("/v1/calls/$callId/end", JSONObject())
                }
            }
        }
        // An unknown or null action matches no branch and also ends here as success.
        Result.success()
        } catch (timeout: TimeoutCancellationException) {
            // This catch must come before the CancellationException one, because a timeout is a
            // subclass of it and would otherwise be rethrown.
            retryOrFailure(retryableOnly)
        } catch (error: CancellationException) {
            // Rethrow cancellation rather than converting it into a retry or terminal outcome.
            throw error
        } catch (error: ApiFailure) {
            // An ended session or a rejected request is not retried; outside token registration
            // the call's local alert is cancelled.
            if (error.sessionOver || error.status in listOf(400, 403, 404)) {
                if (!retryableOnly) PrivetorPush.cancel(applicationContext, callId)
                Result.success()
            } else {
                retryOrFailure(retryableOnly)
            }
        } catch (error: Exception) {
            // Covers all other failures, including parse errors, under the same policy: with
            // runAttemptCount at 0, 1 or 2 the job retries, and from 3 on non-register actions
            // fail.
            retryOrFailure(retryableOnly)
        }
    }

    // Token registration always retries; other actions fail from the third attempt on.
    private fun retryOrFailure(retryable: Boolean): Result =
        if (retryable || runAttemptCount < 3) Result.retry() else Result.failure()

    /**
     * Adapts the Firebase token task to a suspend call; after 20 seconds withTimeout throws
     * TimeoutCancellationException, which doWork turns into a retry.
     */
    private suspend fun currentPushToken(): String =
        withTimeout(20_000) {
            // The isActive checks stop a late task result from resuming a continuation the timeout
            // has already cancelled.
            suspendCancellableCoroutine { continuation ->
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener { token -> if (continuation.isActive) continuation.resume(token) }
                    .addOnFailureListener { error -> if (continuation.isActive) continuation.resumeWithException(error) }
                    .addOnCanceledListener { continuation.cancel() }
            }
        }
}
