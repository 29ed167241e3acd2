package com.selbemex.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbemex.mobile.network.SelbemexClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// One record of the administration dashboard: its key/value texts on the left
// and the actions available for the current resource on the right.
@Composable
private fun ColumnScope.AdministrationRecordRow(row: JsonObject, scope: CoroutineScope, api: SelbemexClient, resource: MutableState<String>, userForm: MutableState<String>, userOwnerId: MutableState<String?>, userEmail: MutableState<String>, freighterZoneEmail: MutableState<String>, selectedZones: MutableState<Set<String>>, loading: MutableState<Boolean>, availableZones: MutableState<List<String>>, assigningFreighterZones: MutableState<Boolean>, error: MutableState<String?>, dossierFreighterId: MutableState<String?>, requestName: MutableState<String>, requestCuit: MutableState<String>) {
    Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(Modifier.weight(1f)) {
            // Identifier and owner fields are not shown to the administrator.
            row.filterKeys { it !in listOf("_id", "owner_id", "operator_id", "base_owner_id", "requester_id", "owner") }.forEach { (key, value) ->
                Text("${adminLabel(key)}: ${adminValue(key, value)}")
            }
        }
        if (resource.value == "bases") {
            OutlinedButton(onClick = { startBaseUserForm(row, userForm, userOwnerId, userEmail) }) { Text("📥") }
        }
        if (resource.value == "freighters") {
            OutlinedButton(onClick = { openFreighterZoneAssignment(row, scope, freighterZoneEmail, selectedZones, loading, api, availableZones, assigningFreighterZones, error) }) { Text("📍") }
        }
        if (resource.value == "freighters") {
            OutlinedButton(onClick = { openFreighterDossier(row, dossierFreighterId) }) { Text("📄") }
        }
        if (resource.value == "requests" && row["request"]?.jsonObject?.get("status")?.jsonPrimitive?.content != "approved") {
            OutlinedButton(onClick = {
                // Prefill the base form with the data of the request.
                val request = row["request"]?.jsonObject
                userForm.value = "base"
                userEmail.value = request?.get("email")?.jsonPrimitive?.content ?: ""
                requestName.value = request?.get("name")?.jsonPrimitive?.content ?: ""
                requestCuit.value = request?.get("cuit")?.jsonPrimitive?.content ?: ""
            }) { Text("→🏪") }
        }
    }
}
