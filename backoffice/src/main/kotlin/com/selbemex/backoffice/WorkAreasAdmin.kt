/*
 * The administrator's work areas: a list from the admin endpoint, and the editor that joins
 * WorkAreaMap, ArgentinaCityPicker, searchPlaces and saveWorkArea around one area's state.
 */
package com.selbemex.backoffice

import androidx.compose.foundation.clickable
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbemex.mobile.network.SelbemexClient
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

private val workAreaStatuses = listOf("active" to "Activa", "paused" to "Pausada")

// The polygon of an area's GeoJSON geometry, without the closing point.
private fun areaPoints(area: JsonObject): List<ZonePoint> =
    ((area["geometry"] as? JsonObject)?.get("coordinates") as? JsonArray)?.firstOrNull()?.jsonArray
        ?.map { ZonePoint(it.jsonArray[0].jsonPrimitive.double, it.jsonArray[1].jsonPrimitive.double) }.orEmpty()
        .let { if (it.size > 1 && it.first() == it.last()) it.dropLast(1) else it }

@Composable
fun WorkAreasAdmin(api: SelbemexClient) {
    var areas by remember { mutableStateOf(emptyList<JsonObject>()) }
    var editing by remember { mutableStateOf<JsonObject?>(null) }
    var error by remember { mutableStateOf("") }
    var reload by remember { mutableIntStateOf(0) }
    LaunchedEffect(reload) {
        try {
            areas = api.request(HttpMethod.Get, "/v1/admin/work-areas")["items"]!!.jsonArray.map { it.jsonObject }
            error = ""
        } catch (e: CancellationException) { throw e } catch (_: Exception) {
            error = "No pudimos cargar las zonas de trabajo."
        }
    }
    editing?.let { area ->
        key(area.userText("id")) {
            WorkAreaEditor(api, area, areas.filter { it.userText("id") != area.userText("id") }.map(::areaPoints)) { saved -> editing = null; if (saved) reload++ }
        }
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Zonas de trabajo", style = MaterialTheme.typography.headlineMedium)
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        areas.forEach { area ->
            Card(Modifier.fillMaxWidth().clickable { editing = area }) {
                Column(Modifier.padding(12.dp)) {
                    Text(area.userText("name"), fontWeight = FontWeight.Bold)
                    Text("${area.userText("province")}, ${area.userText("country")} · ${workAreaStatuses.toMap()[area.userText("status")] ?: area.userText("status")}")
                    Text(area["cities"]?.jsonArray?.joinToString(", ") { it.jsonPrimitive.content }.orEmpty(), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
private fun WorkAreaEditor(api: SelbemexClient, area: JsonObject, overlays: List<List<ZonePoint>>, onClose: (saved: Boolean) -> Unit) {
    val country = remember { mutableStateOf(area.userText("country")) }
    val province = remember { mutableStateOf(area.userText("province")) }
    val name = remember { mutableStateOf(area.userText("name")) }
    val description = remember { mutableStateOf(area.userText("description")) }
    val status = remember { mutableStateOf(area.userText("status")) }
    val cities = remember { mutableStateOf(area["cities"]?.jsonArray?.joinToString(", ") { it.jsonPrimitive.content }.orEmpty()) }
    val points = remember { mutableStateOf(areaPoints(area)) }
    val confirm = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val places = remember { mutableStateOf(emptyList<JsonObject>()) }
    val placeError = remember { mutableStateOf("") }
    val searching = remember { mutableStateOf(false) }
    // Starts on the middle of the area's vertices, or on Córdoba when it has none.
    var center by remember { mutableStateOf(points.value.takeIf { it.isNotEmpty() }?.let { p -> ZonePoint(p.map { it.lng }.average(), p.map { it.lat }.average()) } ?: ZonePoint(-64.1888, -31.4201)) }
    val scope = rememberCoroutineScope()
    @Composable
    fun Field(state: MutableState<String>, label: String, modifier: Modifier = Modifier.fillMaxWidth()) =
        OutlinedTextField(state.value, { state.value = it }, modifier, label = { Text(label) }, singleLine = true, enabled = !busy.value)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton({ onClose(false) }) { Text("Volver") }
            Text(name.value.ifBlank { "Zona de trabajo" }, style = MaterialTheme.typography.headlineSmall)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Field(country, "País", Modifier.weight(1f))
            Field(province, "Provincia", Modifier.weight(1f))
        }
        Field(name, "Nombre")
        Field(description, "Descripción")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            workAreaStatuses.forEach { (value, label) -> FilterChip(status.value == value, { status.value = value }, label = { Text(label) }) }
        }
        Field(cities, "Localidades, separadas por coma")
        ArgentinaCityPicker(province.value) { city ->
            cities.value = listOf(cities.value.trim().trimEnd(','), city.name).filter { it.isNotBlank() }.joinToString(", ")
            center = city.point
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Field(query, "Buscar un lugar", Modifier.weight(1f))
            Button({ searching.value = true; scope.launch { searchPlaces(api, query, places, placeError, searching) } }, enabled = !searching.value && query.value.isNotBlank()) { Text("Buscar") }
        }
        if (placeError.value.isNotBlank()) Text(placeError.value, color = MaterialTheme.colorScheme.error)
        places.value.forEach { place ->
            TextButton({
                val point = place["point"]!!.jsonObject
                center = ZonePoint(point["lng"]!!.jsonPrimitive.double, point["lat"]!!.jsonPrimitive.double)
                places.value = emptyList()
            }) { Text(place.userText("label")) }
        }
        WorkAreaMap(points.value, center, { center = it }, { points.value = it }, overlays)
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
        Button({ confirm.value = true }, enabled = !busy.value) { Text("Guardar") }
    }
    if (confirm.value) AlertDialog(
        onDismissRequest = { if (!busy.value) confirm.value = false },
        title = { Text("¿Guardar la zona?") },
        text = { Text("Se guardará «${name.value.trim()}» con ${points.value.size} vértices y sus localidades.") },
        confirmButton = {
            Button({
                busy.value = true
                error.value = ""
                scope.launch {
                    saveWorkArea(api, area.userText("id"), area["revision"]?.jsonPrimitive?.longOrNull ?: 0L, { onClose(true) },
                        country, province, name, description, status, cities, points, confirm, error, busy)
                }
            }, enabled = !busy.value) { Text("Confirmar") }
        },
        dismissButton = { TextButton({ confirm.value = false }, enabled = !busy.value) { Text("Revisar") } },
    )
}
