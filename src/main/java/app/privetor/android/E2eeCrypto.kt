/*
 * Wraps JDK crypto for the handshake: Base64 that accepts only canonical text, P-256 key
 * generation and public-key parsing that checks the curve, SHA256withECDSA signing and
 * verification, SHA-256, and HMAC-SHA256 with a one-block expand step.
 */
package app.privetor.android

import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object E2eeCrypto {
    fun encode(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    fun decode(text: String): ByteArray {
        val bytes = Base64.getDecoder().decode(text)
        // Re-encoding and comparing refuses text that decodes but is not in canonical form, so
        // each byte string has exactly one accepted text.
        require(encode(bytes) == text) { "noncanonical_key" }
        return bytes
    }

    fun pair() = KeyPairGenerator.getInstance("EC").apply {
        initialize(ECGenParameterSpec("secp256r1"))
    }.generateKeyPair()

    fun hash(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

    fun publicKey(raw: String): PublicKey {
        // Caps the text length before any decoding or parsing work.
        require(raw.length <= 256)
        val key = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(decode(raw))) as ECPublicKey
        val curve = AlgorithmParameters.getInstance("EC")
            .apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
        // Compares the key's domain parameters with secp256r1 field by field, so keys on any other
        // EC curve fail with IllegalArgumentException.
        require(key.params.curve == curve.curve && key.params.generator == curve.generator &&
            key.params.order == curve.order && key.params.cofactor == curve.cofactor)
        return key
    }

    fun sign(privateKey: PrivateKey, data: String): String =
        Signature.getInstance("SHA256withECDSA")
            .run {
                initSign(privateKey)
                update(data.toByteArray())
                // Returns Base64 of the raw signature bytes, which the JDK gives in DER form for
                // ECDSA.
                encode(sign())
            }

    /**
     * Any exception, such as a signature over 128 chars, bad Base64, a wrong curve or a malformed
     * signature, turns into false instead of propagating.
     */
    fun verify(publicKey: String, data: String, signature: String): Boolean = runCatching {
        require(signature.length <= 128)
        Signature.getInstance("SHA256withECDSA")
            .run {
                initVerify(publicKey(publicKey))
                update(data.toByteArray())
                verify(decode(signature))
            }
    }.getOrDefault(false)

    fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256")
            .run {
                init(SecretKeySpec(key, "HmacSHA256"))
                doFinal(data)
            }

    /**
     * Computes HMAC(prk, label || 0x01), the first block of HKDF-Expand, so every call yields
     * exactly 32 bytes.
     */
    fun expand(prk: ByteArray, label: String): ByteArray =
        hmac(prk, label.toByteArray() + byteArrayOf(1))
}
