package app.privetor.android

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/** Streams an update, verifying its exact byte size while the bytes move and
   checking its SHA-256 at the end. [ensureActive] is called before each
   chunk, so a cancelled caller can stop the copy early. */
@Throws(IOException::class, NoSuchAlgorithmException::class)
internal fun copyVerifiedUpdate(
    input: InputStream,
    output: OutputStream,
    expectedBytes: Long,
    expectedSha256: String,
    ensureActive: () -> Unit = {},
) {
    // Sizes outside 1 to 150 000 000 bytes fail before any byte is read.
    require(expectedBytes in 1..150_000_000L)
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(64 * 1024)
    var copied = 0L
    while (true) {
        ensureActive()
        val read = input.read(buffer)
        if (read < 0) break
        copied += read.toLong()
        // The chunk that overruns is neither hashed nor written.
        if (copied > expectedBytes) throw UpdateVerificationException(UpdateVerificationException.Reason.SIZE)
        digest.update(buffer, 0, read)
        output.write(buffer, 0, read)
    }
    // A stream that ends early fails here.
    if (copied != expectedBytes) throw UpdateVerificationException(UpdateVerificationException.Reason.SIZE)
    // The hex is lowercase, so expectedSha256 must be lowercase to match.
    val actual = digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
    if (actual != expectedSha256) throw UpdateVerificationException(UpdateVerificationException.Reason.HASH)
}
