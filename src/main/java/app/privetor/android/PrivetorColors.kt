/*
 * Holds one palette of Compose colors, grouped into surfaces, text, intent roles, structure lines
 * and in-call shades, plus a flag marking the palette as dark.
 */
package app.privetor.android

import androidx.compose.ui.graphics.Color

/**
 * As a data class, two palettes with equal values compare equal, and copy() can derive a variant
 * by overriding single roles.
 */
data class PrivetorColors(
    // surfaces
    val background: Color,
    val surface: Color,
    val surfaceSoft: Color,
    val tonal: Color,
    // text
    val textPrimary: Color,
    val textSecondary: Color,
    val textSecondaryOnSoft: Color,
    // intent
    val accent: Color,
    val onAccent: Color,
    val destructive: Color,
    val destructiveFill: Color,
    val onDestructive: Color,
    val answer: Color,
    val warning: Color,
    // structure
    val separator: Color,
    val fieldBorder: Color,
    // in-call
    val destructiveOnCall: Color,
    val callBackgroundTop: Color,
    val callBackgroundBottom: Color,
    val glass: Color,
    val dark: Boolean
)
