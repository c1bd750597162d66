/*
 * Fills one call-history row inside a Row: an arrow for the call's direction, the outcome text
 * taking all remaining width, and the short date padded from the end edge. Both texts merge
 * tabular digits, so figures line up from row to row.
 */
package app.privetor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.CallMade
import androidx.compose.material.icons.automirrored.rounded.CallReceived
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Direction icon, outcome and date of a call; missed calls are painted in the destructive color.
@Composable
internal fun RowScope.CardRowContent(call: ServerCall, vm: ConnectedViewModel, missed: Boolean) {
    // The outbound arrow is chosen when the caller id equals the view model's userId, and the
    // inbound one for anything else.
    val icon = if (call.callerId == vm.userId) Icons.AutoMirrored.Rounded.CallMade else Icons.AutoMirrored.Rounded.CallReceived
    RowIcon(icon, if (missed) palette.destructive else palette.textSecondaryOnSoft)
    Text(call.outcome(vm.userId), Modifier.weight(1f), color = if (missed) palette.destructive else palette.textPrimary, style = MaterialTheme.typography.bodyLarge.merge(tabularDigits))
    Text(callShortDate(call.createdAt), Modifier.padding(end = 10.dp), color = palette.textSecondaryOnSoft, style = MaterialTheme.typography.bodyMedium.merge(tabularDigits))
}
