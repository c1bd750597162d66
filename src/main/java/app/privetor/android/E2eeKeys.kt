/*
 * Holds the keys from one handshake; the peer confirmation is compared in constant time, and
 * destroy zeroes the raw key arrays.
 */
package app.privetor.android

import java.security.MessageDigest

class E2eeKeys(val sendKey: ByteArray, val receiveKey: ByteArray,
               val confirmation: String, private val peerConfirmation: ByteArray,
               val verificationCode: String, val peerIdentity: String) {
    fun verifyConfirmation(value: String) =
        runCatching { MessageDigest.isEqual(peerConfirmation, E2eeCrypto.decode(value)) }.getOrDefault(false)

    fun destroy() {
        sendKey.fill(0)
        receiveKey.fill(0)
        peerConfirmation.fill(0)
    }
}
