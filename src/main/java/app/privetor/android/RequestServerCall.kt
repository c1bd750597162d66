/*
 * Requests /v1/calls/{id} from the API and passes the response to ServerCall.parse.
 */
package app.privetor.android

internal suspend fun requestServerCall(model: ConnectedViewModel, id: String): ServerCall =
    ServerCall.parse(model.api.request("/v1/calls/$id"))
