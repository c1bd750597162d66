/*
 * Shows the success capsule for a copied ID, passing the TalkBack flag through.
 */
package app.privetor.android

import androidx.compose.material3.SnackbarHostState

internal suspend fun showContactCopiedCapsule(
    messages: SnackbarHostState,
    talkBack: Boolean,
) = showCapsule(messages, "ID скопирован", MessageKind.SUCCESS, talkBack)
