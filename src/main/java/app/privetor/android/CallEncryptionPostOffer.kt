package app.privetor.android

import org.json.JSONObject

/** Publish the handshake offer for the call. */
internal suspend fun postOffer(api: PrivetorApi, call: ServerCall, handshake: E2eeHandshake): JSONObject =
    api.request("/v1/calls/${call.id}/e2ee", JSONObject().put("offer", handshake.offer.json()))
