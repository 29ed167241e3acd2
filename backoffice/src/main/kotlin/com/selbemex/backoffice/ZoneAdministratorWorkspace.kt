/*
 * The zone administrator's workspace: the assigned zones and the bases in them, through
 * loadZoneAdministrationDashboard, and a new base with its site's address, through submitZoneBase.
 */
package com.selbemex.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import com.selbemex.mobile.forms.FormValues
import com.selbemex.mobile.network.SelbemexClient
import com.selbemex.ui.OperationalCard
import com.selbemex.ui.OperationalEmpty
import com.selbemex.ui.OperationalField
import com.selbemex.ui.OperationalStatus
import com.selbemex.ui.SelbemexFeedback
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

@Composable
fun ZoneAdministratorWorkspace(api: SelbemexClient) {
    val form = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val zones = remember { mutableStateOf(emptyList<JsonObject>()) }
    val bases = remember { mutableStateOf(emptyList<JsonObject>()) }
    val email = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val cuit = remember { mutableStateOf("") }
    var address by remember { mutableStateOf<VerifiedAddress?>(null) }
    val formError = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { loadZoneAdministrationDashboard(form, loading, error, api, zones, bases) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Tus zonas", style = MaterialTheme.typography.headlineSmall)
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { SelbemexFeedback(it) { error.value = null } }
        if (zones.value.isEmpty() && !loading.value) OperationalEmpty("Sin zonas", "Todavía no tenés zonas asignadas.")
        zones.value.forEach { zone ->
            OperationalCard {
                Text(zone.userText("name"), style = MaterialTheme.typography.titleMedium)
                Text("${zone.userText("code")} · ${zone.userText("level")}")
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Bases", style = MaterialTheme.typography.headlineSmall)
            if (!form.value) Button(onClick = { form.value = true; email.value = ""; name.value = ""; cuit.value = ""; address = null; formError.value = null }) { Text("Crear base") }
        }
        if (form.value) OperationalCard {
            Text("Nueva base", style = MaterialTheme.typography.titleMedium)
            OperationalField("Email del titular", email.value, { email.value = it.trim() })
            OperationalField("Nombre de la base", name.value, { name.value = it })
            OperationalField("CUIT", cuit.value, { cuit.value = it.filter(Char::isDigit).take(11) })
            SelbemexAddressSelector("Dirección de la sede", api, address) { address = it }
            formError.value?.let { SelbemexFeedback(it) { formError.value = null } }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { form.value = false }) { Text("Cancelar") }
                Button(onClick = {
                    val site = address ?: return@Button
                    busy.value = true
                    formError.value = null
                    scope.launch {
                        submitZoneBase(api, email, name, cuit, site, { scope.launch { loadZoneAdministrationDashboard(form, loading, error, api, zones, bases) } }, formError, busy)
                    }
                }, enabled = address != null && !busy.value) { Text("Guardar") }
            }
        }
        if (bases.value.isEmpty() && !loading.value) OperationalEmpty("Sin bases", "Las bases de tus zonas aparecerán acá.")
        bases.value.forEach { base ->
            OperationalCard {
                Text(base.userText("name"), style = MaterialTheme.typography.titleMedium)
                Text("${base.userText("email")} · CUIT ${base.userText("cuit")}")
                Text((base["site"] as? JsonObject)?.get("place")?.jsonObject?.userText("label").orEmpty())
                OperationalStatus(FormValues().baseStatus(base.userText("status")))
            }
        }
    }
}
