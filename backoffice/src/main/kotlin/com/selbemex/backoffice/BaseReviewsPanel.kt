/*
 * Shows an administrator the base workspaces awaiting review and lets them act on one through a
 * dialog. All state sits in remembered MutableState holders shared by the panel, its local review
 * function and loadReviews. The list loads on first composition and again on "Actualizar".
 * Choosing "Revisar" stores a row in selected, which opens the dialog. Each review action posts
 * that row's id, revision, action and reason, then clears the selection and reloads, while busy
 * disables buttons and blocks overlapping review requests.
 */
package com.selbemex.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbemex.mobile.forms.FormValues
import com.selbemex.mobile.network.SelbemexClient
import com.selbemex.ui.OperationalCard
import com.selbemex.ui.OperationalEmpty
import com.selbemex.ui.OperationalField
import com.selbemex.ui.OperationalStatus
import com.selbemex.ui.SelbemexFeedback
import io.ktor.http.HttpMethod
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@Composable
fun BaseReviewsPanel(api: SelbemexClient) {
    // Replaced as a whole list on each successful load, so the cards recompose from the newest
    // server data.
    val rows = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // A non-null value is what opens the dialog; it is cleared after a successful review, by
    // "Cerrar", or on dismiss when nothing is running.
    val selected = remember { mutableStateOf<JsonObject?>(null) }
    // One reason string is shared by every action; it is reset whenever a row is chosen, so text
    // typed for one base never carries over to another.
    val reason = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Passing the panel's own holders means reloads drive the same progress bar and error text as
    // reviews.
    suspend fun load() = loadReviews(api, busy, rows, error)
    fun review(action: String) {
        val b = selected.value ?: return
        // Checking busy before setting it keeps a second tap from launching a second request while
        // one is in flight.
        if (busy.value) return
        busy.value = true
        scope.launch {
            try {
                // The revision element is sent exactly as received. A missing id or revision
                // throws here inside the try, so it ends in the same catch message as a failed
                // request.
                api.request(HttpMethod.Post, "/v1/admin/base-workspaces/${b["id"]!!.jsonPrimitive.content}/review", buildJsonObject {
                    put("expected_revision", b["revision"]!!)
                    put("action", action)
                    put("reason", reason.value)
                })
                // The selection is cleared only on success, so after a failure the dialog stays
                // open with the error shown inside it.
                selected.value = null
                // load sets busy true and then false itself; the finally below then sets it false
                // once more.
                load()
            } catch (_: Exception) {
                // Every exception gets this one message, and selected and reason are kept so the
                // administrator can retry.
                error.value = "No se pudo revisar: puede haber una edición más reciente. Actualizá y revisá los datos."
            } finally {
                busy.value = false
            }
        }
    }
    // The Unit key runs the first load once, when the panel enters composition.
    LaunchedEffect(Unit) { load() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Text("Revisión de bases", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.weight(1f))
            // Only the enabled flag stops a reload from starting during another load or review,
            // because load itself does not check busy.
            OutlinedButton(onClick = { scope.launch { load() } }, enabled = !busy.value) { Text("Actualizar") }
        }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.value.isNotEmpty()) SelbemexFeedback(error.value)
        // The empty state is shown only while no load or review is running.
        if (rows.value.isEmpty() && !busy.value) OperationalEmpty("Sin solicitudes", "Las altas móviles aparecerán acá al enviarse para aprobación.")
        rows.value.forEach { b ->
            OperationalCard {
                Text(b["name"]?.jsonPrimitive?.content.orEmpty(), style = MaterialTheme.typography.titleMedium)
                Text(b["email"]?.jsonPrimitive?.content.orEmpty())
                OperationalStatus(FormValues().baseStatus(b["status"]?.jsonPrimitive?.content.orEmpty()))
                // Choosing a row also empties the reason field.
                Button(onClick = { selected.value = b; reason.value = "" }) { Text("Revisar") }
            }
        }
    }
    selected.value?.let { b ->
        AlertDialog(onDismissRequest = { if (!busy.value) selected.value = null }, title = { Text(b["name"]?.jsonPrimitive?.content.orEmpty()) }, text = {
            Column(Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Pairs of JSON key and on-screen label; a missing key shows an empty value.
                listOf("email" to "Correo", "phone" to "Teléfono", "cuit" to "CUIT", "operation_type" to "Operación", "frequency" to "Frecuencia", "network_preference" to "Red").forEach { (field, label) ->
                    Text("$label: ${b[field]?.jsonPrimitive?.content.orEmpty()}")
                }
                // A base without "sites" renders no site entries.
                b["sites"]?.jsonArray?.forEach { site ->
                    val s = site.jsonObject
                    Text(s["name"]?.jsonPrimitive?.content.orEmpty(), style = MaterialTheme.typography.titleMedium)
                    Text(s["place"]?.jsonObject?.get("label")?.jsonPrimitive?.content.orEmpty())
                    Text(s["timezone"]?.jsonPrimitive?.content.orEmpty())
                    Text("Acceso: ${s["access_notes"]?.jsonPrimitive?.content.orEmpty()}")
                    // These values are printed as their raw JSON text, and a missing key prints
                    // "null".
                    Text("Minutos de atención: ${s["service_minutes"]}")
                    Text("Horarios: ${s["hours"]}")
                    Text("Instalaciones: ${s["facilities"]}")
                }
                Text("Carga: ${b["cargo_kinds"]}")
                OperationalField("Motivo (obligatorio salvo aprobación)", reason.value, { reason.value = it }, singleLine = false)
                if (error.value.isNotEmpty()) SelbemexFeedback(error.value)
            }
        }, confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val status = b["status"]?.jsonPrimitive?.content
                // Submitted or suspended bases get approve, request changes and reject; active
                // bases get suspend; any other status shows no action. For example, the reason "ok
                // " trims to "ok", length 2, so only Aprobar is enabled.
                if (status == "submitted" || status == "suspended") {
                    Button(onClick = { review("approve") }, enabled = !busy.value) { Text("Aprobar") }
                    OutlinedButton(onClick = { review("changes_requested") }, enabled = !busy.value && reason.value.trim().length >= 3) { Text("Cambios") }
                    TextButton(onClick = { review("reject") }, enabled = !busy.value && reason.value.trim().length >= 3) { Text("Rechazar") }
                }
                if (status == "active") Button(onClick = { review("suspend") }, enabled = !busy.value && reason.value.trim().length >= 3) { Text("Suspender") }
            }
        }, dismissButton = { TextButton(onClick = { selected.value = null }, enabled = !busy.value) { Text("Cerrar") } })
    }
}

// Loads the base workspaces sent for approval into rows, or sets the error.
internal suspend fun loadReviews(
    api: SelbemexClient,
    busy: MutableState<Boolean>,
    rows: MutableState<List<JsonObject>>,
    error: MutableState<String>,
) {
    // Set before the request so the progress bar shows and the refresh button is disabled during
    // the load.
    busy.value = true
    try {
        // A response without "bases" yields an empty list.
        rows.value = api.request(HttpMethod.Get, "/v1/admin/base-workspaces")["bases"]?.jsonArray?.map { it.jsonObject }.orEmpty()
        // A successful load also clears any error left by an earlier failed review.
        error.value = ""
    } catch (_: Exception) {
        error.value = "No pudimos cargar las bases. Revisá la conexión y el permiso administrativo."
    } finally {
        busy.value = false
    }
}
