package app.privetor.android

// Manual app-wide theme preference: follow the OS ("system"), always light,
// or always dark.
enum class ThemeMode(val key: String, val label: String) {
    System("system", "Как в системе"),
    Light("light", "Светлая"),
    Dark("dark", "Тёмная");

    /** Whether the app should render dark, given the OS preference. */
    fun dark(systemDark: Boolean): Boolean = when (this) {
        System -> systemDark
        Light -> false
        Dark -> true
    }

    companion object {
        /**
         * Null or unknown keys fall back to System, so renaming a key makes earlier values parse
         * as System.
         */
        fun parse(value: String?): ThemeMode =
            entries.firstOrNull { it.key == value } ?: System
    }
}
