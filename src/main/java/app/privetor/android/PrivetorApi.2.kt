package app.privetor.android

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Seconds per hold on one long poll. */
const val LONG_POLL_SECONDS = 25

/** A failure worth waiting out rather than surfacing straight away. */
val Throwable.temporary: Boolean
    get() = when (this) {
        is ApiFailure -> status >= 500 || status == 429
            // A 401 can clear up while the session still stands. Once the
            // session is over, retrying would never end.
            || (status == 401 && !sessionOver)
        is IOException -> true
        else -> false
    }

/**
 * Re-runs a request that failed for a reason that can clear up, waiting
 * between goes. Anything else is thrown at once.
 */
suspend fun <T> retryTemporary(attempts: Int = Int.MAX_VALUE, request: suspend () -> T): T {
    var remaining = attempts
    var delayMillis = 500L

    while (true) {
        try {
            return request()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Cancellation is rethrown so that stopping the coroutine is never retried. The
            // attempt count drops before each retry, so attempts = 1 means no retry at all.
            if (!error.temporary || --remaining <= 0) throw error
        }

        delay(delayMillis)
        // The wait doubles up to a cap: 500, 1000, 2000, 2000 ms and so on.
        delayMillis = (delayMillis * 2).coerceAtMost(2000L)
    }
}

/** Identifies the installed app and phone to the backend. */
fun clientHeaders(
    versionName: String,
    versionCode: Int,
    manufacturer: String?,
    model: String?,
    release: String?
): Map<String, String> = listOfNotNull(
    "X-Privetor-Client" to "android/$versionName ($versionCode)",
    deviceHeader(manufacturer, model, release)?.let { "X-Privetor-Device" to it }
).toMap()

private fun cleanDevicePart(value: String?, maximumLength: Int): String =
    buildString {
        // Keeps printable ASCII only and drops ';', which separates the device from the Android
        // release in the header.
        for (character in value.orEmpty()) if (character.code in 32..126 && character != ';') append(character)
    }.replace(Regex(" {2,}"), " ").trim().take(maximumLength).trim()

fun deviceHeader(manufacturer: String?, model: String?, release: String?): String? {
    var brand = cleanDevicePart(manufacturer, 64)
    if (brand.isNotEmpty()) brand = brand[0].uppercaseChar() + brand.substring(1)
    val name = cleanDevicePart(model, 64)
    val device = cleanDevicePart(
        when {
            // The brand is skipped when the model already starts with it, so "Google" and "Google
            // Pixel" give "Google Pixel", not "Google Google Pixel".
            brand.isEmpty() || name.startsWith(brand, ignoreCase = true) -> name
            else -> "$brand $name".trim()
        },
        64
    )
    // With no usable manufacturer or model, the device header is left out.
    if (device.isEmpty()) return null
    return "$device; ${cleanDevicePart("Android ${cleanDevicePart(release, 24)}", 32)}"
}
