/*
 * Renders a back-office form that publishes a version announcement to one app group and lists the
 * latest announcements below it. The group, version and message live in remembered state. The main
 * button first switches into a confirmation step, and only a second press launches submit on the
 * composition's coroutine scope. submit posts the payload and then reloads the table through
 * loadAppAnnouncements, which also updates the enabled flag. The busy flag disables both buttons
 * while any request runs.
 */
package com.selbemex.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbemex.mobile.network.SelbemexClient
import io.ktor.http.HttpMethod
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@Composable
private fun AppAnnouncementSubmit(api: SelbemexClient) {
    // Keys match the Choice options below, and the default targets the console group.
    val app = remember { mutableStateOf("backoffice") }
    val version = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val rows = remember { mutableStateOf(listOf<JsonObject>()) }
    val notice = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf(false) }
    // Filled by loadAppAnnouncements along with rows; when false only an extra warning is shown,
    // since the buttons depend on busy alone.
    val enabled = remember { mutableStateOf(true) }
    // Kept across recompositions, so retries after a failure send the same id; a confirmed send,
    // reload included, takes a new one for the next announcement.
    var retryID by remember { mutableStateOf(UUID.randomUUID().toString()) }
    val scope = rememberCoroutineScope()
    // The caller must set busy to true before launching; the finally block turns it back off on
    // success, failure or cancellation.
    suspend fun submit() {
        try {
            val payload =
                buildJsonObject {
                    put("id", retryID)
                    put("app", app.value)
                    put("version", version.value.trim())
                    put("message", message.value.trim())
                }
            // If the post throws, confirm stays true, so the next press of the main button resends
            // a payload with the same id.
            api.request(HttpMethod.Post, "/v1/admin/app-announcements", payload)
            confirm.value = false
            notice.value = "Aviso en cola. Consultá el estado abajo."
            // The reload sits inside the same try, so an exception here replaces the success
            // notice with the retry notice, and the id is kept for that retry.
            loadAppAnnouncements(api, rows, enabled)
            retryID = UUID.randomUUID().toString()
        } catch (error: Exception) {
            // Cancellation is rethrown so the coroutine ends as cancelled; busy is still reset by
            // finally.
            if (error is CancellationException) throw error
            notice.value = "No se confirmó el envío. Podés reintentar sin duplicar el aviso."
        } finally {
            busy.value = false
        }
    }
    FormSection(title = "Aviso de versión", subtitle = "Se enviará una sola vez a las aplicaciones activas del grupo elegido.") {
        Warning(
            "Indicá la versión oficial y un mensaje claro. El envío puede tardar varios minutos y no se agrupan avisos similares.",
        )
        if (!enabled.value) {
            Warning("El sistema remoto todavía no expone el canal de avisos para esta consola.")
        }
        Choice(
            label = "Grupo destinatario",
            value = app,
            options =
                listOf(
                    "backoffice" to "Consola de administración",
                    "mobile" to "Aplicación para conductores",
                ),
        )
        TextBox(version.value, { version.value = it }, "Versión oficial", Modifier.fillMaxWidth())
        TextBox(message.value, { message.value = it }, "Mensaje", singleLine = false, modifier = Modifier.fillMaxWidth())
        // Shown only between the first and second press of the main button; the label treats any
        // group other than mobile as the console.
        if (confirm.value) {
            ConfirmBlock(
                title = "Confirmación adicional",
                text = "Se publicará un aviso para \"${if (app.value == "mobile") "aplicación para conductores" else "consola de administración"}\". Esta acción queda registrada en auditoría.",
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                enabled = !busy.value,
                onClick = {
                    if (confirm.value) {
                        // Set before launching so both buttons disable before the request starts.
                        busy.value = true
                        scope.launch { submit() }
                    } else {
                        // The first press only reveals the confirmation block, and nothing is
                        // sent.
                        confirm.value = true
                    }
                },
            ) { Text(if (confirm.value) "Confirmar y enviar" else "Revisar envío") }
            // Refreshing also leaves the confirmation step and clears any notice, so a later send
            // needs a new review press.
            OutlinedButton(
                enabled = !busy.value,
                onClick = {
                    confirm.value = false
                    notice.value = null
                    scope.launch {
                        busy.value = true
                        try {
                            loadAppAnnouncements(api, rows, enabled)
                        } catch (error: Exception) {
                            notice.value = "No pudimos actualizar el estado. Reintentá en unos minutos."
                        } finally {
                            busy.value = false
                        }
                    }
                },
            ) { Text("Actualizar estado") }
        }
        // There is a single notice slot, so the latest send or refresh outcome replaces the
        // previous one.
        notice.value?.let { Warning(it) }
        Table(
            title = "Últimos avisos",
            empty = "Todavía no hay avisos cargados.",
            headers = listOf("Destino", "Versión", "Mensaje", "Estado", "Enviados", "Pendientes"),
            rows =
                rows.value.map {
                    // Unknown or missing status values fall back to the pending label.
                    listOf(
                        appAnnouncementAppName(it),
                        it.userText("version"),
                        it.userText("message"),
                        when (it.userText("status")) {
                            "queued" -> "En cola"
                            "sending" -> "Enviando"
                            "sent" -> "Enviado"
                            else -> "Pendiente"
                        },
                        jsonInt(it, "sent_count").toString(),
                        jsonInt(it, "pending_count").toString(),
                    )
                },
        )
    }
}

// Replaces the rows and the enabled flag with the announcements endpoint's answer.
private suspend fun loadAppAnnouncements(api: SelbemexClient, rows: MutableState<List<JsonObject>>, enabled: MutableState<Boolean>) {
    val value = api.request(HttpMethod.Get, "/v1/admin/app-announcements")
    rows.value = value["items"]?.jsonArray?.map { it.jsonObject }.orEmpty()
    enabled.value = value["enabled"]?.jsonPrimitive?.booleanOrNull == true
}

private fun appAnnouncementAppName(row: JsonObject) = if (row.userText("app") == "mobile") "Aplicación para conductores" else "Consola de administración"

private fun jsonInt(row: JsonObject, key: String) = row.userText(key).toIntOrNull() ?: 0

@Composable
private fun FormSection(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(title, style = MaterialTheme.typography.headlineMedium)
        Text(subtitle, style = MaterialTheme.typography.bodySmall)
        content()
    }
}

@Composable
private fun Warning(text: String) {
    Text(text, color = MaterialTheme.colorScheme.error)
}

@Composable
private fun Choice(label: String, value: MutableState<String>, options: List<Pair<String, String>>) {
    Text(label, style = MaterialTheme.typography.labelLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (key, text) -> FilterChip(value.value == key, { value.value = key }, label = { Text(text) }) }
    }
}

@Composable
private fun TextBox(value: String, onChange: (String) -> Unit, label: String, modifier: Modifier = Modifier, singleLine: Boolean = true) {
    OutlinedTextField(value, onChange, modifier, label = { Text(label) }, singleLine = singleLine)
}

@Composable
private fun ConfirmBlock(title: String, text: String) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(text)
        }
    }
}

@Composable
private fun Table(title: String, empty: String, headers: List<String>, rows: List<List<String>>) {
    Text(title, style = MaterialTheme.typography.titleLarge)
    if (rows.isEmpty()) Text(empty)
    else (listOf(headers) + rows).forEachIndexed { index, cells ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            cells.forEach { Text(it, Modifier.weight(1f), fontWeight = if (index == 0) FontWeight.Bold else null) }
        }
    }
}
