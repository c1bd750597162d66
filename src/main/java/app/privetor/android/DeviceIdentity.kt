package app.privetor.android

import android.content.Context
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import org.json.JSONObject

/**
 * This device's long-term P-256 signing keys, one per label, kept in the app's private
 * encrypted store.
 */
class DeviceIdentity(context: Context) {
    private val vault = SessionVault(context.applicationContext, "privetor_e2ee_identity")

    /** A signing key: [publicKey] as the encoded text an offer carries, [privateKey] for signing. */
    class Key(val publicKey: String, val privateKey: PrivateKey)

    /**
     * The key kept under [label] while [reuse] allows it; otherwise a new key, which replaces the
     * kept one.
     */
    @Synchronized
    fun load(label: String, reuse: () -> Boolean): Key {
        val stored = vault.read()
        stored.optJSONObject(label)?.takeIf { reuse() }?.let { kept ->
            val private = KeyFactory.getInstance("EC")
                .generatePrivate(PKCS8EncodedKeySpec(E2eeCrypto.decode(kept.getString("privateKey"))))
            return Key(kept.getString("publicKey"), private)
        }
        val pair = E2eeCrypto.pair()
        val key = Key(E2eeCrypto.encode(pair.public.encoded), pair.private)
        stored.put(
            label,
            JSONObject().put("publicKey", key.publicKey).put("privateKey", E2eeCrypto.encode(pair.private.encoded)),
        )
        vault.write(stored)
        return key
    }
}
