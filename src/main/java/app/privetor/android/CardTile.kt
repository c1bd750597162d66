package app.privetor.android

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Plain holder for one tile's icon, texts, enabled flag and action.
 */
internal class CardTile(
    val icon: ImageVector,
    label: String,
    description: String,
    val enabled: Boolean,
    val action: () -> Unit,
) {
    val label = label
    val description = description
}
