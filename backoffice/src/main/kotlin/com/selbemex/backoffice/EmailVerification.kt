/*
 * Renders a desktop card that takes a user through email verification: it loads the current state
 * once, lets the user request a code, and then confirms a six-digit code. Every server call goes
 * through runWithBusy, which shares the busy and notice states with the UI. Buttons are disabled
 * while a call runs, and failures appear as a dismissible message. Once challenge is non-empty,
 * the code field and expiry hint appear; a true verified hides all controls.
 */
package com.selbemex.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbemex.mobile.network.ApiFailure
import com.selbemex.mobile.network.SelbemexClient
import com.selbemex.ui.SelbemexFeedback
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DesktopEmailVerification(api: SelbemexClient) {
    val email = remember { mutableStateOf("") }
    val verified = remember { mutableStateOf(false) }
    val challenge = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Runs once on first composition. The load is launched in the remembered scope, and busy stays
    // true until it ends, so the send button stays disabled meanwhile.
    LaunchedEffect(Unit) { runWithBusy(scope, busy, notice) { loadVerificationState(api, email, verified) } }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(if (verified.value) "Correo verificado: ${email.value}" else "Verificá tu correo: ${email.value}")
            if (!verified.value) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Needs a non-empty email, so it stays disabled until the loaded state
                    // supplies one. The label switches to resend once a challenge exists.
                    OutlinedButton(onClick = { runWithBusy(scope, busy, notice) { requestEmailVerification(api, challenge, code) } }, enabled = !busy.value && email.value.isNotEmpty(), content = { Text(if (challenge.value.isEmpty()) "Enviar código" else "Reenviar código") })
                    if (challenge.value.isNotEmpty()) {
                        // Keeps only digits, at most six of them.
                        OutlinedTextField(value = code.value, onValueChange = { value -> code.value = value.filter { it.isDigit() }.take(6) }, label = { Text("Código") }, singleLine = true, modifier = Modifier.width(220.dp))
                        // Because the field filter caps input at six digits, a length of exactly 6
                        // means a complete code.
                        Button(onClick = { runWithBusy(scope, busy, notice) { confirmEmailVerification(api, challenge, code, verified) } }, enabled = !busy.value && code.value.length == 6, content = { Text("Verificar") })
                    }
                }
            }
            if (challenge.value.isNotEmpty() && !verified.value) Text("Código enviado. Vence en diez minutos.", style = MaterialTheme.typography.bodySmall)
            // Dismissing clears the notice. runWithBusy also clears it before each new call.
            notice.value?.let { SelbemexFeedback(it, onDismiss = { notice.value = null }) }
        }
    }
}

// Ignores the call while another one is running; failures become a notice.
private fun runWithBusy(scope: CoroutineScope, busy: MutableState<Boolean>, notice: MutableState<String?>, block: suspend () -> Unit) {
    // busy is set synchronously before launching, so a second click that arrives before
    // recomposition is still dropped.
    if (busy.value) return
    busy.value = true
    notice.value = null
    scope.launch {
        try {
            block()
        } catch (exception: CancellationException) {
            // Rethrown so that cancellation, such as the card leaving composition, is not shown as
            // a failure notice.
            throw exception
        } catch (exception: Exception) {
            // Exceptions that are not ApiFailure yield a null code and fall to the generic
            // message. Both wrong-code variants share one text.
            notice.value = when ((exception as? ApiFailure)?.code) {
                "invalid_or_expired_otp" -> "El código es incorrecto, venció o alcanzó el límite de intentos."
                "otp_resend_limited" -> "Esperá un minuto antes de pedir otro código."
                "invalid_otp" -> "El código es incorrecto, venció o alcanzó el límite de intentos."
                else -> "No pudimos verificar el correo. Intentá nuevamente."
            }
        } finally {
            // Runs on success, failure and cancellation, so the controls never stay disabled.
            busy.value = false
        }
    }
}
