/*
 * Sends an empty JSON object to the call's media-token path and returns the JSON reply.
 */
package app.privetor.android

import org.json.JSONObject

internal suspend fun requestMediaToken(viewModel: ConnectedViewModel, current: ServerCall): JSONObject =
    viewModel.api.request("/v1/calls/${current.id}/media-token", JSONObject())
