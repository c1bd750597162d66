package app.privetor.android

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class ConnectedViewModel(application: Application) : AndroidViewModel(application) {
  private var callService: Boolean = false
  internal var foreground: Boolean = false
  private var listRefresh: Job? = null
  internal var listsRefreshedAt: Long = 0L
  private var poll: Job? = null
  private var cachedMe: JSONObject? = null
  private var needsSessionSync: Boolean = false
  private var longPoll: Boolean = true
  internal lateinit var api: PrivetorApi
  internal var cursor: String = ""

  private fun startPolling() {
    // Only one polling loop runs at a time.
    poll?.cancel()
    poll = viewModelScope.launch {
      var failures = 0
      while (isActive && signedIn) {
        val idle = !foreground && !callService && room == null && pendingEnd.isEmpty()
        if (idle) {
          // Nothing to follow in the background: wait up to a second, then look again.
          withTimeoutOrNull(1000) { awaitCancellation() }
          continue
        }
        try {
          // Send any pending call end first.
          flushEnd()
          if (needsSessionSync) {
            val me = api.request("/v1/me")
            val freshName = me.getString("name")
            name = freshName
            readIdentity(me)
            onlyContacts = me.getBoolean("onlyContacts")
            cachedMe = me
            persistDisplayCache()
            sync()
            // Cleared only after every step above succeeds; any throw repeats the whole sync on a
            // later pass.
            needsSessionSync = false
            PrivetorPush.register(getApplication<Application>())
          }
          val started = SystemClock.elapsedRealtime()
          val events =
            if (!longPoll) {
              api.request("/v1/events?after=$cursor")
            } else
              try {
                coroutineScope {
                  async { api.request("/v1/events?after=$cursor&wait=25") }.await()
                }
              } catch (e: ApiFailure) {
                if (e.status == 400 && e.code != "invalid_cursor") {
                  // A 400 other than invalid_cursor: fall back to plain polling.
                  longPoll = false
                  null
                } else throw e
              } ?: continue
          val items = events.getJSONArray("items")
          for (i in 0 until items.length()) {
            val item = items.getJSONObject(i).getJSONObject("payload")
            applyCall(ServerCall.parse(item))
          }
          // The cursor moves only after every item is applied, so a throw while applying refetches
          // the same batch.
          cursor = events.getString("cursor")
          failures = 0
          acknowledgeIncoming()
          // Refresh the lists when events arrived or they are over a minute old.
          val stale =
            items.length() > 0 ||
              System.currentTimeMillis() - listsRefreshedAt > 60_000
          // Skipped while a refresh is still running, so syncs never overlap.
          if (stale && !settingUpCall && listRefresh?.isActive != true) {
            listRefresh = viewModelScope.launch {
              try {
                sync()
              } catch (e: Exception) {
                if (e is ApiFailure && e.sessionOver) report(e)
              }
            }
          }
          if (events.optBoolean("hasMore")) {
            // More events are queued, so fetch the next page after only 50 ms.
            withTimeoutOrNull(50) { awaitCancellation() }
          } else if (longPoll) {
            if (items.length() == 0) {
              // An empty long poll that came back early: wait out the rest of the second.
              val rest = 1_000 - (SystemClock.elapsedRealtime() - started)
              // For example, a poll that returns empty after 300 ms waits another 700 ms.
              if (rest > 0) withTimeoutOrNull(rest) { awaitCancellation() }
            }
          } else withTimeoutOrNull(1_000) { awaitCancellation() }
        } catch (e: CancellationException) {
          // Rethrown so cancelling the job ends the loop instead of being counted as a failure and
          // retried.
          throw e
        } catch (e: Exception) {
          if (e is ApiFailure && (e.code == "resync_required" || e.code == "invalid_cursor")) {
            // Re-read the session on the next pass.
            needsSessionSync = true
          } else if (e is ApiFailure && e.sessionOver) {
            report(e)
            break
          } else if (
            e is ApiFailure &&
            e.code == "client_update_required" &&
            !updateRequired
          ) {
            // Set first so the update check runs only once.
            updateRequired = true
            updates.check()
          }
          // Exponential backoff with jitter, capped at 2^4 seconds.
          failures = (failures + 1).coerceAtMost(4)
          // failures runs 1 to 4, so the waits are 2 s, 4 s, 8 s, then 16 s for every later
          // failure, each plus 0–499 ms.
          withTimeoutOrNull((1000L shl failures) + Random.nextLong(500)) { awaitCancellation() }
        }
      }
    }
  }

}
