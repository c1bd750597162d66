/*
 * Looks up a person by public id and maps the outcome to an IdLookup value. The result is
 * published only if that id is still the model's pending lookup.
 */
package app.privetor.android

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun runSearchId(
    model: ConnectedViewModel,
    publicId: String,
    immediate: Boolean,
) {
    // Non-immediate lookups wait 300 ms before the request, and a cancellation during that wait
    // ends the routine.
    if (!immediate) delay(300L)
    var found: ServerPerson? = null
    val result = try {
        val response = model.api.request(
            "/v1/directory/lookup",
            JSONObject().put("publicId", publicId),
        )
        found = ServerPerson(
            response.getString("id"),
            response.getString("name"),
            response.optString("publicId"),
        )
        IdLookup.FOUND
    } catch (error: CancellationException) {
        // Rethrown so that cancellation is not turned into OFFLINE by the generic catch below.
        throw error
    } catch (error: ApiFailure) {
        when {
            // An ended session is reported, and no lookup result or person is stored.
            error.sessionOver -> {
                model.report(error)
                return
            }

            error.code == "user_unavailable" -> IdLookup.NOT_FOUND
            error.status == 429 -> IdLookup.RATE_LIMITED
            else -> IdLookup.FAILED
        }
    } catch (_: Exception) {
        IdLookup.OFFLINE
    }
    // Drops the result if idLookup now names a different id or is null.
    if (model.idLookup?.first != publicId) return
    model.idFound = found
    model.idLookup = publicId to result
}
