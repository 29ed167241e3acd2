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
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbemex.mobile.network.SelbemexClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

// Zone selection column with its email field and checkboxes, and the button
// that assigns the chosen zones.
@Composable
private fun AdministrationZonesContent(
    email: MutableState<String>,
    rows: MutableState<List<JsonObject>>,
    selectedZones: MutableState<Set<String>>,
) {
    Column(
        Modifier.width(520.dp).heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedTextField(
            email.value,
            { email.value = it.trim() },
            Modifier.fillMaxWidth(),
            label = { Text("Email fletero") },
            singleLine = true,
        )
        Text("Zonas permitidas", fontWeight = FontWeight.Bold)
        rows.value.forEach { row ->
            val id = row["id"]?.jsonPrimitive?.content ?: ""
            Row(verticalAlignment = Alignment.Top) {
                Checkbox(
                    selectedZones.value.contains(id),
                    { on ->
                        selectedZones.value =
                            if (on) selectedZones.value + id else selectedZones.value - id
                    },
                )
                Text(row["name"]?.jsonPrimitive?.content ?: "", Modifier.padding(top = 12.dp))
            }
        }
    }
}

@Composable
private fun AssignFreighterZonesButton(
    scope: CoroutineScope,
    api: SelbemexClient,
    resource: MutableState<String>,
    cursor: MutableState<String?>,
    rows: MutableState<List<JsonObject>>,
    loading: MutableState<Boolean>,
    freighterZoneEmail: MutableState<String>,
    selectedZones: MutableState<Set<String>>,
    assigningFreighterZones: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    Button(
        {
            scope.launch {
                assignZonesTask(
                    loading, api, freighterZoneEmail, selectedZones, assigningFreighterZones, error, resource, cursor, rows,
                )
            }
        },
        enabled = !loading.value && selectedZones.value.isNotEmpty(),
    ) { Text("Asignar zonas") }
}
