/*
 * Shows an admin dialog for one freighter, identified by owner, and lets the admin approve or
 * reject the freighter's submitted documents. The local load function fetches the readiness
 * dossier, and a LaunchedEffect calls it whenever owner changes. The dialog then renders the
 * vehicles and the documents from that single JSON object. The review function posts a decision
 * and reloads the dossier, so the screen reflects the server's result. The loading and error flags
 * are shared by loading, review and document opening: the progress bar, the error banner and every
 * button's enabled state read them.
 */
package com.selbemex.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbemex.mobile.network.SelbemexClient
import com.selbemex.ui.SelbemexFeedback
import io.ktor.http.HttpMethod
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@Composable
fun FreighterDossierDialog(
    api: SelbemexClient,
    owner: String,
    email: String,
    onClose: () -> Unit,
) {
    // The state holder is kept as a value, not just delegated, so it can be handed to
    // openDocument; remember(owner) resets it when the dialog is reused for another owner.
    val loadingState = remember(owner) { mutableStateOf(true) }
    var loading by loadingState
    val errorState = remember(owner) { mutableStateOf<String?>(null) }
    var error by errorState
    // Stays null until the first successful load; a failed reload keeps the previous dossier on
    // screen beside the error.
    var dossier by remember(owner) { mutableStateOf<JsonObject?>(null) }
    var rejectionReason by remember(owner) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Missing "items" makes the !! throw, which lands in the same catch as a network failure. In
    // both cases loading is switched off afterwards.
    suspend fun load() {
        loading = true
        error = null
        try {
            dossier = api.request(HttpMethod.Get, "/v1/admin/freighters/$owner/readiness")["items"]!!.jsonObject
        } catch (_: Throwable) {
            error = "No pudimos cargar el legajo del fletero."
        }
        loading = false
    }

    // Rejections need a reason; after a successful review the dossier is reloaded.
    fun review(documentID: String, status: String) {
        // Whitespace-only input such as "   " trims to empty, so nothing is sent and only the
        // error shows.
        if (status == "rejected" && rejectionReason.trim().isEmpty()) {
            error = "Escribí el motivo del rechazo."
            return
        }
        scope.launch {
            loading = true
            error = null
            // An approval always sends a fixed reason. A rejection sends the trimmed field, so "
            // ilegible " goes out as "ilegible".
            val reason = if (status == "approved") "Aprobado desde SELBEMEX Backoffice" else rejectionReason.trim()
            runCatching {
                api.request(
                    HttpMethod.Post,
                    "/v1/admin/documents/$documentID/review",
                    buildJsonObject {
                        put("status", status)
                        put("reason", reason)
                    },
                )
            }.onSuccess {
                // The reason is cleared only on success, so a failed save keeps the admin's text
                // for a retry.
                rejectionReason = ""
                load()
            }.onFailure {
                error = "No pudimos guardar la revisión del documento."
            }
            // This runs after load() has already set and cleared loading itself. It also ends the
            // spinner on the failure path.
            loading = false
        }
    }
    // Runs load on the first composition and again only when owner changes.
    LaunchedEffect(owner) { load() }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Documentación del fletero") },
        text = {
            Column(
                Modifier
                        .width(760.dp)
                    .heightIn(max = 650.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(email, style = MaterialTheme.typography.titleMedium)
                Text("El vehículo se habilita cuando el perfil y todos sus documentos vigentes están aprobados.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The same flag disables the open, approve and reject buttons, which blocks
                // overlapping requests from this dialog.
                if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                // Dismissing the banner only clears the message; it does not retry.
                error?.let { SelbemexFeedback(it, onDismiss = { error = null }) }
                dossier?.let { value ->
                    Text("Vehículos", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    // A missing "vehicles" key falls back to an empty list, so no vehicle cards
                    // are drawn.
                    val vehicles = value["vehicles"]?.jsonArray ?: emptyList()
                    vehicles.forEach { item ->
                        val entry = item.jsonObject
                        val vehicle = entry["vehicle"]!!.jsonObject
                        // Only a JSON boolean true counts as authorized. A missing, null or
                        // non-boolean value shows Pendiente.
                        val authorized = entry["authorized"]?.jsonPrimitive?.booleanOrNull == true
                        Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                    Text("${vehicle.text("make")} ${vehicle.text("model")} · ${vehicle.text("plate")}", fontWeight = FontWeight.Bold)
                                    Text(if (authorized) "Habilitado" else "Pendiente", color = if (authorized) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
                                }
                                val requirements = entry["requirements"]?.jsonArray ?: emptyList()
                                // Lists only the unmet requirements. A requirement with no
                                // "complete" field is treated as unmet.
                                requirements.filter { it.jsonObject["complete"]?.jsonPrimitive?.booleanOrNull != true }.forEach { requirement ->
                                    val item = requirement.jsonObject
                                    Text("• ${item.text("label")}: ${item.text("message")}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                            }
                        }
                    }

                    Text("Documentos presentados", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    // A single reason field serves every document, so whichever Rechazar is
                    // pressed sends this same text.
                    OutlinedTextField(
                        value = rejectionReason,
                        onValueChange = { rejectionReason = it },
                        label = { Text("Motivo para rechazar") },
                        modifier = Modifier.fillMaxWidth(),
                        maxLines = 2,
                    )
                    val documents = value["documents"]?.jsonArray ?: emptyList()
                    if (documents.isEmpty()) Text("No hay documentos cargados.")
                    documents.forEach { item ->
                        val document = item.jsonObject
                        val status = document.text("status")
                        Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                    Text(documentKindLabel(document.text("kind")), fontWeight = FontWeight.Bold)
                                    Text(documentStatusLabel(status))
                                }
                                if (document.text("number").isNotBlank()) Text("Número: ${document.text("number")}")
                                if (document.text("issuer").isNotBlank()) Text("Emisor: ${document.text("issuer")}")
                                // JSON null already becomes "" through text(), so the extra check
                                // catches the literal string "null". take(10) keeps the date part
                                // of an ISO timestamp.
                                if (document.text("expires_at").isNotBlank() && document.text("expires_at") != "null") Text("Vence: ${document.text("expires_at").take(10)}")
                                // Receives the shared state holders so it can drive the same
                                // spinner and error banner.
                                TextButton(onClick = { scope.launch { openDocument(loadingState, errorState, api, document) } }, enabled = !loading) { Text("Ver archivo presentado") }
                                // Approved documents get no buttons. Pending and rejected ones can
                                // still be approved or rejected.
                                if (status != "approved") {
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                        Button(onClick = { review(document.text("id"), "approved") }, enabled = !loading) { Text("Aprobar") }
                                        OutlinedButton(onClick = { review(document.text("id"), "rejected") }, enabled = !loading) { Text("Rechazar") }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("Cerrar") } },
    )
}

/**
 * A missing key or JSON null yields "". A number such as 123 yields "123". An object or array
 * value makes jsonPrimitive throw.
 */
private fun JsonObject.text(key: String): String =
    this[key]?.jsonPrimitive?.contentOrNull.orEmpty()

/**
 * Unknown kinds fall back to the raw server value, so a new kind still shows something readable.
 */
private fun documentKindLabel(value: String): String = mapOf(
    "identity" to "Documento de identidad",
    "profile_photo" to "Foto de perfil",
    "driver_license" to "Licencia de conducir",
    "vehicle_registration" to "Cédula del vehículo",
    "insurance" to "Seguro vigente",
    "use_authorization" to "Autorización de uso",
)[value] ?: value

/**
 * Unrecognised statuses are shown as received.
 */
private fun documentStatusLabel(value: String): String = mapOf(
    "pending" to "Pendiente",
    "approved" to "Aprobado",
    "rejected" to "Rechazado",
)[value] ?: value
