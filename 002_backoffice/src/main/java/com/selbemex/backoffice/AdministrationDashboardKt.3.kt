package com.selbemex.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

@Composable
private fun CancelFreighterZonesButton(assigningFreighterZones: MutableState<Boolean>) {
    TextButton(onClick = { assigningFreighterZones.value = false }) { Text("Cancelar") }
}

@Composable
private fun FreighterZoneForm(
    freighterZoneEmail: MutableState<String>,
    freighterZoneOptions: MutableState<List<JsonObject>>,
    selectedFreighterZoneIds: MutableState<Set<String>>
) {
    Column(
        modifier = Modifier.width(520.dp).heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(freighterZoneEmail.value)
        Text("Sólo verá pedidos cuyo retiro y entrega estén dentro de alguna zona asignada.")
        freighterZoneOptions.value.forEach { zone ->
            val id = zone["id"]?.jsonPrimitive?.content.orEmpty()
            Row {
                Checkbox(
                    checked = id in selectedFreighterZoneIds.value,
                    onCheckedChange = { checked ->
                        selectedFreighterZoneIds.value = if (checked) selectedFreighterZoneIds.value + id else selectedFreighterZoneIds.value - id
                    }
                )
                // Zone label shown as "name · level"
                Text(zone["name"]?.jsonPrimitive?.content.orEmpty() + " · " + zone["level"]?.jsonPrimitive?.content.orEmpty(), modifier = Modifier.padding(top = 12.dp))
            }
        }
    }
}

private fun Map.Entry<String, JsonElement>.adminValueText(): CharSequence {
    val element = value
    return "${adminLabel(key)}: " + if (element is JsonPrimitive) element.content else element.toString()
}
