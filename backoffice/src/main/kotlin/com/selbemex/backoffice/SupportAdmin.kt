/*
 * Two back-office screens that send everything through SelbemexClient.request and keep their state in
 * remembered Compose state. SupportAdmin finds a user by email, polls that user's support
 * conversation and posts a reply after a confirmation dialog. AdminRideActions offers cancel or
 * close actions for a ride, based on its status, and needs a written reason. Network calls run in
 * launches from rememberCoroutineScope, and a busy flag disables the buttons until each call
 * finishes.
 */
package com.selbemex.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbemex.mobile.network.SelbemexClient

import io.ktor.http.HttpMethod

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import java.util.UUID

@Composable
fun SupportAdmin(api: SelbemexClient, initialUser: String = "", initialEmail: String = "") {
    // These are keyed on the arguments, so passing a new initialEmail or initialUser resets them;
    // recipient is later overwritten with the searched email once it opens an account.
    var email by remember(initialEmail) { mutableStateOf(initialEmail) }
    var user by remember(initialUser) { mutableStateOf(initialUser) }
    var recipient by remember(initialEmail) { mutableStateOf(initialEmail) }
    var messages by remember { mutableStateOf(emptyList<JsonObject>()) }
    var draft by remember { mutableStateOf("") }; var notice by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }; var confirm by remember { mutableStateOf(false) }
    // This holds the idempotency key and the exact text it was issued for; both survive a failed
    // send so that resending the same draft reuses the key.
    var retryID by remember { mutableStateOf("") }; var retryText by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Replaces the message list with the response's "messages" array for the current user; it
    // throws if the response lacks that key. The polling effect calls it,
    // restarting whenever user changes, and so does a successful send.
    suspend fun refresh() {
        val response = api.request(HttpMethod.Get, "/v1/admin/support/$user/messages")
        messages = response["messages"]!!.jsonArray.map { it.jsonObject }
    }
    // Polls the open conversation every 4 seconds while a user is selected; a successful poll
    // clears the notice of a failed one.
    LaunchedEffect(user) { if (user.isBlank()) return@LaunchedEffect; while (isActive) { try { refresh(); if (notice == "No pudimos actualizar los mensajes.") notice = "" } catch (e: CancellationException) { throw e } catch (_: Exception) { notice = "No pudimos actualizar los mensajes." }; delay(4000) } }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Soporte y comunicación", style = MaterialTheme.typography.headlineMedium)
        // The email lookup row appears only when no initialUser was given; "Abrir chat" stays
        // disabled while busy or until the text contains '@'.
        if (initialUser.isBlank()) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { OutlinedTextField(email, { email = it }, Modifier.weight(1f), label = { Text("Correo") }, singleLine = true); Button({ busy = true; scope.launch {
            try { val response = api.request(HttpMethod.Get, "/v1/admin/users?email=${java.net.URLEncoder.encode(email, "UTF-8")}&limit=5")
                val found = response.getValue("users").jsonArray.map { it.jsonObject }
                // An exact case-insensitive email match wins, otherwise a lone result is taken.
                // For example, two results with neither matching leaves selected null and shows
                // the several-accounts notice.
                val selected = found.find { it["email"]?.jsonPrimitive?.content?.lowercase() == email.trim().lowercase() } ?: if (found.size == 1) found.first() else null
                // Changing user restarts the polling effect keyed on it; clearing it stops polling
                // and hides the chat.
                if (selected == null) { user = ""; messages = emptyList(); notice = if (found.isEmpty()) "No hay una persona registrada con ese correo." else "Hay varias cuentas similares; usá un correo exacto." } else { user = selected["id"]!!.jsonPrimitive.content; recipient = email; notice = "" }
            } catch (_: Exception) { notice = "No pudimos preparar el chat." }; busy = false } }, enabled = !busy && email.contains('@')) { Text("Abrir chat") } }
        if (user.isNotBlank()) { Text("Destinatario: $recipient"); Text("Respondés como Equipo SELBEMEX. Se crea un aviso interno y una push si el usuario tiene sesión y permisos activos.", style = MaterialTheme.typography.bodySmall)
            // Rows are keyed by message id. A from_support value of "true" is labelled as the
            // team, and anything else is labelled with the recipient email.
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) { items(messages, key = { it["id"]!!.jsonPrimitive.content }) { message -> Text((if (message["from_support"]?.jsonPrimitive?.content == "true") "Equipo SELBEMEX" else recipient) + ": " + (message["body"]?.jsonPrimitive?.content ?: "")) } }
            // Input beyond 2000 characters is cut off rather than rejected.
            OutlinedTextField(draft, { draft = it.take(2000) }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("Mensaje") })
            // This only opens the confirmation dialog; the send happens from the dialog's
            // "Enviar".
            Button({ confirm = true }, enabled = !busy && draft.isNotBlank()) { Text("Guardar")
            }
        }
        if (notice.isNotBlank()) Text(notice)
    }
    // A new key is minted only when none is pending or the draft differs from the text it was
    // issued for. If "hola" fails and is resent unchanged, the same key goes out again; if it is
    // edited to "hola!", a fresh key is made.
    if (confirm) AlertDialog(onDismissRequest = { confirm = false }, title = { Text("Enviar a $recipient") }, confirmButton = { Button({ if (retryID.isBlank() || retryText != draft) { retryID = UUID.randomUUID().toString(); retryText = draft }; busy = true; scope.launch { try {
        // Key and body are copied before the request so the values sent are the ones paired
        // together.
        val idempotencyKey = retryID
        val messageBody = retryText
        val response = api.request(HttpMethod.Post, "/v1/admin/support/$user/messages", buildJsonObject { put("body", messageBody); put("idempotency_key", idempotencyKey) })
        // The draft is cleared only if it still equals the text that was sent.
        if (retryText == draft) draft = ""
        // Clearing the key once the send and the refresh after it succeeded makes the next message
        // get a new one; the notice wording depends on whether delivery_status is "push_delivered".
        confirm = false; notice = if (response.getValue("delivery_status").jsonPrimitive.content == "push_delivered") "Aviso entregado." else "Aviso guardado."; refresh(); retryID = ""; retryText = ""
    } catch (e: CancellationException) { throw e } catch (_: Exception) { notice = "No se confirmó el envío. Reintentá con seguridad." }; busy = false } }, enabled = !busy) { Text("Enviar") } }, dismissButton = { TextButton({ confirm = false }) { Text("Revisar") } }, text = { Text(draft) })
}

