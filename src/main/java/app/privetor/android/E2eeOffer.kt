/*
 * Carries one side's handshake offer: message builds the newline-joined text that is signed and
 * hashed into the transcript, and json, item and parse map it to and from wire JSON.
 */
package app.privetor.android

import org.json.JSONObject

data class E2eeOffer(val userId: String, val sessionId: String, val identityKey: String,
                     val ephemeralKey: String, val signature: String) {
    /**
     * Leaves out the signature, since the signature is made over this text.
     */
    fun message(call: E2eeCallIds) =
        listOf("Privetor-E2EE-v1", call.id, call.callerId, call.calleeId,
            userId, sessionId, identityKey, ephemeralKey).joinToString("\n")

    fun message(call: ServerCall) = message(call.e2eeIds)

    fun json() = JSONObject().put("identityKey", identityKey)
        .put("ephemeralKey", ephemeralKey).put("signature", signature)

    fun item() = JSONObject().put("userId", userId).put("sessionId", sessionId).put("offer", json())

    companion object {
        // getString throws JSONException when a field is missing; the values are checked later by
        // derive.
        fun parse(item: JSONObject): E2eeOffer {
            val json = item.getJSONObject("offer")
            return E2eeOffer(item.getString("userId"), item.getString("sessionId"),
                json.getString("identityKey"), json.getString("ephemeralKey"),
                json.getString("signature"))
        }
    }
}
