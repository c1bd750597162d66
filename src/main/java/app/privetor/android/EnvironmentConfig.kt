package app.privetor.android

/**
 * The one place the server and link addresses come from: the build's values, unless the
 * `privetor.server` / `privetor.links` system properties point them elsewhere (runs and tests
 * point them at the stub server on this machine).
 */
object EnvironmentConfig {
    fun requireServer(): String = (System.getProperty("privetor.server") ?: BuildConfig.API_BASE_URL).trimEnd('/')

    fun requireLinks(): String = (System.getProperty("privetor.links") ?: BuildConfig.LINK_BASE_URL).trimEnd('/')
}
