/*
 * Checks what stays on the device. The encrypted vault keeps its file and key under
 * noBackupFilesDir, named after the vault, and reads damaged data as empty unless it is strict.
 * Device settings persist across new instances, and the device identity keeps one key per label
 * until its check returns false.
 */
package app.privetor.android

import java.io.File
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What the device keeps (issue 5): the encrypted vault, the device settings, the identity key. */
@RunWith(RobolectricTestRunner::class)
class DeviceStorageTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun vaultIsEncryptedAtRestAndStrictModeFailsClosed() {
        SessionVault(app, "test_vault").write(JSONObject().put("refreshToken", "very-secret-token"))
        val file = File(app.noBackupFilesDir, "test_vault.vault")
        // ISO-8859-1 maps each byte to one character, so this searches the raw file bytes for the
        // plaintext.
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("very-secret-token"))
        assertEquals("very-secret-token", SessionVault(app, "test_vault").read().getString("refreshToken"))
        // Another vault's name does not open this one's data.
        File(app.noBackupFilesDir, "test_vault.key").copyTo(File(app.noBackupFilesDir, "other.key"))
        file.copyTo(File(app.noBackupFilesDir, "other.vault"))
        assertEquals(0, SessionVault(app, "other").read().length())

        // A damaged file reads as empty (signed out), except in a strict store, which fails.
        file.writeBytes(file.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        assertEquals(0, SessionVault(app, "test_vault").read().length())
        try {
            SessionVault(app, "test_vault", true).read()
            fail("a strict vault read damaged data")
        } catch (_: IOException) {
        }

        // Clearing deletes the file; a strict read of the missing vault then gives an empty object
        // rather than failing.
        SessionVault(app, "test_vault", true).clear()
        assertFalse(file.exists())
        assertEquals(0, SessionVault(app, "test_vault", true).read().length())
    }

    @Test
    fun settingsAndIdentityStayWithTheDevice() {
        val settings = DeviceSettings(app)
        // Both pending values start empty and read back through a fresh instance once set.
        assertEquals("", settings.pendingEnd)
        assertEquals("", settings.pendingStart)
        settings.pendingEnd = "call-1"
        settings.pendingStart = "{\"calleeId\":\"u\"}"
        assertEquals("call-1", DeviceSettings(app).pendingEnd)
        assertEquals("{\"calleeId\":\"u\"}", DeviceSettings(app).pendingStart)
        // Setting the empty string clears the stored value.
        settings.pendingEnd = ""
        assertEquals("", DeviceSettings(app).pendingEnd)
        assertEquals(ThemeMode.System, settings.theme)
        // The device ID stays the same across instances.
        assertEquals(settings.deviceId, DeviceSettings(app).deviceId)

        // A check returning true keeps the stored key; another label gets its own key; returning
        // false replaces the key, and the replacement then persists.
        val key = DeviceIdentity(app).load("label") { true }
        assertEquals(key.publicKey, DeviceIdentity(app).load("label") { true }.publicKey)
        assertNotEquals(key.publicKey, DeviceIdentity(app).load("other") { true }.publicKey)
        val renewed = DeviceIdentity(app).load("label") { false }
        assertNotEquals(key.publicKey, renewed.publicKey)
        assertEquals(renewed.publicKey, DeviceIdentity(app).load("label") { true }.publicKey)
    }
}
