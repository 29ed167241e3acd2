/*
 * Sends a full PUT of an edited work area: the trimmed text fields, a city list and a closed
 * GeoJSON-style polygon, plus the revision the caller holds. Only onSaved runs on success. On
 * failure the confirm flag is turned off and the API error code is mapped to a user message. busy
 * is cleared in finally either way.
 */
package com.selbemex.backoffice

import androidx.compose.runtime.MutableState

import com.selbemex.mobile.network.ApiFailure
import com.selbemex.mobile.network.SelbemexClient

import io.ktor.http.HttpMethod

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun saveWorkArea(
    api: SelbemexClient,
    id: String,
    revision: Long,
    onSaved: () -> Unit,
    country: MutableState<String>,
    province: MutableState<String>,
    name: MutableState<String>,
    description: MutableState<String>,
    status: MutableState<String>,
    cities: MutableState<String>,
    points: MutableState<List<ZonePoint>>,
    confirm: MutableState<Boolean>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        api.request(HttpMethod.Put, "/v1/admin/work-areas/$id", buildJsonObject {
            put("revision", revision)
            put("country", country.value.trim())
            put("province", province.value.trim())
            put("name", name.value.trim())
            put("description", description.value.trim())
            put("status", status.value)
            // Cities come from comma-separated text, so " Salta, ,Jujuy" becomes ["Salta","Jujuy"]
            // and blank entries are dropped.
            put("cities", JsonArray(cities.value.split(',').map { it.trim() }.filter { it.isNotBlank() }.map { JsonPrimitive(it) }))
            // The ring is closed by repeating its first point; coordinates are [lng, lat]
            val ring = points.value.let { it + it.first() }.map { JsonArray(listOf(JsonPrimitive(it.lng), JsonPrimitive(it.lat))) }
            // Points A, B, C become the ring A, B, C, A, wrapped in one outer array as a polygon
            // with no holes. An empty point list makes first() throw, which ends in the generic
            // save message.
            put("geometry", buildJsonObject { put("type", "Polygon"); put("coordinates", JsonArray(listOf(JsonArray(ring)))) })
        })
        onSaved()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        confirm.value = false
        // Only ApiFailure supplies a code, so other exceptions and unknown codes fall through to
        // the else message.
        val code = (e as? ApiFailure)?.code
        error.value = when (code) {
            "invalid_area_polygon" -> "El polígono no es válido. Revisá sus puntos."
            "work_area_changed" -> "Otro administrador cambió esta zona. Volvé a la lista y abrila de nuevo."
            "invalid_area_cities" -> "Revisá las localidades: sin duplicados y con nombres de 2 a 120 caracteres."
            "polygon_self_intersection" -> "El límite se cruza consigo mismo. Deshacé puntos y corregilo."
            else -> "No pudimos guardar la zona. Revisá los datos y reintentá."
        }
    } finally {
        busy.value = false
    }
}