@Composable
fun AdminRideActions(api: SelbemexClient, ride: JsonObject, onChanged: () -> Unit) {
    // Both status and id must be present, or composition throws.
    val current = ride["status"]!!.jsonPrimitive.content
    val id = ride["id"]!!.jsonPrimitive.content
    // Dialog fields are keyed on the ride id, so moving to another ride discards a half-typed
    // reason; busy is not keyed.
    var target by remember(id) { mutableStateOf("") }
    var reason by remember(id) { mutableStateOf("") }
    var error by remember(id) { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Cancel is offered for pending_assignment, accepted and expired rides, while closing is
        // offered only for accepted ones.
        if (current in listOf("pending_assignment", "accepted", "expired")) OutlinedButton({ target = "cancelled" }) { Text("Cancelar viaje") }
        if (current == "accepted") OutlinedButton({ target = "completed" }) { Text("Cerrar viaje") }
    }
    // Dismissing is ignored while a request is in flight, so the dialog stays open until it
    // resolves.
    if (target.isNotBlank()) AlertDialog(onDismissRequest = { if (!busy) target = "" }, confirmButton = { Button({ busy = true; scope.launch {
        // The status shown on screen goes along as expected_status. Confirm needs at least 5
        // characters after trimming, so "  no  " becomes "no" and keeps it disabled.
        try { api.request(HttpMethod.Post, "/v1/admin/rides/$id/actions", buildJsonObject { put("action", target); put("reason", reason.trim()); put("expected_status", current) })
            // On success the dialog state is cleared and onChanged lets the caller reload the
            // ride.
            target = ""; reason = ""; error = ""; onChanged() }
        catch (_: Exception) { error = "No se pudo ejecutar la acción. El viaje se actualizó; revisá el estado." }; busy = false } }, enabled = !busy && reason.trim().length >= 5) { Text("Confirmar") } }, dismissButton = { TextButton({ target = "" }, enabled = !busy) { Text("Revisar") } }, title = { Text(if (target == "cancelled") "Cancelar solicitud" else "Cerrar viaje") }, text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { Text("Se notificará a los participantes y quedará registrada tu intervención. Esta acción no confirma un pago."); OutlinedTextField(reason, { reason = it.take(500) }, enabled = !busy, label = { Text("Motivo") }); if (error.isNotBlank()) Text(error) } })
}
