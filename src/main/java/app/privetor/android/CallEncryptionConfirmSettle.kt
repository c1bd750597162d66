package app.privetor.android

/** Settle the handshake without a guard and without media handover. */
internal suspend fun CallEncryption.settleHandshake(
    api: PrivetorApi,
    call: ServerCall,
    handshake: E2eeHandshake,
) {
    // Positional arguments: null is the guard, false turns handover off.
    settle(api, call, handshake, null, false)
}
