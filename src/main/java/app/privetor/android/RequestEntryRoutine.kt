/*
 * Sends the normalized email to the unauthenticated entry endpoint and stores the challenge mode
 * that the server returns on the model.
 */
package app.privetor.android

import org.json.JSONObject

internal suspend fun runRequestEntry(
    model: ConnectedViewModel,
    value: String,
) {
    val email = normalizedEmail(value) ?: run {
        model.setError("Неверный адрес почты")
        return
    }
    val response = model.api.request(
        "/v1/auth/email/entry",
        JSONObject().put("email", email),
        authenticated = false,
    )
    // This is reached only if the request returns without throwing, so a failed call leaves the
    // model's email unchanged.
    model.email = email
    model.challenge = response.getString("mode")
}
