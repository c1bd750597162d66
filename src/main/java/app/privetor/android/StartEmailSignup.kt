/*
 * Starts an email signup by posting the normalized address, name, password and invite code, then
 * passes the response to acceptEmailChallenge.
 */
package app.privetor.android

import org.json.JSONObject

internal suspend fun startEmailSignup(
    model: ConnectedViewModel,
    value: String,
    displayName: String,
    password: String,
    inviteCode: String
) {
    // Returns without sending a request when normalizedEmail yields null.
    val email = normalizedEmail(value) ?: return

    // The invite falls back to the trimmed raw code when registrationInvite returns null.
    val body = JSONObject()
        .put("email", email)
        .put("name", displayName.trim())
        .put("password", password)
        .put("inviteCode", registrationInvite(inviteCode, model.links) ?: inviteCode.trim())
    val response = model.api.request("/v1/auth/email/signup/start", body, false)
    // Set only after the request returns, so a failing request leaves the stored email unchanged.
    model.email = email
    model.acceptEmailChallenge(response, "signup")
}
