@file:OptIn(ExperimentalTextApi::class)

package app.privetor.android

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Light palette.
val LightColors = PrivetorColors(
    Color(0xFFF7F6F0),
    Color(0xFFFFFEF9),
    Color(0xFFE7EDDF),
    Color(0xFFE1EADB),
    Color(0xFF304638),
    Color(0xFF617360),
    Color(0xFF5A6B59),
    Color(0xFF4F7059),
    Color.White,
    Color(0xFF9C5542),
    Color(0xFF9C5542),
    Color.White,
    Color(0xFF2F7D4A),
    Color(0xFF8A5A12),
    Color(0xFFDDE4D7),
    Color(0xFF7F8D7B),
    Color(0xFF7F3F2F),
    Color(0xFFBFD1B8),
    Color(0xFFCDDCC5),
    Color(0x8CFFFEF9),
    false,
)

// Dark palette.
val DarkColors = PrivetorColors(
    Color(0xFF121613),
    Color(0xFF1B201C),
    Color(0xFF252D27),
    Color(0xFF2A352D),
    Color(0xFFE8EDE3),
    Color(0xFFA3B2A1),
    Color(0xFFA3B2A1),
    Color(0xFF8DB596),
    Color(0xFF132017),
    Color(0xFFE0907A),
    Color(0xFFA5523E),
    Color.White,
    Color(0xFF2F7D4A),
    Color(0xFFE2B762),
    Color(0xFF2E3830),
    Color(0xFF6F7E6D),
    Color(0xFFEFAD9B),
    Color(0xFF1E2A21),
    Color(0xFF283629),
    Color(0x1AFFFFFF),
    true,
)

/**
 * The default means reading palette outside PrivetorTheme yields the light palette instead of
 * failing. Being static, a theme switch recomposes everything under the provider.
 */
private val LocalPrivetorColors = staticCompositionLocalOf { LightColors }

// Manrope UI/body font family: one variable-font file, each weight bound to
// the wght axis via FontVariation.
val Manrope = FontFamily(
    manrope(300),
    manrope(400),
    manrope(500),
    manrope(600),
    manrope(700),
)

// Outfit display font family, a single Light (300) weight from its variable-font
// file. Not part of PrivetorTheme's typography roles; referenced directly.
val Outfit = FontFamily(
    Font(
        R.font.outfit,
        FontWeight.Light,
        variationSettings = FontVariation.Settings(FontVariation.weight(300)),
    ),
)

/**
 * FontWeight tells the resolver which entry to pick, and the wght axis makes the single file
 * actually draw that weight; manrope(600) is SemiBold drawn at wght 600.
 */
private fun manrope(weight: Int): Font = Font(
    R.font.manrope,
    FontWeight(weight),
    variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
)

/**
 * Every role goes through style(), so all text defaults to Manrope; Outfit is never picked up from
 * here.
 */
private val PrivetorTypography = Typography(
    displayLarge = style(32, 38, FontWeight.Bold, tracking = -0.02f),
    displayMedium = style(24, 30, FontWeight.Medium, tracking = -0.01f),
    displaySmall = style(32, 38, FontWeight.Bold, tracking = -0.02f),
    headlineLarge = style(30, 36, FontWeight.Bold, tracking = -0.02f),
    headlineMedium = style(30, 36, FontWeight.Bold, tracking = -0.02f),
    headlineSmall = style(24, 30, FontWeight.Bold, tracking = -0.01f),
    titleLarge = style(18, 24, FontWeight.Medium),
    titleMedium = style(16, 22, FontWeight.SemiBold),
    titleSmall = style(14, 20, FontWeight.SemiBold),
    bodyLarge = style(16, 22),
    bodyMedium = style(14, 20, FontWeight.Medium),
    bodySmall = style(13, 18, FontWeight.Medium),
    labelLarge = style(16, 22, FontWeight.SemiBold),
    labelMedium = style(12, 16, FontWeight.SemiBold),
    labelSmall = style(12, 16, FontWeight.SemiBold),
)

/**
 * Tracking is in em, so it scales with size: style(32, 38, tracking = -0.02f) gives -0.64 sp
 * letter spacing.
 */
private fun style(
    size: Int,
    line: Int,
    weight: FontWeight = FontWeight.Normal,
    tracking: Float = 0f,
) = TextStyle(
    fontFamily = Manrope,
    fontWeight = weight,
    fontSize = size.sp,
    lineHeight = line.sp,
    // ls expressed in em → sp of the element's own font size.
    letterSpacing = (size * tracking).sp,
)

// Maps the semantic tokens onto Material3 color-scheme roles so built-in
// components inherit them; unlisted roles keep the Material defaults.
private fun PrivetorColors.scheme(): ColorScheme =
    (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = accent,
        onPrimary = onAccent,
        primaryContainer = tonal,
        onPrimaryContainer = textPrimary,
        inversePrimary = (if (dark) LightColors else DarkColors).accent,
        secondary = accent,
        onSecondary = onAccent,
        secondaryContainer = tonal,
        onSecondaryContainer = accent,
        background = background,
        onBackground = textPrimary,
        surface = background,
        onSurface = textPrimary,
        surfaceVariant = surfaceSoft,
        onSurfaceVariant = textSecondary,
        inverseSurface = textPrimary,
        inverseOnSurface = background,
        error = destructive,
        onError = onDestructive,
        outline = fieldBorder,
        outlineVariant = separator,
        surfaceDim = surface,
        surfaceContainerHighest = surface,
        surfaceContainerHigh = surface,
        surfaceContainerLow = surfaceSoft,
        surfaceContainerLowest = surface,
    )

/**
 * darkTheme defaults to the OS setting; ThemeMode.dark(...) can be passed to honour a manual
 * choice.
 */
@Composable
fun PrivetorTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Light or dark is chosen only here; PrivetorColors.dark then picks the Material base scheme
    // and the opposite palette for inversePrimary.
    val colors = if (darkTheme) DarkColors else LightColors

    // The provider and MaterialTheme get the same palette, so palette tokens and Material
    // components stay in step.
    CompositionLocalProvider(LocalPrivetorColors provides colors) {
        MaterialTheme(colorScheme = colors.scheme(), typography = PrivetorTypography, content = content)
    }
}

/** Convenience accessor for semantic tokens inside Composables. */
val palette: PrivetorColors
    /**
     * Resolves to the nearest PrivetorTheme's palette, or LightColors when there is none.
     */
    @Composable get() = LocalPrivetorColors.current
