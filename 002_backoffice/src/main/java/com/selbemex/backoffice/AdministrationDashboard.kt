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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbemex.mobile.network.SelbemexClient
import com.selbemex.ui.SelbemexFeedback
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Draws the dashboard for a section: it chooses the resource list, keeps
// the screen state, starts the first load and lays out the chips, actions and dialogs.
@Composable
fun AdministrationDashboard(api: SelbemexClient, section: String) {
    val resources = when(section) {
        "summary" -> listOf("base-workspaces", "requests", "bases", "demands", "journeys", "links")
        "people" -> listOf("base-workspaces", "requests", "bases", "freighters", "links")
        "freight" -> listOf("journeys", "freighters")
        "requests" -> listOf("demands")
        "zones" -> listOf("zones")
        else -> emptyList()
    }
    val resource = remember(section) { mutableStateOf(resources.firstOrNull().orEmpty()) }
    val rows = remember(section) { mutableStateOf(emptyList<JsonObject>()) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val cursor = remember(section) { mutableStateOf("") }
    val form = remember { mutableStateOf<String?>(null) }
    val owner = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val cuit = remember { mutableStateOf("") }
    val assigningZones = remember { mutableStateOf(false) }
    val assigningFreighterZones = remember { mutableStateOf(false) }
    val freighterZoneEmail = remember { mutableStateOf("") }
    val availableZones = remember { mutableStateOf(emptyList<String>()) }
    val selectedZones = remember { mutableStateOf(emptySet<String>()) }
    val dossierFreighter = remember { mutableStateOf<Pair<String, String>?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(resource.value) {
        if (resource.value.isNotEmpty() && resource.value != "base-workspaces") load(api, loading, error, resource, cursor, rows)
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (resources.isEmpty()) Text("Este módulo aún no tiene operaciones habilitadas.")
        else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                resources.forEach { item -> FilterChip(selected = resource.value == item, onClick = { resource.value = item }, label = { Text(if (item == "base-workspaces") "Sedes" else item) }) }
                OutlinedButton(onClick = { scope.launch { load(api, loading, error, resource, cursor, rows) } }, enabled = !loading.value) { Text("Actualizar") }
                if (resource.value == "bases") Button(onClick = { form.value = "base"; email.value = ""; name.value = ""; cuit.value = "" }) { Text("Agregar base") }
                if (resource.value == "zones") Button(onClick = { assigningZones.value = true; email.value = ""; selectedZones.value = emptySet() }) { Text("Zonas") }
            }
            if (resource.value == "base-workspaces") BaseReviewsPanel(api)
            else {
                error.value?.let { SelbemexFeedback(it) { error.value = null } }
                if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (rows.value.isEmpty() && !loading.value) Text("No hay registros para mostrar.")
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    rows.value.forEach { row -> Card(Modifier.fillMaxWidth()) { Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) { ResourceRowContent(row); if (resource.value == "base-owners") OutlinedButton(onClick = { owner.value = row.string("email"); email.value = row.string("email"); name.value = row.string("contact_name"); cuit.value = row.string("cuit"); form.value = "base-owner" }) { Text("Editar") }; if (resource.value == "link-requests") OutlinedButton(onClick = { scope.launch { runCatching { api.approveLinkRequest(row.id) }.onFailure { error.value = it.message ?: "No se pudo aprobar." } } }) { Text("Aprobar") }; if (resource.value == "link-requests") OutlinedButton(onClick = { scope.launch { runCatching { api.denyLinkRequest(row.id) }.onFailure { error.value = it.message ?: "No se pudo rechazar." } } }) { Text("Rechazar") }; if (resource.value == "base-owners") OutlinedButton(onClick = { scope.launch { runCatching { api.resetBaseOwnerPassword(row.string("email")) }.onFailure { error.value = it.message ?: "No se pudo restablecer la contraseña." } } }) { Text("Restablecer") }; if (resource.value == "zones") OutlinedButton(onClick = { assigningFreighterZones.value = true; freighterZoneEmail.value = row.string("email"); availableZones.value = row.stringList("assigned_zones"); selectedZones.value = row.stringList("assigned_zones").toSet() }) { Text("Asignar zonas") }; if (resource.value == "freighters") {
                                            OutlinedButton(onClick = { scope.launch { runCatching { api.updateFreighterAvailability(row.string("email"), "active") }.onFailure { error.value = it.message ?: "No se pudo activar el transportista." } } }) { Text("Activar") }
                                            OutlinedButton(onClick = { scope.launch { runCatching { api.updateFreighterAvailability(row.string("email"), "paused") }.onFailure { error.value = it.message ?: "No se pudo pausar el transportista." } } }) { Text("Pausar") }
                                            OutlinedButton(onClick = { dossierFreighter.value = row.string("owner") to row.string("email") }) { Text("Expediente") }
                                        } } } }
                    if (cursor.value.isNotEmpty()) TextButton(onClick = { scope.launch { load(api, loading, error, resource, cursor, rows, true) } }, enabled = !loading.value) { Text("Cargar más") }
                }
            }
        }
    }
    form.value?.let { kind -> AlertDialog(onDismissRequest = { form.value = null }, confirmButton = { Button(onClick = { scope.launch { runCatching { when (kind) { "base" -> api.createBase(email.value.trim(), name.value.trim(), cuit.value.trim()); "base-owner" -> api.updateBaseOwner(owner.value, email.value.trim(), name.value.trim(), cuit.value.trim()) } }.fold({ form.value = null; load(api, loading, error, resource, cursor, rows) }, { error.value = it.message ?: "No se pudo guardar." }) } }) { Text("Guardar") } }, dismissButton = { TextButton(onClick = { form.value = null }) { Text("Cancelar") } }, title = { Text(if (kind == "base") "Agregar base" else "Editar base") }, text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { OutlinedTextField(email.value, { email.value = it }, label = { Text("Correo de acceso") }, singleLine = true, modifier = Modifier.fillMaxWidth()); OutlinedTextField(name.value, { name.value = it }, label = { Text("Nombre de la base") }, singleLine = true, modifier = Modifier.fillMaxWidth()); OutlinedTextField(cuit.value, { cuit.value = it }, label = { Text("CUIT/CUIL de la empresa") }, singleLine = true, modifier = Modifier.fillMaxWidth()); error.value?.let { SelbemexFeedback(it, false) } } }) }
    if (assigningZones.value) AlertDialog(onDismissRequest = { assigningZones.value = false }, confirmButton = { Button(onClick = { scope.launch { runCatching { api.assignFreighterZones(email.value, selectedZones.value) }.fold({ assigningZones.value = false }, { error.value = it.message ?: "No se pudieron asignar las zonas." }) } }) { Text("Guardar") } }, dismissButton = { TextButton(onClick = { assigningZones.value = false }) { Text("Cancelar") } }, title = { Text("Asignar zonas") }, text = { TextField(email.value, { email.value = it }, label = { Text("Correo transportista") }, singleLine = true, modifier = Modifier.fillMaxWidth()); rows.value.forEach { zone -> zone.string("name").takeIf { it.isNotEmpty() }?.let { label -> FilterChip(selected = selectedZones.value.contains(label), onClick = { selectedZones.value = if (selectedZones.value.contains(label)) selectedZones.value - label else selectedZones.value + label }, label = { Text(label) }) } } } )
    if (assigningFreighterZones.value) {
        AlertDialog(onDismissRequest = { assigningFreighterZones.value = false }, confirmButton = { Button(onClick = { scope.launch { runCatching { api.assignFreighterZones(freighterZoneEmail.value, selectedZones.value) }.fold({ assigningFreighterZones.value = false; load(api, loading, error, resource, cursor, rows) }, { error.value = it.message ?: "No se pudieron asignar las zonas." }) } }) { Text("Guardar") } }, dismissButton = { TextButton(onClick = { assigningFreighterZones.value = false }) { Text("Cancelar") } }, title = { Text("Asignar zonas al transportista") }, text = { Text(freighterZoneEmail.value); availableZones.value.forEach { zone -> FilterChip(selected = selectedZones.value.contains(zone), onClick = { selectedZones.value = if (selectedZones.value.contains(zone)) selectedZones.value - zone else selectedZones.value + zone }, label = { Text(zone) }) } } )
    }
    dossierFreighter.value?.let { (owner, freighterEmail) -> FreighterDossierDialog(api, owner, freighterEmail) { dossierFreighter.value = null } }
}
