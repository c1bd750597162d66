package app.privetor.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Derive the call keys from the peer's offer off the main thread. */
internal suspend fun deriveKeys(handshake: E2eeHandshake, offered: E2eeOffer): E2eeKeys =
    withContext(Dispatchers.Default) { handshake.derive(offered) }
