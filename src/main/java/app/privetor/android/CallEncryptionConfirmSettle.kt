package app.privetor.android

/** Settle the handshake from a fresh read of the exchange and without media handover. */
internal suspend fun CallEncryption.settleHandshake(
    api: PrivetorApi,
    call: ServerCall,
    handshake: E2eeHandshake,
) {
    // Positional arguments: null reads the exchange first, false turns handover off.
    settle(api, call, handshake, null, false)
}
