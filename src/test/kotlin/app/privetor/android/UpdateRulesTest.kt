/*
 * Checks two update rules on plain values. The first is how a release feed object becomes an
 * AppRelease and which values make it rejected. The second is how copyVerifiedUpdate streams a
 * download to an output while holding it to the feed's byte count and lowercase SHA-256. The feed
 * helper starts from one valid release and applies per-case edits, so each rejection comes from a
 * single changed or removed key.
 */
package app.privetor.android

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules an update rests on: the feed's release and the verified copy of the download. */
class UpdateRulesTest {
    /**
     * 64 lowercase hex characters, the length of a SHA-256 digest written in hex.
     */
    private val sha = "ab".repeat(32)
    /**
     * Each change overrides a key, or removes it when its value is null.
     */
    private fun feed(vararg changes: Pair<String, Any?>) = JSONObject()
        .put("versionCode", 87).put("versionName", "2.2.0").put("sha256", sha).put("bytes", 1234L).put("notes", "n".repeat(1200))
        .apply { changes.forEach { (key, value) -> if (value == null) remove(key) else put(key, value) } }

    @Test
    fun parsesOnlyAWellFormedRelease() {
        val release = AppRelease.parse(feed())
        // The 1200-character notes are cut to 1000.
        assertEquals(AppRelease(87, "2.2.0", sha, 1234L, "n".repeat(1000)), release)
        assertEquals("${EnvironmentConfig.requireServer()}/downloads/App-2.2.0.apk", release.url)
        // A -dev suffix on a three-part version is accepted, and missing notes become empty.
        assertEquals("2.2.0-dev", AppRelease.parse(feed("versionName" to "2.2.0-dev")).version)
        assertEquals("", AppRelease.parse(feed("notes" to null)).notes)
        // Each of these values must raise IllegalArgumentException: a zero version code, a
        // two-part version, a suffix other than -dev, an uppercase or 62-character hash, and a
        // size of 0 or above 150,000,000.
        listOf(
            "versionCode" to 0, "versionName" to "2.2", "versionName" to "2.2.0-beta", "sha256" to sha.uppercase(),
            "sha256" to sha.drop(2), "bytes" to 0L, "bytes" to 150_000_001L,
        ).forEach { change -> assertThrows(change.toString(), IllegalArgumentException::class.java) { AppRelease.parse(feed(change)) } }
        // A missing required key fails with JSONException instead of a rule error.
        listOf("versionCode", "versionName", "sha256", "bytes").forEach { key ->
            assertThrows(key, org.json.JSONException::class.java) { AppRelease.parse(feed(key to null)) }
        }
    }

    /**
     * Copies into memory and returns what was written.
     */
    private fun copy(bytes: ByteArray, expected: Long, hash: String): ByteArray =
        ByteArrayOutputStream().also { copyVerifiedUpdate(ByteArrayInputStream(bytes), it, expected, hash) }.toByteArray()

    /**
     * Returns the reason carried by the thrown UpdateVerificationException.
     */
    private fun reason(block: () -> Unit) = assertThrows(UpdateVerificationException::class.java, block).reason

    @Test
    fun copiesOnlyTheExactBytesOfTheFeed() {
        val apk = ByteArray(200_000) { (it * 7).toByte() }
        // Lowercase hex of the real digest, the form the feed carries.
        val hash = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        assertArrayEquals(apk, copy(apk, apk.size.toLong(), hash))

        // One changed byte keeps the size, so the hash check is what catches it.
        val tampered = apk.copyOf().also { it[100] = 0 }
        assertEquals(UpdateVerificationException.Reason.HASH, reason { copy(tampered, apk.size.toLong(), hash) })
        // The expected hash is compared exactly, so uppercase hex fails.
        assertEquals(UpdateVerificationException.Reason.HASH, reason { copy(apk, apk.size.toLong(), hash.uppercase()) })
        assertEquals(UpdateVerificationException.Reason.SIZE, reason { copy(apk.copyOf(apk.size - 1), apk.size.toLong(), hash) })
        // A longer stream stops at the chunk that overruns: nothing of it is written.
        val out = ByteArrayOutputStream()
        assertEquals(UpdateVerificationException.Reason.SIZE, reason {
            copyVerifiedUpdate(ByteArrayInputStream(apk + ByteArray(1)), out, apk.size.toLong(), hash)
        })
        // Overrunning the expected size stops the copy without writing past the expected length.
        assertTrue(out.size() <= apk.size)
        // An expected size of zero is rejected up front.
        assertThrows(IllegalArgumentException::class.java) { copy(ByteArray(0), 0, hash) }
        var checks = 0
        assertThrows(IllegalStateException::class.java) {
            // The check passed last runs more than once for 200,000 bytes; the second run throws,
            // and that exception comes out as it is, not as a verification failure.
            copyVerifiedUpdate(ByteArrayInputStream(apk), ByteArrayOutputStream(), apk.size.toLong(), hash) { if (++checks > 1) error("cancelled") }
        }
    }
}
