/*
 * Searches places by the trimmed query text, URL-encoded as UTF-8. It stores the returned place
 * objects and sets the error text: empty when there are hits, a no-results message when there are
 * none, and a failure message on any other exception. busy is cleared in finally on every exit.
 */
package com.selbemex.backoffice

import androidx.compose.runtime.MutableState

import com.selbemex.mobile.network.SelbemexClient

import io.ktor.http.HttpMethod

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

internal suspend fun searchPlaces(
    api: SelbemexClient,
    query: MutableState<String>,
    places: MutableState<List<JsonObject>>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val q = URLEncoder.encode(query.value.trim(), StandardCharsets.UTF_8)
        val response = api.request(HttpMethod.Get, "/v1/places/search?q=$q")
        // A missing or non-array "places" field gives an empty list. Each element must be a JSON
        // object; otherwise jsonObject throws and the failure message is shown.
        places.value = ((response["places"] as? JsonArray) ?: emptyList()).map { it.jsonObject }
        error.value = if (places.value.isEmpty()) "Sin resultados." else ""
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as a failed
        // search. finally still clears busy.
        throw e
    } catch (_: Exception) {
        error.value = "No pudimos buscar la ubicación."
    } finally {
        busy.value = false
    }
}
