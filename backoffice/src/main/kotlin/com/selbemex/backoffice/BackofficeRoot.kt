/*
 * The root of the program: checks the API first, then shows the offline screen (retry, pending local
 * commands and operational base drafts) or the workspace choice and the chosen workspace.
 */
package com.selbemex.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbemex.mobile.network.SelbemexClient
import com.selbemex.ui.OperationalCard
import com.selbemex.ui.OperationalField
import com.selbemex.ui.SelbemexFeedback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Connection starts at Checking, and each increment of attempt reruns the check. Offline shows
 * OfflineWorkspace, whose retry increments attempt. Online shows the workspace picker until one is
 * chosen, then that workspace with a logout that clears the choice.
 */
@Composable
fun BackofficeRoot(api: SelbemexClient, store: OfflineReplicaStore) {
    var connection by remember { mutableStateOf(ConnectionState.Checking) }
    var attempt by remember { mutableIntStateOf(0) }
    var workspace by remember { mutableStateOf<Workspace?>(null) }
    val scope = rememberCoroutineScope()
    // Setting Checking first makes the progress bar appear on every retry. The block from
    // backofficeRootConnectionCheck then runs on Dispatchers.IO, and the state it returns replaces
    // Checking.
    LaunchedEffect(attempt) {
        connection = ConnectionState.Checking
        connection = withContext(Dispatchers.IO, backofficeRootConnectionCheck())
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The client's notice is shown above every connection state, and dismissing it sets the
        // client's notice to null.
        api.notice?.let { SelbemexFeedback(it) { api.notice = null } }
        when (connection) {
            ConnectionState.Checking -> {
                Text("Conectando con SELBEMEX…")
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            ConnectionState.Offline -> OfflineWorkspace(store) { attempt++ }
            ConnectionState.Online -> workspace.let { current ->
                if (current == null) {
                    Text("Elegí un espacio de trabajo", style = MaterialTheme.typography.headlineMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Shows one button per Workspace entry, in declaration order; pressing one
                        // stores it and replaces the picker.
                        Workspace.entries.forEach { Button(onClick = { workspace = it }) { Text(it.label) } }
                    }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(current.label, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                        // The block built by dashboardLogout is launched in the root's scope. Its
                        // callback sets workspace to null, which brings the picker back.
                        TextButton(onClick = { scope.launch(block = dashboardLogout { workspace = null }) }) { Text("Cerrar sesión") }
                    }
                    DesktopEmailVerification(api)
                    // weight(1f) gives the chosen workspace the height left under the header and
                    // DesktopEmailVerification.
                    Box(Modifier.weight(1f)) {
                        when (current) {
                            Workspace.Administrator -> AdministratorWorkspace(api)
                            Workspace.ZoneAdministrator -> ZoneAdministratorWorkspace(api)
                            Workspace.OperationalBase -> OperationalBaseWorkspace(api)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun OfflineWorkspace(store: OfflineReplicaStore, onRetry: () -> Unit) {
    // pending is read from the store on first composition and read again after each saved draft.
    // The three draft fields live only in memory until Guardar borrador.
    var pending by remember { mutableIntStateOf(store.pendingCount()) }
    var name by remember { mutableStateOf("") }
    var cuit by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf<String?>(null) }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Sin conexión", style = MaterialTheme.typography.headlineMedium)
        Text("No pudimos conectar con la API de SELBEMEX. Podés seguir cargando borradores; quedan guardados en este equipo.")
        OutlinedButton(onClick = onRetry) { Text("Reintentar") }
        Text("Comandos locales pendientes: $pending", style = MaterialTheme.typography.titleMedium)
        OperationalCard {
            Text("Borrador de base operativa", style = MaterialTheme.typography.titleMedium)
            OperationalField("Nombre", name, { name = it })
            OperationalField("CUIT", cuit, { cuit = it })
            OperationalField("Email", email, { email = it })
            // The draft is written to the store first, then the pending count is reread and the
            // fields cleared. The button stays disabled until all three fields contain non-blank
            // text.
            Button(onClick = {
                store.saveOperationalBaseDraft(name, cuit, email)
                pending = store.pendingCount()
                name = ""; cuit = ""; email = ""
                notice = "Borrador guardado en este equipo."
            }, enabled = name.isNotBlank() && cuit.isNotBlank() && email.isNotBlank()) { Text("Guardar borrador") }
        }
        notice?.let { SelbemexFeedback(it) { notice = null } }
    }
}

// Every screen of the administrator, one entry each.
private val administratorEntries = listOf(
    "users" to "Usuarios",
    "passengers" to "Despacho de pasajeros",
    "support" to "Soporte",
    "announcements" to "Avisos de versión",
    "here" to "Consumo HERE",
    "summary" to "Resumen",
    "people" to "Personas",
    "freight" to "Fletes",
    "requests" to "Pedidos",
    "zones" to "Zonas",
    "work-areas" to "Zonas de trabajo",
)

/**
 * The screen starts on the first entry, users. Six ids have their own screen. Every other id, such
 * as summary or zones, is passed as the section to AdministrationDashboard.
 */
@Composable
private fun AdministratorWorkspace(api: SelbemexClient) {
    var entry by remember { mutableStateOf(administratorEntries.first().first) }
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(Modifier.width(220.dp).fillMaxHeight().verticalScroll(rememberScrollState())) {
            administratorEntries.forEach { (id, label) ->
                NavigationDrawerItem(label = { Text(label) }, selected = entry == id, onClick = { entry = id })
            }
        }
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // key(entry) discards the previous screen's remembered state when the entry changes,
            // so each screen starts fresh, including the dashboard's error, form and zone
            // selections.
            key(entry) {
                when (entry) {
                    "users" -> UsersAdmin(api)
                    "passengers" -> PassengerDispatchAdmin(api)
                    "support" -> SupportAdmin(api)
                    "announcements" -> AppAnnouncements(api)
                    "here" -> HereUsageAdmin(api)
                    "work-areas" -> WorkAreasAdmin(api)
                    else -> AdministrationDashboard(api, entry)
                }
            }
        }
    }
}
