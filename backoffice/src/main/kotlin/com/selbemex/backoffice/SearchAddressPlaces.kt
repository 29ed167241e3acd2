/*
 * Searches places by the trimmed, URL-encoded query, filling results or a Spanish message, then
 * clears loading.
 */
package com.selbemex.backoffice

import androidx.compose.runtime.MutableState
import com.selbemex.mobile.network.SelbemexClient
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

suspend fun searchAddressPlaces(
    api: SelbemexClient,
    query: MutableState<String>,
    results: MutableState<List<JsonObject>>,
    message: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    val outcome = runCatching {
        api.request(HttpMethod.Get, "/v1/places/search?q=${query.value.trim().encodeURLParameter()}")
    }
    // Non-object array entries are dropped, and a missing places array gives an empty list.
    outcome.onSuccess { response ->
        val found = (response["places"] as? JsonArray)
            ?.mapNotNull { it as? JsonObject }
            .orEmpty()
        results.value = found
        if (results.value.isEmpty()) message.value = "No encontramos coincidencias."
    }.onFailure {
        // Previous results stay untouched on failure.
        message.value = "No pudimos buscar esta dirección."
    }
    // Reached after success or failure, because runCatching captures the exception.
    loading.value = false
}
