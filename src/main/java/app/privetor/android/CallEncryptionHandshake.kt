package app.privetor.android

import kotlinx.coroutines.CoroutineScope

/**
 * Build the E2EE handshake for this device and account. The signing key is
 * stored under a label derived from the account, and is only reused when the
 * session vault holds an entry for that account.
 */
internal suspend fun CoroutineScope.buildHandshake(
    api: PrivetorApi,
    identity: DeviceIdentity,
    ids: E2eeCallIds,
    vault: SessionVault,
): E2eeHandshake {
    // Slashes in the encoded hash become underscores, so the label never contains one.
    val key = identity.load("privetor.e2ee.${E2eeCrypto.encode(E2eeCrypto.hash("${EnvironmentConfig.requireServer()}${api.userId}".toByteArray())).replace('/', '_')}") {
        // Reuse needs a vault key with this prefix; the trailing colon stops user 12 matching 123.
        vault.read().keys().asSequence().any { it.startsWith("${EnvironmentConfig.requireServer()}:${api.userId}:") }
    }
    return E2eeHandshake(
        ids,
        api.userId,
        api.sessionId,
        key.publicKey,
        sign = { E2eeCrypto.sign(key.privateKey, it) },
    )
}
