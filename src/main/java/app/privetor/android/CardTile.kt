/*
 * Holds the icon, texts, enabled flag and click action of one tile.
 */
package app.privetor.android

import androidx.compose.ui.graphics.vector.ImageVector

internal class CardTile(
    val icon: ImageVector,
    val label: String,
    val description: String,
    val enabled: Boolean,
    val action: () -> Unit,
)
