/*
 * Normalizes the email and starts an unauthenticated password reset. The response is then handed
 * to the model as a "reset" email challenge.
 */
package app.privetor.android

import org.json.JSONObject

internal suspend fun runStartPasswordReset(
    model: ConnectedViewModel,
    value: String,
) {
    val email = normalizedEmail(value) ?: run {
        model.setError("Неверный адрес почты")
        return
    }
    val response = model.api.request(
        "/v1/auth/email/reset/start",
        JSONObject().put("email", email),
        authenticated = false,
    )
    model.email = email
    model.acceptEmailChallenge(response, "reset")
}
