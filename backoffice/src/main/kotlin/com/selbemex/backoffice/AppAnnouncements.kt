/*
 * Lets a back-office operator send a new-version push announcement to one or both apps and follow
 * recent sends. A LaunchedEffect polls the announcements endpoint every five seconds and replaces
 * both the list and the push-enabled flag. The form fields feed a validity check that unlocks a
 * confirmation dialog, and that dialog's confirm button posts the announcement. The busy flag
 * locks the form and the dialog while a post is in flight. retryID keeps one idempotency key
 * across repeated attempts at unchanged content.
 */
package com.selbemex.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbemex.mobile.network.SelbemexClient
import io.ktor.http.HttpMethod
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun AppAnnouncements(api: SelbemexClient) {
    var app by remember { mutableStateOf("drive") }
    var version by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("Hay una nueva versión de SELBEMEX. Tocá este aviso para descargarla y actualizar tu app.") }
    var rows by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var enabled by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf("") }
    var retryID by remember { mutableStateOf("") }
    var retryContent by remember { mutableStateOf("") }; val scope = rememberCoroutineScope()

    // Both keys are read with non-null assertions, so a response without items or enabled throws,
    // and the polling loop reports that as a failed query.
    suspend fun load() { val value = api.request(HttpMethod.Get, "/v1/admin/app-announcements"); rows = value["items"]!!.jsonArray.map { it.jsonObject }; enabled = value["enabled"]!!.jsonPrimitive.boolean }
    // Rethrowing CancellationException lets the loop end when the composable leaves. Any other
    // error only sets the notice, which the next successful poll clears, and the five-second
    // delay follows every attempt whether it succeeded or not.
    LaunchedEffect(Unit) { while (isActive) { try { load(); if (notice == "No pudimos consultar los avisos.") notice = "" } catch (error: CancellationException) { throw error } catch (_: Exception) { notice = "No pudimos consultar los avisos." }; delay(5_000) } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Avisos de nueva versión", style = MaterialTheme.typography.headlineMedium)
        Text("Se envían a las instalaciones suscritas, incluso sin sesión iniciada. Requieren una app compatible y permiso de notificaciones. Al tocar el aviso se abre la descarga oficial.")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("drive" to "Drive", "viajes" to "Viajes", "both" to "Ambas apps").forEach { (value, label) ->
                FilterChip(selected = app == value, onClick = { app = value }, label = { Text(label) }, enabled = !busy)
            }
        }
        // Truncating to 50 characters matches the regex below, which allows one leading digit plus
        // up to 49 more.
        OutlinedTextField(version, { version = it.take(50) }, label = { Text("Versión") }, enabled = !busy, singleLine = true)
        OutlinedTextField(message, { message = it.take(240) }, label = { Text("Mensaje") }, modifier = Modifier.fillMaxWidth(), enabled = !busy)
        Text("Destino: https://downloads.example/")
        if (!enabled) Text("El envío push no está configurado en este ambiente.")
        // Sending needs push enabled, no send in flight, a version that starts with a digit and at
        // least five characters of message after trimming. For example, "2.4.1" passes and "v2.4"
        // fails.
        val valid = enabled && !busy && Regex("^[0-9][0-9A-Za-z. ()/-]{0,49}$").matches(version) && message.trim().length >= 5
        Button({ confirm = true }, enabled = valid) { Text("Enviar aviso de versión") }
        if (notice.isNotBlank()) Text(notice)
        Text("Últimos avisos", style = MaterialTheme.typography.titleLarge)
        // Each row's fields are read with non-null assertions, so a row lacking app, version,
        // message, state or created_at throws during composition instead of being skipped.
        rows.forEach { row -> Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp)) {
            Text("${row["app"]!!.jsonPrimitive.content} · ${row["version"]!!.jsonPrimitive.content}")
            Text(row["message"]!!.jsonPrimitive.content)
            val state = row["state"]!!.jsonPrimitive.content
            // Any state not listed here, including values the server may add later, shows the
            // generic queued-or-sending label.
            val stateText = when (state) {
                "accepted_by_fcm" -> "Aceptado por Firebase (no confirma recepción)"
                "failed" -> "Falló el envío tras los reintentos"
                "retry" -> "Reintentando"
                else -> "En cola / enviando"
            }
            Text(stateText)
            Text(row["created_at"]!!.jsonPrimitive.content, style = MaterialTheme.typography.bodySmall)
        } } }
    }

    // Dismissing and cancelling are ignored while busy, so the dialog stays open until the post
    // settles.
    if (confirm) AlertDialog(onDismissRequest = { if (!busy) confirm = false }, title = { Text("¿Enviar este aviso?") }, text = { Text("Destinatarios: $app\nVersión: $version\n\n$message\n\nTambién llegará sin sesión iniciada.") }, confirmButton = { Button(enabled = !busy, onClick = {
        val content = "$app|$version|$message"
        // Keep the same request id while the content is unchanged so a retry reuses the same operation.
        if (retryID.isBlank() || retryContent != content) { retryID = UUID.randomUUID().toString(); retryContent = content }
        busy = true
        scope.launch { try {
            // The same retryID goes out as client_request_id in the body and as the
            // Idempotency-Key header. Only the message passes through escapeJson, and it is trimmed
            // first.
            val body = """{"app":"$app","version":"$version","message":"${escapeJson(message.trim())}","client_request_id":"$retryID"}"""
            api.request(HttpMethod.Post, "/v1/admin/app-announcements", body, mapOf("Idempotency-Key" to retryID))
            // On success the dialog closes and the list reloads at once without waiting for the
            // next poll; retryID is cleared only after that reload, so the next send gets a new
            // key. On failure, of the post or of the reload, retryID stays, so resending the same
            // app, version and message reuses it. Editing any of them changes the content string
            // and creates a new key. busy is reset in finally either way.
            notice = "Envío recibido por el servidor. Revisá los estados en unos segundos."; confirm = false; load(); retryID = ""
        } catch (error: CancellationException) { throw error } catch (_: Exception) { notice = "No se recibió confirmación del envío. Reintentá y se usará la misma operación." } finally { busy = false } }
    }) { Text("Enviar") } }, dismissButton = { TextButton({ confirm = false }, enabled = !busy) { Text("Cancelar") } })
}

// Escapes text for use inside a JSON string literal, without the surrounding quotes.
private fun escapeJson(text: String) = JsonPrimitive(text).toString().removeSurrounding("\"")
