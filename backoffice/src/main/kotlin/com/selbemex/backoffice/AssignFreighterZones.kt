/*
 * Posts an admin request that assigns the selected zones to the freighter with the typed email. On
 * success it closes the assignment form and reloads the current list through load, using the
 * shared resource, cursor and rows state. A failure only sets an error message.
 */
package com.selbemex.backoffice

import androidx.compose.runtime.MutableState
import com.selbemex.mobile.network.SelbemexClient
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun assignFreighterZones(
    loading: MutableState<Boolean>,
    api: SelbemexClient,
    freighterZoneEmail: MutableState<String>,
    selectedZones: MutableState<Set<String>>,
    assigningFreighterZones: MutableState<Boolean>,
    error: MutableState<String?>,
    resource: MutableState<String>,
    cursor: MutableState<String>,
    rows: MutableState<List<JsonObject>>
) {
    // The flag stays true through the request and, on success, through the reload as well; it is
    // cleared only after both have finished or failed.
    loading.value = true
    runCatching {
        api.request(
            HttpMethod.Post,
            "/v1/admin/freighter-zones",
            buildJsonObject {
                put("email", freighterZoneEmail.value)
                // Sorting keeps the id order stable whatever the set's order, e.g. {"z2","z1"} is
                // sent as ["z1","z2"].
                put("zone_ids", JsonArray(selectedZones.value.sorted().map { JsonPrimitive(it) }))
            }
        )
    }.onSuccess {
        assigningFreighterZones.value = false
        load(
            api = api,
            loading = loading,
            error = error,
            resource = resource,
            cursor = cursor,
            rows = rows,
        )
    }.onFailure {
        error.value = "No pudimos asignar las zonas al fletero."
    }
    loading.value = false
}
