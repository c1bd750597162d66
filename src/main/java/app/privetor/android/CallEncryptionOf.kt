package app.privetor.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds the handshake for a call on the IO dispatcher, since the key may be loaded from storage. */
internal suspend fun DeviceIdentity.handshake(
    api: PrivetorApi,
    ids: E2eeCallIds,
    vault: SessionVault,
): E2eeHandshake = withContext(Dispatchers.IO) {
    // The withContext block supplies the CoroutineScope receiver that buildHandshake needs.
    buildHandshake(api, this@handshake, ids, vault)
}
