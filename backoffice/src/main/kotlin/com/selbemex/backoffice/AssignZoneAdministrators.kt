/*
 * Posts an admin request that assigns the selected zones to the account with the typed email. It
 * closes the assignment form on success and sets a fixed error message on failure, and unlike the
 * freighter variant it reloads nothing.
 */
package com.selbemex.backoffice

import androidx.compose.runtime.MutableState
import com.selbemex.mobile.network.SelbemexClient
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun assignZoneAdministrators(
    loading: MutableState<Boolean>,
    api: SelbemexClient,
    email: MutableState<String>,
    selectedZones: MutableState<Set<String>>,
    assigningZones: MutableState<Boolean>,
    error: MutableState<String>
) {
    loading.value = true
    runCatching {
        api.request(
            HttpMethod.Post,
            "/v1/admin/zone-administrators",
            buildJsonObject {
                put("email", email.value)
                // Ids are sorted so the payload order is stable, and an empty selection sends an
                // empty array.
                put("zone_ids", JsonArray(selectedZones.value.sorted().map { JsonPrimitive(it) }))
            }
        )
    }.onSuccess {
        assigningZones.value = false
    }.onFailure {
        error.value = "No pudimos asignar las zonas. Verificá la cuenta y la selección."
    }
    // Runs after either outcome, so the loading flag never stays set.
    loading.value = false
}
