/*
 * Optionally creates or revokes an invitation, then reloads the list; results and errors are
 * stored only while the same owner is still signed in, and the busy flag is always cleared.
 */
package app.privetor.android

import java.util.UUID
import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun loadInvitations(create: Boolean, model: ConnectedViewModel, revokeId: String?, owner: String) {
  try {
    if (create) {
      model.api.request("/v1/invitations", JSONObject().put("requestId", model.invitationRequestId))
      // A new request id is made only after creation succeeds, so a failed create reuses its id
      // next time.
      model.invitationRequestId = UUID.randomUUID().toString()
    }
    if (revokeId != null) model.api.request("/v1/invitations/${revokeId}/revoke", JSONObject())
    val result = model.api.request("/v1/invitations")
    if (model.signedIn && model.userId == owner) {
      model.invitationState = result
    }
  } catch (error: CancellationException) {
    throw error
  } catch (_: Exception) {
    if (model.signedIn && model.userId == owner) {
      model.invitationError = "Не удалось обновить приглашения"
    }
  } finally {
    model.invitationBusy = false
  }
}
