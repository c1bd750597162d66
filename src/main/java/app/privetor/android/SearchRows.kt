/*
 * Renders search results in a lazy list as sections, each with a heading item followed by one
 * grouped row per hit. group adds the items to the list, and each row is drawn by HitRow, which
 * shows the name, one detail line, call buttons and a long-press action menu. The constructor
 * callbacks pass taps, call requests and renames back to the caller. vm supplies the current user
 * id and the state of the active call.
 */
package app.privetor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class SearchRows(
    val vm: ConnectedViewModel,
    val open: (ServerPerson) -> Unit,
    val call: (ServerPerson, Boolean) -> Unit,
    val rename: (ServerPerson) -> Unit
) {
    /**
     * An empty list adds nothing, not even the title. Row keys join the section key with the
     * person id (for example "recent" and id 7 give "recent-7"), so one person can appear in two
     * sections without a key clash.
     */
    fun group(scope: LazyListScope, key: String, title: String, hits: List<SearchHit>, recent: Boolean) {
        if (hits.isEmpty()) return
        scope.item(key = "$key-title") {
            SectionLabel(title, Modifier.semantics { heading() })
        }
        // Only recent sections pass the last call, so missed-call colouring and call dates appear
        // only there.
        scope.itemsIndexed(hits, key = { _, hit -> "$key-${hit.person.id}" }) { index, hit ->
            HitRow(hit = hit, call = if (recent) hit.lastCall else null, index = index, count = hits.size)
        }
    }

    @Composable
    fun HitRow(hit: SearchHit, call: ServerCall?, index: Int, count: Int, detail: String? = null) {
        // Holds whether this row's menu is open and is remembered across recompositions. A long
        // press sets it, and dismissing PersonMenu clears it.
        val state = remember { mutableStateOf(false) }
        // This is false when there is no call, and it is always false for blocked contacts.
        val missed = call?.outcome(vm.userId) == "Пропущенный" && !hit.blocked
        // At a font scale of 1.7 or more, the call buttons move under the text inside the column.
        // At a scale of 1.5 they stay beside it.
        val stacked = LocalDensity.current.fontScale >= 1.7f
        Box {
            GroupedRow(
                index = index,
                count = count,
                modifier = Modifier.padding(bottom = 2.dp),
                onClick = { open(hit.person) },
                longClickLabel = "Открыть карточку",
                onLongClick = { state.value = true },
                accessibilityLabel = "Действия",
                content = {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
                        Text(hit.person.name, maxLines = 2, overflow = TextOverflow.Ellipsis, color = if (missed) palette.destructive else palette.textPrimary, style = MaterialTheme.typography.titleMedium)
                        // The blocked label wins, then an explicit detail, then the call's short
                        // date. When none applies, the secondary line is left out.
                        val text = if (hit.blocked) "Заблокирован" else detail ?: call?.let { callShortDate(it.createdAt) }
                        if (!text.isNullOrEmpty()) Text(text, color = if (missed) palette.destructive else palette.textSecondary, style = MaterialTheme.typography.bodyMedium.merge(tabularDigits))
                        if (stacked && !hit.blocked) {
                            // The buttons are enabled when there is no call or the current call is
                            // terminal. Blocked contacts get no call buttons in either layout.
                            ContactCallButtons(enabled = vm.call?.terminal ?: true, name = hit.person.name) { withVideo -> this@SearchRows.call(hit.person, withVideo) }
                        }
                    }
                    if (!stacked && !hit.blocked) {
                        ContactCallButtons(enabled = vm.call?.terminal ?: true, name = hit.person.name) { withVideo -> this@SearchRows.call(hit.person, withVideo) }
                    }
                }
            )
            PersonMenu(state.value, { state.value = false }, vm, hit.person, hit.blocked, this@SearchRows.call, rename)
        }
    }
}
