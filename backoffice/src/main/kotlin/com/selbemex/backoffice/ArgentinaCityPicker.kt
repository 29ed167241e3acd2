/*
 * Loads a bundled JSON list of Argentine localities once, then shows a searchable dropdown that
 * filters it by province and typed text and hands the chosen city to the caller. Sorting and both
 * filters compare through geographicKey, so accents, case and outer spaces never affect ordering
 * or matching. The composable keeps the query and the menu-open flag as local state, and picking
 * an entry writes the city name back into the field.
 */
package com.selbemex.backoffice

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.text.Normalizer

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parsed only on first access and then reused; a missing resource fails checkNotNull and any entry
 * lacking a key fails getValue, so loading throws rather than yielding a partial list.
 */
private val argentinaCities: List<ArgentinaCity> by lazy {
    checkNotNull(ArgentinaCity::class.java.getResourceAsStream("/geography/argentina-cities.json"))
        .bufferedReader().use { it.readText() }
        .let { Json.parseToJsonElement(it).jsonArray }
        .map { item ->
            val obj = item.jsonObject
            ArgentinaCity(
                id = obj.getValue("id").jsonPrimitive.content,
                name = obj.getValue("name").jsonPrimitive.content,
                province = obj.getValue("province").jsonPrimitive.content,
                department = obj.getValue("department").jsonPrimitive.content,
                point = ZonePoint(
                    lng = obj.getValue("lng").jsonPrimitive.double,
                    lat = obj.getValue("lat").jsonPrimitive.double,
                ),
            )
        }
        .sortedBy { geographicKey(it.name) }
}

// Comparison key: trimmed, diacritics stripped, lowercased.
fun geographicKey(value: String): String {
    // NFD splits an accented letter into its base letter plus combining marks, which the regex
    // then removes, e.g. " Córdoba " becomes "cordoba".
    val normalized = Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
    return normalized.replace(Regex("\\p{M}+"), "").lowercase()
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ArgentinaCityPicker(province: String, onSelect: (ArgentinaCity) -> Unit) {
    var query by remember { mutableStateOf("") }
    var expanded by remember { mutableStateOf(false) }
    // Recomputed only when query or province changes; a blank province or query disables that
    // filter, and the name filter is a substring test.
    val matches = remember(query, province) {
        argentinaCities.filter { city ->
            (province.isBlank() || geographicKey(city.province) == geographicKey(province)) &&
                (query.isBlank() || geographicKey(city.name).contains(geographicKey(query)))
        }.take(60)
    }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it; expanded = true },
            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable),
            label = { Text("Localidad") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            supportingText = { Text("Escribí para buscar una localidad") },
            singleLine = true,
        )
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.heightIn(max = 320.dp),
        ) {
            if (matches.isEmpty()) {
                // Disabled placeholder so an empty result still shows something.
                DropdownMenuItem(text = { Text("Sin resultados") }, onClick = { }, enabled = false)
            }
            matches.forEach { city ->
                DropdownMenuItem(
                    text = { Text("${city.name} · ${city.province}${if (city.department.isNotBlank()) " · ${city.department}" else ""}") },
                    onClick = {
                        query = city.name
                        expanded = false
                        onSelect(city)
                    },
                )
            }
        }
    }
    // Attribution line shown below the picker.
    Text("Localidades: Georef · Argentina.gob.ar", style = MaterialTheme.typography.labelSmall)
}
