/*
 * Runs the whole update path under Robolectric through the profile screen. A release is written
 * into the stub's release folder, the screen checks for it, and the test completes the app's
 * DownloadManager request with bytes fetched from the request's own URL. The verified file is then
 * handed to the installer through a content URI. DownloadedFiles and its opening hook play the
 * downloads provider and the package manager's archive reading. The hook must be set before a
 * download finishes, because it runs each time the app opens the downloaded file.
 */
package app.privetor.android

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

/**
 * Job 20: an update found in the stub's release folder, downloaded, verified and handed to the
 * installer, from the profile screen. The download and the package checks are the host's part:
 * the test plays them (HOSTS.md).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [UpdatesTest.DownloadedFiles::class], qualifiers = "h1400dp")
class UpdatesTest {
    /** The downloads provider's part: the file a finished request wrote, opened for the app. */
    @Implements(DownloadManager::class)
    class DownloadedFiles : ShadowDownloadManager() {
        @Implementation
        protected fun openDownloadedFile(id: Long): ParcelFileDescriptor {
            // The hook runs before the file is opened, so archive info can be registered for the
            // copy the app is about to verify.
            opening(id)
            val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(getRequest(id))
            // Opens read-only the destination file that finishDownload wrote.
            return ParcelFileDescriptor.open(File(request.destination.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
        }

        companion object {
            /**
             * Shared across tests; by default it does nothing.
             */
            var opening: (Long) -> Unit = {}
        }
    }

    private val releases = File("target/stub/releases")
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A fixed 64-byte signature, used for both the installed app and the archive so that their
     * signers match.
     */
    private val signer = Signature(ByteArray(64) { it.toByte() })
    private fun signed() = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }


    @After
    fun noRelease() {
        // Removes both files so that no release is left for a later test.
        File(releases, "release.json").delete()
        File(releases, "App-2.2.0.apk").delete()
    }

    private fun release(code: Int, apk: ByteArray) {
        // Read only for its effect; the value is unused.
        Stub.server
        releases.mkdirs()
        File(releases, "App-2.2.0.apk").writeBytes(apk)
        File(releases, "release.json").writeText(JSONObject().put("versionCode", code).put("versionName", "2.2.0").put("notes", "Быстрее соединяет").toString())
    }

    /** Plays the download of the newest request: the bytes from the stub, [change]d, then done. */
    private fun finishDownload(change: (ByteArray) -> ByteArray = { it }) {
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        // Waits until a request exists among ids 0 to 50, then takes the highest one as the
        // newest.
        waitUntil("the download request") { (0L..50L).any { dm.getRequest(it) != null } }
        val id = (0L..50L).last { dm.getRequest(it) != null }
        val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(dm.getRequest(id))
        // Fetches the bytes from the request's URL, then lets the case alter them before they are
        // written.
        val bytes = change(URL(request.uri.toString()).readBytes())
        File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        // Sets the byte count and a successful status so the download reads as finished.
        request.bytesSoFar = bytes.size.toLong()
        request.status = DownloadManager.STATUS_SUCCESSFUL
    }

    @Test
    fun findsDownloadsVerifiesAndInstallsAnUpdate() {
        val pm = shadowOf(app.packageManager)
        // The installed app carries the test signer.
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signed()
        // What the package manager reads from each archive the app verifies.
        DownloadedFiles.opening = { id ->
            File(app.cacheDir, "updates").listFiles { file -> file.name.startsWith("verified-$id-") }!!.forEach {
                pm.setPackageArchiveInfo(it.path, PackageInfo().apply {
                    packageName = app.packageName
                    longVersionCode = 87
                    signingInfo = signed()
                })
            }
        }
        // 300,000 bytes whose values repeat every 251.
        val apk = ByteArray(300_000) { (it % 251).toByte() }
        val vm = vm(launch())
        signUp(vm, "Ilya")
        tap("Профиль")

        // A release with the installed version code is reported as no newer version.
        release(BuildConfig.VERSION_CODE, apk)
        tap("Проверить обновления")
        waitUntil("no newer version") { showing("Установлена последняя версия") }

        release(87, apk)
        tap("Проверить обновления")
        waitUntil("the offer") { showing("Доступна версия 2.2.0") && showing("Быстрее соединяет") }
        screenshot("update-offer")

        // A download whose bytes do not match the feed's hash is refused with its message.
        tap("Скачать обновление")
        // Changing byte 1000 keeps the size but breaks the hash, so the damaged-file message shows
        // and the update is not ready.
        finishDownload { bytes -> bytes.copyOf().also { it[1000] = (it[1000] + 1).toByte() } }
        waitUntil("the damaged download refused", 30) { !vm.updates.downloading && showing("Файл обновления повреждён") }
        assertFalse(vm.updates.ready)

        tap("Скачать обновление")
        finishDownload()
        waitUntil("downloaded and verified", 30) { vm.updates.ready && showing("Обновление скачано и проверено") }
        // Lets the app request package installs, so the tap is expected to start the installer
        // activity.
        pm.setCanRequestPackageInstalls(true)
        tap("Установить")
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("${app.packageName}.updates", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reads back through the granted URI to check that the installer receives exactly the
        // published bytes.
        val installed = app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        assertTrue(apk.contentEquals(installed))
    }
}
