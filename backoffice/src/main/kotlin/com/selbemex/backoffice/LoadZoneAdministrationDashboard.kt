/*
 * Refreshes the zone administrator dashboard by hiding the form and then filling the caller's
 * Compose state with zones and bases. The two lists are fetched one after the other, zones first,
 * and loading is cleared on every outcome.
 */
package com.selbemex.backoffice

import androidx.compose.runtime.MutableState
import com.selbemex.mobile.network.SelbemexClient
import io.ktor.http.HttpMethod
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

internal suspend fun loadZoneAdministrationDashboard(
    form: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: SelbemexClient,
    zones: MutableState<List<JsonObject>>,
    bases: MutableState<List<JsonObject>>,
    ) {
    form.value = false
    loadZonesAndBases(loading, error, api, zones, bases)
}

// Loads the zones assigned to the zone administrator and the bases in them, or sets the error.
internal suspend fun loadZonesAndBases(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: SelbemexClient,
    zones: MutableState<List<JsonObject>>,
    bases: MutableState<List<JsonObject>>,
) {
    loading.value = true
    error.value = null
    try {
        // A response with no items array gives an empty list rather than an error. If the bases
        // request fails, the zones stored here stay updated.
        zones.value = api.request(HttpMethod.Get, "/v1/zone-admin/zones")["items"]?.jsonArray?.map { it.jsonObject }.orEmpty()
        bases.value = api.request(HttpMethod.Get, "/v1/zone-admin/bases")["items"]?.jsonArray?.map { it.jsonObject }.orEmpty()
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing the load error.
        throw cancelled
    } catch (_: Exception) {
        error.value = "No pudimos cargar tus zonas y bases."
    } finally {
        loading.value = false
    }
}
