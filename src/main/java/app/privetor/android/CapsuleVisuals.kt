/*
 * Snackbar visuals that carry a message and its kind, with no action or dismiss button, and stay
 * up until dismissed by code.
 */
package app.privetor.android

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarVisuals

internal class CapsuleVisuals(
    override val message: String,
    val kind: MessageKind,
) : SnackbarVisuals {
    override val actionLabel: String? = null
    override val withDismissAction = false
    override val duration = SnackbarDuration.Indefinite
}
