/*
 * Holds one app release's metadata: parse reads and validates it from JSON, toJson writes it back
 * under the same keys, and url points at its APK on the configured server.
 */
package app.privetor.android

import org.json.JSONObject

data class AppRelease(val code: Int, val version: String, val sha256: String, val bytes: Long, val notes: String) {
    /**
     * Built on each read, e.g. version 1.2.0 gives <server>/downloads/App-1.2.0.apk.
     */
    val url: String get() = "${EnvironmentConfig.requireServer()}/downloads/App-$version.apk"
    fun toJson(): JSONObject = JSONObject().put("versionCode", code).put("versionName", version)
        .put("sha256", sha256).put("bytes", bytes).put("notes", notes)

    companion object {
        fun parse(json: JSONObject) = AppRelease(
            code = json.getInt("versionCode"),
            version = json.getString("versionName"),
            sha256 = json.getString("sha256"),
            bytes = json.getLong("bytes"),
            notes = json.optString("notes").take(1000),
        ).also {
            // Throws unless code is positive, version looks like 1.2.3 or 1.2.3-dev, sha256 is 64
            // lowercase hex digits, and bytes is 1 to 150,000,000.
            require(it.code > 0 && it.version.matches(Regex("""[0-9]+\.[0-9]+\.[0-9]+(?:-dev)?"""))
                && it.sha256.matches(Regex("[a-f0-9]{64}")) && it.bytes in 1..150_000_000)
        }
    }
}
