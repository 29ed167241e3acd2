/*
 * Fetches the admin zone list, keeps each item as a JSON object, and turns on the freighter zone
 * assignment flag; any failure only sets a Spanish error message.
 */
package com.selbemex.backoffice

import androidx.compose.runtime.MutableState
import com.selbemex.mobile.network.SelbemexClient
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

internal suspend fun loadFreighterZones(
    api: SelbemexClient,
    loading: MutableState<Boolean>,
    availableZones: MutableState<List<JsonObject>>,
    assigningFreighterZones: MutableState<Boolean>,
    error: MutableState<String?>
) {
    loading.value = true
    runCatching {
        val payload = api.request(HttpMethod.Get, "/v1/admin/zones")
        // A missing "items" key gives an empty list that still counts as success, while a
        // non-array value throws into onFailure.
        payload["items"]?.jsonArray?.map { it.jsonObject }.orEmpty()
    }
        .onSuccess {
            availableZones.value = it
            assigningFreighterZones.value = true
        }
        .onFailure { error.value = "No pudimos cargar las zonas." }
    loading.value = false
}
