/*
 * Shows a dialog for inviting people: it asks the view model to load invitation data once, then
 * renders the remaining and used counts, each pending code with copy and share actions, and a
 * button that requests a new code. All data comes from the view model's invitationState (keys
 * "remaining", "used" and "pending"), invitationBusy and invitationError; loadInvitations is the
 * only call that changes them. The one piece of local state is the id of the last copied
 * invitation, which drives a short-lived hint.
 */
package app.privetor.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * close is called both when the dialog is dismissed and when the confirm button is pressed.
 */
@Composable
fun InvitationsDialog(vm: ConnectedViewModel, close: () -> Unit) {
	val context = LocalContext.current
	// Holds the invitation's "id", not its code, so the hint below is matched by id.
	var copied by remember { mutableStateOf<String?>(null) }
	// Clears the "copied" hint a short while after a code was copied
	LaunchedEffect(copied) {
		// The effect is keyed on the value, so copying a different code restarts the 2.5 s timer.
		// Copying the same id again leaves the key unchanged, so the hint still clears 2.5 s after
		// the first copy.
		if (copied != null) {
			delay(2500)
			copied = null
		}
	}

	// The Unit key runs the load once each time the dialog enters composition, so reopening the
	// dialog fetches fresh data.
	LaunchedEffect(Unit) { vm.loadInvitations() }

	AlertDialog(
		onDismissRequest = close,
		confirmButton = {
			TextButton(onClick = close) { Text("Готово", fontWeight = FontWeight.SemiBold) }
		},
		title = {
			Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
				Row(
					verticalAlignment = Alignment.CenterVertically,
					horizontalArrangement = Arrangement.spacedBy(8.dp)
				) {
					Icon(Icons.Default.Add, "Пригласить", tint = palette.accent, modifier = Modifier.size(22.dp))
					Text("Пригласить в Privetor", fontWeight = FontWeight.Bold)
				}
				Text(
					"Создайте свой код и отправьте его доверенному человеку.",
					fontSize = 14.sp,
					color = palette.textSecondary
				)
			}
		},
		text = {
			Column(
				modifier = Modifier.verticalScroll(rememberScrollState()),
				verticalArrangement = Arrangement.spacedBy(12.dp)
			) {
				// Until a state is loaded, this block is skipped and only the progress bar, error
				// text and refresh button below can show.
				vm.invitationState?.let { state ->
					val remaining = state.getInt("remaining")
					Text(
						"Осталось приглашений: $remaining",
						style = MaterialTheme.typography.titleMedium
					)
					Text("Уже присоединились: ${state.getInt("used")}", color = palette.textSecondary)
					Text(
						"Одна ссылка — для одного человека. Приглашение расходуется после регистрации и действует 30 дней.",
						style = MaterialTheme.typography.bodySmall
					)

					val pending = state.getJSONArray("pending")
					for (index in 0 until pending.length()) {
						val invitation = pending.getJSONObject(index)
						val code = invitation.getString("code")
						Column {
							Row(
								modifier = Modifier.fillMaxWidth(),
								verticalAlignment = Alignment.CenterVertically
							) {
								Text(
									code,
									modifier = Modifier.weight(1f),
									fontFamily = FontFamily.Monospace,
									style = MaterialTheme.typography.titleLarge
								)
								// Copy and share are disabled while a request is running or when
								// remaining is 0. Pending codes then stay visible but cannot be
								// used.
								IconButton(
									onClick = {
										val manager = context.getSystemService(ClipboardManager::class.java)
										manager.setPrimaryClip(ClipData.newPlainText("Код приглашения Privetor", code))
										copied = invitation.getString("id")
									},
									enabled = !vm.invitationBusy && remaining > 0
								) {
									Icon(Icons.Default.ContentCopy, "Скопировать")
								}
								IconButton(
									onClick = {
										val link = "${vm.links}/i/$code"
										context.startActivity(Intent.createChooser(
											Intent(Intent.ACTION_SEND)
												.setType("text/plain")
												.putExtra(Intent.EXTRA_TEXT, "Приглашаю тебя в Privetor! $link"),
											"Поделиться приглашением"
										))
									},
									enabled = !vm.invitationBusy && remaining > 0
								) {
									Icon(Icons.Default.Share, "Поделиться")
								}
							}
							Row(
								modifier = Modifier.fillMaxWidth(),
								verticalAlignment = Alignment.CenterVertically
							) {
								// An empty string keeps the row's layout, and the weighted text
								// pushes the refresh button to the right edge.
								Text(
									if (copied == invitation.getString("id")) "Код скопирован" else "",
									modifier = Modifier.weight(1f),
									color = palette.textSecondary,
									style = MaterialTheme.typography.bodySmall
								)
								// The model reloads the whole list; it has no reload of one entry.
								TextButton(
									onClick = { vm.loadInvitations() },
									enabled = !vm.invitationBusy
								) { Text("Обновить") }
							}
						}
					}

					// Creating needs more remaining invitations than pending codes and fewer than
					// 100 pending. For example, remaining 5 with 2 pending enables the button,
					// while remaining 3 with 3 pending disables it.
					Button(
						onClick = { vm.loadInvitations(create = true) },
						enabled = !vm.invitationBusy && remaining > pending.length() && pending.length() < 100
					) { Text("Создать приглашение", fontWeight = FontWeight.SemiBold) }
				}
				// The progress bar and error text sit outside the state block, so they show even
				// before the first successful load.
				if (vm.invitationBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
				vm.invitationError?.let { Text(it, color = palette.destructive) }
				// Always present, so the list can be retried after an error or when no state has
				// loaded.
				TextButton(
					onClick = { vm.loadInvitations() },
					enabled = !vm.invitationBusy
				) { Text("Обновить список") }
			}
		},
		containerColor = palette.surface,
		tonalElevation = 0.dp
	)
}
