package app.privetor.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/** One JSON object kept by this device: the session, the display cache, the E2EE pins. */
interface SessionStore {
    /** The stored object, or an empty one when nothing is stored. */
    fun read(): JSONObject

    fun write(value: JSONObject)

    fun clear()
}

/**
 * The encrypted session store: one JSON object under [name] in the app's private no-backup
 * storage, sealed with AES-GCM under a random 256-bit key of its own kept beside it (there is no
 * AndroidKeyStore to lean on everywhere the app runs). Nothing of it goes into a backup.
 *
 * A [strict] store (the E2EE trust pins) fails a read whose stored object cannot be opened,
 * instead of reading it as empty: an emptied pin store would take a changed peer key for a first
 * contact. Any other store reads a damaged object as empty, that is as signed out.
 */
class SessionVault(
    context: Context,
    private val name: String = "privetor_session",
    private val strict: Boolean = false,
) : SessionStore {
    private val folder = context.applicationContext.noBackupFilesDir
    private val data = File(folder, "$name.vault")
    private val keyFile = File(folder, "$name.key")
    private val label = name.toByteArray()
    private val lock: Any = locks.getOrPut(data.absolutePath) { Any() }

    override fun read(): JSONObject = synchronized(lock) {
        if (!data.isFile) return JSONObject()
        try {
            val sealed = data.readBytes()
            val key = keyFile.takeIf(File::isFile)?.readBytes() ?: throw IOException("vault key missing")
            require(key.size == KEY_BYTES && sealed.size > IV_BYTES)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(TAG_BITS, sealed, 0, IV_BYTES),
            )
            // The vault's name is bound in as associated data, so one vault's file never opens as
            // another's.
            cipher.updateAAD(label)
            JSONObject(String(cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES), Charsets.UTF_8))
        } catch (failure: Exception) {
            if (strict) throw IOException("vault $name unreadable", failure)
            JSONObject()
        }
    }

    override fun write(value: JSONObject) = synchronized(lock) {
        folder.mkdirs()
        val key = keyFile.takeIf(File::isFile)?.readBytes()?.takeIf { it.size == KEY_BYTES }
            ?: ByteArray(KEY_BYTES).also(random::nextBytes).also { replace(keyFile, it) }
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        cipher.updateAAD(label)
        replace(data, iv + cipher.doFinal(value.toString().toByteArray(Charsets.UTF_8)))
    }

    override fun clear() {
        synchronized(lock) {
            data.delete()
            keyFile.delete()
        }
    }

    /** Writes beside the target and renames over it, so a crash leaves the old or the new file. */
    private fun replace(target: File, bytes: ByteArray) {
        val temporary = File(target.parentFile, "${target.name}.tmp")
        temporary.outputStream().use { output ->
            output.write(bytes)
            output.fd.sync()
        }
        if (!temporary.renameTo(target)) {
            temporary.delete()
            throw IOException("cannot store ${target.name}")
        }
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val KEY_BYTES = 32
        const val IV_BYTES = 12
        const val TAG_BITS = 128
        val random = SecureRandom()

        /** One lock per file, shared by every vault opened on it in this process. */
        val locks = ConcurrentHashMap<String, Any>()
    }
}
