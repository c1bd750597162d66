/*
 * Tracks an app update as Compose-observable state. check() fetches a small JSON feed from the
 * configured server. When the feed's version code is above the running build, it exposes that
 * release. It marks the release ready only if an APK already in the cache still matches the feed's
 * size, SHA-256 and package checks. download() hands the file to the system DownloadManager and
 * saves the task id and release in SharedPreferences, so init can resume monitoring after a
 * restart. monitor() polls the task, copies the finished file to a temporary file, validates it
 * and renames it to the cached APK that install() opens through a FileProvider.
 */
package app.privetor.android

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.core.net.toUri
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Network, disk and DownloadManager queries run on Dispatchers.IO. State fields are written from
 * coroutines launched in scope or on the caller's thread.
 */
class AppUpdates(
    private val context: Context,
    private val scope: CoroutineScope
) {
    /**
     * Non-null only when the feed or the saved download names a version code above
     * BuildConfig.VERSION_CODE; check() resets it to null otherwise.
     */
    var release by mutableStateOf<AppRelease?>(null)
        private set
    /**
     * checking and downloading guard each other: check() and download() both return early while
     * either is true, so a feed check never replaces release during a download.
     */
    var checking by mutableStateOf(false)
        private set
    var downloading by mutableStateOf(false)
        private set
    /**
     * Percentage from 0 to 100, computed from downloaded bytes over the feed's declared size.
     */
    var progress by mutableStateOf(0)
        private set
    /**
     * True only after the APK at the cached path has passed the hash and package checks, either in
     * check() or at the end of monitor(); install() refuses to run otherwise.
     */
    var ready by mutableStateOf(false)
        private set
    /**
     * check() sets this only for manual checks, so automatic checks fail silently.
     */
    var message by mutableStateOf<String?>(null)
        private set
    /**
     * Caption updated by monitor() from the DownloadManager status and pause reason.
     */
    var status by mutableStateOf("Загрузка")
        private set

    private val manager = context.getSystemService(DownloadManager::class.java)
    /**
     * Holds the running task id under "id" and the release JSON under "release", so a download
     * survives process death; cleared whenever the task is dropped.
     */
    private val saved = context.getSharedPreferences("app-update-download", Context.MODE_PRIVATE)
    /**
     * -1 means no task. monitor() compares this field with its own id before cleaning up, so a
     * stale job leaves a newer download's state alone.
     */
    private var downloadId = -1L
    /**
     * Set only after a feed parses, so after a failure the next automatic check is not throttled.
     */
    private var checkedAt = 0L
    private var download: Job? = null
    /**
     * Redirects are disabled, so any 3xx reply fails the isSuccessful check instead of being
     * followed.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    init {
        val id = saved.getLong("id", -1L)
        val value = runCatching {
            // Any parse failure, including a missing entry, becomes null through getOrNull().
            AppRelease.parse(JSONObject(saved.getString("release", "")!!))
        }.getOrNull()
        // The saved task is resumed only if its release parses with a code above VERSION_CODE. Otherwise the
        // leftover DownloadManager task is removed and the saved entry cleared.
        if (id > 0L && value != null && value.code > BuildConfig.VERSION_CODE) {
            release = value
            downloadId = id
            downloading = true
            // Reattaches to the task that DownloadManager kept running while the process was gone.
            monitor(id, value)
        } else if (id > 0L) {
            runCatching { manager.remove(id) }
            saved.edit { clear() }
        }
    }

    /**
     * Recomputed on each access and created if absent, so a cache cleared between calls does not
     * break later writes.
     */
    private val folder get() = File(context.cacheDir, "updates").also(File::mkdirs)
    /**
     * One fixed path. Only a fully verified copy is renamed onto it, and check() re-hashes it
     * before trusting it for a newer feed.
     */
    private val apk get() = File(folder, "privetor-update.apk")

    fun check(manual: Boolean = false) {
        if (checking || downloading) return
        // Automatic checks are limited to one per six hours (21,600,000 ms) after the last
        // successful check; manual checks skip this limit.
        if (!manual && System.currentTimeMillis() - checkedAt < 6 * 60 * 60 * 1_000L) return
        checking = true
        if (manual) message = null
        scope.launch {
            try {
                var verified = false
                val latest = withContext(Dispatchers.IO) {
                    val request = Request.Builder().url("${EnvironmentConfig.requireServer()}/downloads/latest.json").build()
                    // execute() blocks, which is why this runs inside Dispatchers.IO; use closes
                    // the response on every path.
                    client.newCall(request).execute().use { response ->
                        require(response.isSuccessful)
                        val stream = response.body?.byteStream() ?: error("empty")
                        // Reads one byte past the 8 KiB limit so that an oversized feed is rejected.
                        val buffer = ByteArray(8_193)
                        var size = 0
                        // read may return fewer bytes than asked, hence the loop. A 9,000-byte
                        // feed stops at 8,193 bytes and fails the next require.
                        while (size < buffer.size) {
                            val read = stream.read(buffer, size, buffer.size - size)
                            if (read < 0) break
                            size += read
                        }
                        require(size <= 8_192)
                        val text = buffer.copyOf(size).toString(Charsets.UTF_8)
                        val available = AppRelease.parse(JSONObject(text))
                        // Only a cached file whose length equals the feed's size is hashed;
                        // otherwise the release is returned with verified still false.
                        if (available.code > BuildConfig.VERSION_CODE && apk.isFile && apk.length() == available.bytes) {
                            // A hash mismatch or package rejection is swallowed here, so a stale
                            // cached APK only leaves ready false instead of failing the whole
                            // check.
                            runCatching {
                                val digest = MessageDigest.getInstance("SHA-256")
                                apk.inputStream().use { input ->
                                    val buffer = ByteArray(65_536)
                                    while (true) {
                                        val length = input.read(buffer)
                                        if (length < 0) break
                                        digest.update(buffer, 0, length)
                                    }
                                }
                                // Lowercase hex, two digits per byte, so the feed's sha256 must be
                                // lowercase hex to compare equal.
                                val sha = digest.digest().joinToString("") { "%02x".format(it) }
                                require(sha == available.sha256)
                                validatePackage(apk, available)
                            }.onSuccess { verified = true }
                        }
                        available
                    }
                }
                checkedAt = System.currentTimeMillis()
                if (latest.code > BuildConfig.VERSION_CODE) {
                    release = latest
                    // ready reflects only this check's verification, so an older verified APK does
                    // not count for a newer feed release.
                    ready = verified
                } else {
                    release = null
                    ready = false
                    if (manual) message = "Установлена последняя версия"
                }
            } catch (failure: CancellationException) {
                throw failure
            } catch (e: Exception) {
                if (manual) message = "Не удалось проверить обновления"
            } finally {
                checking = false
            }
        }
    }

    /**
     * Needs a release set by check() or init; a call while a check or download is running is
     * ignored.
     */
    fun download() {
        val available = release ?: return
        if (downloading || checking) return
        downloading = true
        progress = 0
        ready = false
        message = null
        status = "Ожидание загрузки"
        try {
            // Drops any earlier task so only one download id is tracked at a time.
            if (downloadId > 0L) manager.remove(downloadId)
            // Each task writes to a random file name in the app's external downloads folder.
            // monitor() later copies the result out rather than using it in place.
            val request = DownloadManager.Request(available.url.toUri())
                .setTitle("Privetor ${available.version}")
                .setDescription("Обновление Privetor")
                .setMimeType("application/octet-stream")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(
                    context,
                    Environment.DIRECTORY_DOWNLOADS,
                    "privetor-${UUID.randomUUID()}.bin"
                )
            val id = manager.enqueue(request)
            downloadId = id
            // commit() is synchronous and returns false when the write fails. require sends that
            // case to the catch, where the task is removed instead of being left unsaved.
            require(
                saved.edit()
                    .putLong("id", id)
                    .putString("release", available.toJson().toString())
                    .commit()
            )
            monitor(id, available)
        } catch (e: Exception) {
            // Undoes a partly started download: removes any enqueued task, forgets its id and
            // clears the saved entry.
            if (downloadId > 0L) runCatching { manager.remove(downloadId) }
            downloadId = -1L
            saved.edit { clear() }
            downloading = false
            message = "Не удалось начать загрузку"
        }
    }

    private fun monitor(id: Long, available: AppRelease) {
        // The job reference is kept only so cancel() can stop the polling.
        download = scope.launch {
            var failure: Throwable? = null
            // Set once the task is finished or failed; a cancelled job keeps it saved for the next start.
            var forget = false
            try {
                var downloaded: File? = null
                while (true) {
                    val state = withContext(Dispatchers.IO) {
                        manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
                            require(cursor != null && cursor.moveToFirst())
                            val status = cursor.getInt(
                                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                            )
                            val reason = cursor.getInt(
                                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)
                            )
                            val bytes = cursor.getLong(
                                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                            )
                            Triple(status, reason, bytes)
                        }
                    }
                    // Example: 2,500,000 of 10,000,000 declared bytes gives 25; coerceIn caps the
                    // value when more bytes arrive than the feed declared.
                    progress = ((state.third * 100L) / available.bytes)
                        .toInt()
                        .coerceIn(0, 100)
                    when (state.first) {
                        DownloadManager.STATUS_PENDING -> status = "Ожидание загрузки"
                        DownloadManager.STATUS_PAUSED -> status = when (state.second) {
                            DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "Ожидание сети"
                            DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "Ожидание Wi-Fi"
                            else -> "Пауза — Android продолжит загрузку"
                        }
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            status = "Проверка обновления"
                            downloaded = withContext(Dispatchers.IO) {
                                val free = folder.usableSpace
                                // Requires the declared size plus 5,242,880 bytes free; a
                                // 40,000,000-byte update needs 45,242,880 bytes.
                                if (free < available.bytes + 5_242_880) {
                                    throw UpdateVerificationException(UpdateVerificationException.Reason.SPACE)
                                }
                                // A unique temporary name keeps a half-written copy off the final
                                // apk path.
                                File.createTempFile("verified-$id-", ".apk", folder)
                            }
                            break
                        }
                        DownloadManager.STATUS_FAILED -> {
                            forget = true
                            message = if (
                                state.second == DownloadManager.ERROR_INSUFFICIENT_SPACE
                            ) {
                                "Недостаточно места для обновления"
                            } else {
                                "Не удалось скачать обновление"
                            }
                            // Returning skips verification; the outer finally still clears state
                            // because forget is true.
                            return@launch
                        }
                        else -> status = "Загрузка"
                    }
                    // Polls once per second; cancelling the job interrupts the loop at this delay.
                    delay(1_000L)
                }
                val temporary = requireNotNull(downloaded)
                try {
                    withContext(Dispatchers.IO) {
                        // Captured so the copy callback can check for cancellation from inside the
                        // blocking copy.
                        val active = currentCoroutineContext()
                        // Reads through DownloadManager's file descriptor. The expected size and
                        // SHA-256 go to copyVerifiedUpdate, together with a callback that throws
                        // once the job is cancelled.
                        ParcelFileDescriptor.AutoCloseInputStream(manager.openDownloadedFile(id)).use { source ->
                            FileOutputStream(temporary).use { target ->
                                copyVerifiedUpdate(
                                    source,
                                    target,
                                    available.bytes,
                                    available.sha256
                                ) { active.ensureActive() }
                                // Flushes the copy to disk before the archive is parsed and
                                // renamed.
                                target.fd.sync()
                            }
                        }
                        // Package checks run on the temporary copy, so a rejected file never
                        // reaches the apk path.
                        validatePackage(temporary, available)
                    }
                    // A cancellation arriving after the copy stops here, before the file is moved
                    // to the apk path.
                    ensureActive()
                    // A false result from renameTo counts as a rejection.
                    require(temporary.renameTo(apk))
                    ready = true
                    progress = 100
                    message = "Обновление скачано и проверено"
                    forget = true
                } finally {
                    // Runs even when cancelled. After a successful rename, the temporary path no
                    // longer exists and delete simply returns false.
                    withContext(NonCancellable + Dispatchers.IO) {
                        temporary.delete()
                    }
                }
            } catch (cancelled: CancellationException) {
                // Held until cleanup finishes, then rethrown so the job still ends as cancelled.
                failure = cancelled
            } catch (rejected: Exception) {
                forget = true
                ready = false
                // Verification failures show their reason's message; any other error gets the
                // generic text.
                message = (rejected as? UpdateVerificationException)
                    ?.reason
                    ?.userMessage
                    ?: "Не удалось подготовить обновление"
            } finally {
                // After cancel() or a newer download() has changed downloadId, this run leaves
                // their state alone.
                if (downloadId == id) {
                    downloading = false
                    if (forget) {
                        downloadId = -1L
                        saved.edit { clear() }
                        // NonCancellable lets the task removal finish while the job is cancelling.
                        withContext(NonCancellable + Dispatchers.IO) {
                            runCatching { manager.remove(id) }
                        }
                    }
                }
            }
            failure?.let { throw it }
        }
    }

    /**
     * Clearing downloadId before cancelling the job makes the monitor skip its own cleanup; this
     * method does that cleanup itself.
     */
    fun cancel() {
        val id = downloadId
        downloadId = -1L
        download?.cancel()
        if (id > 0L) runCatching { manager.remove(id) }
        saved.edit { clear() }
        downloading = false
        ready = false
        message = "Загрузка отменена"
    }

    /**
     * Rejects the archive unless its package name matches this app, its version code equals the
     * feed's code and is above this version's, and its set of signer SHA-256 digests equals the installed
     * app's set exactly.
     */
    private fun validatePackage(file: File, available: AppRelease) {
        // On API 28 and above, signing certificates are requested; older releases use the
        // deprecated signatures flag.
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            }
        val candidate = context.packageManager.getPackageArchiveInfo(file.path, flags)
            ?: throw UpdateVerificationException(UpdateVerificationException.Reason.PACKAGE)
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        if (candidate.packageName != context.packageName) {
            throw UpdateVerificationException(UpdateVerificationException.Reason.PACKAGE)
        }
        val candidateCode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                candidate.longVersionCode
            } else {
                @Suppress("DEPRECATION") candidate.versionCode.toLong()
            }
        // The archive must carry exactly the feed's code, and that code must exceed the running
        // build's.
        if (candidateCode != available.code.toLong() || candidateCode <= BuildConfig.VERSION_CODE) {
            throw UpdateVerificationException(UpdateVerificationException.Reason.VERSION)
        }
        fun signatures(info: PackageInfo): Set<String> {
            val pkcs7 =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // A missing signingInfo or signer array becomes an empty set.
                    info.signingInfo?.apkContentsSigners ?: emptyArray()
                } else {
                    @Suppress("DEPRECATION") info.signatures ?: emptyArray()
                }
            return pkcs7
                .map { signature ->
                    MessageDigest.getInstance("SHA-256")
                        .digest(signature.toByteArray())
                        .joinToString("") { "%02x".format(it) }
                }
                .toSet()
        }
        val trusted = signatures(installed)
        // With an empty installed set, an unsigned candidate would compare equal, so an empty set
        // is rejected outright.
        if (
            trusted.isEmpty() ||
                signatures(candidate) != trusted
        ) {
            throw UpdateVerificationException(UpdateVerificationException.Reason.SIGNATURE)
        }
    }

    /**
     * Installation is refused while activeCall is true.
     */
    fun install(activeCall: Boolean) {
        if (activeCall) {
            message = "Обновиться можно после звонка"
            return
        }
        // The file is checked again because the cache may be cleared after ready was set.
        if (!ready || !apk.isFile) {
            ready = false
            message = "Скачайте обновление ещё раз"
            return
        }
        try {
            // Without permission to install unknown apps, the user is sent to this package's
            // settings page and must call install() again afterwards.
            if (!context.packageManager.canRequestPackageInstalls()) {
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        "package:${context.packageName}".toUri()
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                message = "Разрешите установку из Privetor, вернитесь и нажмите «Установить»"
                return
            }
            // If no FileProvider with this authority covers the updates folder, getUriForFile
            // throws and the catch below sets the failure message.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.updates",
                apk
            )
            // The read grant lets the package installer open the content URI.
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
            )
        } catch (e: Exception) {
            message = "Не удалось открыть установку"
        }
    }
}
