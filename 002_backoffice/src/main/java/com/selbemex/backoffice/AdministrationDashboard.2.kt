package com.selbemex.backoffice

import androidx.compose.runtime.MutableState
import com.selbemex.mobile.network.SelbemexClient
import io.ktor.http.HttpMethod
import java.text.NumberFormat
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

// Spanish labels and value formatting for the administration dashboard,
// and the loader that fetches a page of admin rows into the dashboard's state.

private val adminResources = listOf(
    "base-workspaces",
    "requests",
    "bases",
    "freighters",
    "demands",
    "journeys",
    "links",
)

private val movementResources = listOf("demands", "journeys", "links")

private val customerResources = setOf("journeys", "links")

private fun adminLabel(key: String): String = mapOf(
    "base-workspaces" to "Altas móviles",
    "requests" to "Solicitudes de perfil",
    "bases" to "Bases",
    "freighters" to "Fleteros",
    "demands" to "Pedidos",
    "journeys" to "Jornadas",
    "links" to "Vínculos",
    "zones" to "Zonas",
    "zone_ids" to "Zonas asignadas",
    "name" to "Nombre",
    "code" to "Código",
    "level" to "Nivel",
    "email" to "Correo",
    "status" to "Estado",
    "customer_name" to "Cliente",
    "service_date" to "Fecha",
    "commitment_count" to "Trabajos",
    "offered_amount_minor" to "Importe ofrecido",
    "receivable_minor" to "Por cobrar",
    "collected_minor" to "Cobrado",
    "operator_email" to "Fletero",
    "base_name" to "Base",
)[key] ?: key

private fun adminValue(key: String, value: JsonElement): String = when {
    value is JsonObject -> value.entries.joinToString(" · ") {
        "${adminLabel(it.key)}: ${adminValue(it.key, it.value)}"
    }
    // Amounts are stored in minor units (cents)
    key.endsWith("_minor") -> NumberFormat.getCurrencyInstance(
        Locale.forLanguageTag("es-AR"),
    ).format((value.jsonPrimitive.longOrNull ?: 0L) / 100.0)
    value is JsonPrimitive -> value.content
    else -> value.toString()
}

private val profileRequestResources = setOf("base-workspaces", "requests")

suspend fun load(
    api: SelbemexClient,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    resource: MutableState<String>,
    cursor: MutableState<String>,
    rows: MutableState<List<JsonObject>>,
    more: Boolean = false,
) {
    loading.value = true
    error.value = null
    try {
        val response = api.request(
            HttpMethod.Get,
            "/v1/admin/${resource.value}${if (more) "?after=${cursor.value}" else ""}",
        ).jsonObject
        val received = response["items"]?.jsonArray
            ?.map { it.jsonObject }
            .orEmpty()
        rows.value = if (more) rows.value + received else received
        cursor.value = response["next_cursor"]?.jsonPrimitive?.content.orEmpty()
    } catch (_: Exception) {
        error.value = "No se pudo consultar la información."
    } finally {
        loading.value = false
    }
}
