/*
 * Shows the email code step either as a full screen or inside a dialog, and both draw the same
 * fields from ConnectedViewModel state. The model's emailFlow string picks the layout: a prompt to
 * send a code to the account email, a form asking for the reset email, or code entry, which adds
 * new-password fields in the reset flow. Every button calls back into the model, and model.busy
 * disables the controls while a request runs. A countdown derived from emailRetryAt controls when
 * a code can be resent.
 */
package app.privetor.android

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun EmailFlowScreen(model: ConnectedViewModel) {
    // Back is ignored while busy, so a request in progress cannot be left this way. Otherwise it
    // makes the same cancelEmailFlow call as the Back button at the bottom.
    BackHandler(enabled = !model.busy) { model.cancelEmailFlow() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Spacer(Modifier.height(36.dp))
        PrivetorWordmark()
        EmailFlowFields(model)
    }
}

@Composable
fun EmailVerificationDialog(model: ConnectedViewModel) {
    // The confirm slot is empty because every action button is drawn inside EmailFlowFields.
    // Dismissing the dialog calls cancelEmailFlow.
    AlertDialog(
        onDismissRequest = model::cancelEmailFlow,
        confirmButton = {},
        title = { Text("Подтвердить почту") },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) { EmailFlowFields(model, showTitle = false) } },
    )
}

@Composable
private fun EmailFlowFields(model: ConnectedViewModel, showTitle: Boolean = true) {
    val focusManager = LocalFocusManager.current
    val flow = model.emailFlow
    // This value starts from model.email only once. It has no keys, so it survives recomposition,
    // flow changes and configuration changes.
    var resetEmail by rememberSaveable { mutableStateOf(model.email) }
    // Because it is keyed on flow and emailRetryAt, a change to either value starts the code field
    // empty again.
    var code by rememberSaveable(flow, model.emailRetryAt) { mutableStateOf("") }
    // This uses remember rather than rememberSaveable, so the passwords are not saved across
    // configuration changes. They are also cleared whenever flow changes.
    var password by remember(flow) { mutableStateOf("") }
    var confirmPassword by remember(flow) { mutableStateOf("") }
    var retrySeconds by remember { mutableIntStateOf(0) }
    // Counts down the seconds until another code may be requested.
    LaunchedEffect(model.emailRetryAt) {
        do {
            // Adding 999 before the division rounds up. For example, 1,500 ms left gives 2499 /
            // 1000 = 2 s, and 1 ms gives 1 s. Any remaining time of zero or less gives 0. Each
            // pass reads the clock again, so the count does not drift. The loop stops at 0, and a
            // new emailRetryAt restarts the effect.
            retrySeconds = ((model.emailRetryAt - SystemClock.elapsedRealtime() + 999) / 1_000).toInt().coerceAtLeast(0)
            if (retrySeconds > 0) delay(1_000)
        } while (retrySeconds > 0)
    }

    // Any flow that starts with "reset", such as "reset-entry" or "reset", gets the recovery
    // title.
    if (showTitle) Text(if (flow.startsWith("reset")) "Восстановить пароль" else "Подтвердить почту", style = MaterialTheme.typography.displaySmall)
    model.error?.let { FormError(it) }
    // Only "verify-entry" and "reset-entry" have their own branches. Every other flow value,
    // including "signup" and "reset", falls through to the code-entry layout.
    if (flow == "verify-entry") {
        Text(model.email, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text("Отправим код на эту почту, чтобы вы могли самостоятельно восстановить пароль.")
        Button(
            onClick = model::startEmailVerification,
            enabled = !model.busy,
            shape = CircleShape,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        ) { Text(if (model.busy) "Отправляем…" else "Отправить код") }
    } else if (flow == "reset-entry") {
        Text("Пришлём код на подтверждённую почту вашего аккаунта.")
        OutlinedTextField(
            resetEmail,
            { resetEmail = it.take(254); model.dismissError() },
            label = { Text("Почта аккаунта") },
            enabled = !model.busy,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier.fillMaxWidth(),
        )
        Button(
            onClick = { focusManager.clearFocus(); model.startPasswordReset(resetEmail) },
            enabled = !model.busy && normalizedEmail(resetEmail) != null,
            shape = CircleShape,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        ) { Text(if (model.busy) "Подождите…" else "Получить код") }
    } else {
        Text(model.email, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(if (flow == "reset") "Если аккаунт существует и почта подтверждена, на неё придёт код." else "Код из письма Privetor.")
        OutlinedTextField(
            code,
            { code = it.filter { char -> char in '0'..'9' }.take(6); model.dismissError() },
            label = { Text("Код подтверждения") },
            supportingText = { Text("6 цифр") },
            enabled = !model.busy,
            isError = model.error != null,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier.fillMaxWidth(),
        )
        if (flow == "reset") {
            PasswordField(password, { password = it.take(128); model.dismissError() }, "Новый пароль", !model.busy, ImeAction.Next, {})
            // The mismatch flag only turns on once the confirm field has text, so an empty field
            // is not shown as an error.
            PasswordField(confirmPassword, { confirmPassword = it.take(128); model.dismissError() }, "Повторите пароль", !model.busy, ImeAction.Done, {}, confirmPassword.isNotEmpty() && confirmPassword != password)
            PasswordHint(password, confirmPassword)
        }
        // Every flow needs exactly six digits, so "12345" is never ready. The reset flow also
        // needs a password of at least 10 characters that matches the confirmation. In other flows
        // the password stays "", and that empty string is what confirmEmailCode receives.
        val ready = code.length == 6 && (flow != "reset" || (password.length >= 10 && password == confirmPassword))
        Button(
            onClick = { focusManager.clearFocus(); model.confirmEmailCode(code, password) },
            enabled = ready && !model.busy,
            shape = CircleShape,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        ) { Text(if (model.busy) "Подождите…" else if (flow == "reset") "Сохранить пароль" else if (flow == "signup") "Подтвердить и войти" else "Подтвердить") }
        // Resending is allowed only when nothing is busy and the countdown has reached 0.
        TextButton(onClick = model::resendEmailCode, enabled = !model.busy && retrySeconds == 0) {
            Text(if (retrySeconds > 0) "Новый код через $retrySeconds с" else "Отправить код ещё раз")
        }
    }
    TextButton(onClick = model::cancelEmailFlow, enabled = !model.busy) {
        Text(if (flow == "signup") "Изменить данные" else "Назад")
    }
}
