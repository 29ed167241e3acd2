/*
 * Fetches a freighter's dossier for an admin screen and falls back to the plain freighter record
 * when the dossier request fails. Progress and results go into caller-owned Compose states, so
 * after a successful load only one of dossier or summary is filled.
 */
package com.selbemex.backoffice

import androidx.compose.runtime.MutableState
import com.selbemex.mobile.network.SelbemexClient
import io.ktor.http.HttpMethod
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.JsonObject

private suspend fun loadFreighterDossier(load: MutableState<Boolean>, err: MutableState<String?>, api: SelbemexClient, id: String, dossier: MutableState<JsonObject?>, summary: MutableState<JsonObject?>) {
    // All outputs are cleared first, so a previous freighter's data isn't shown while this one
    // loads.
    load.value = true
    err.value = null
    dossier.value = null
    summary.value = null
    try {
        dossier.value = api.request(HttpMethod.Get, "/v1/admin/freighters/$id/dossier")
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        try {
            summary.value = api.request(HttpMethod.Get, "/v1/admin/freighters/$id")
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (fallbackError: Exception) {
            // The error is set only when both requests fail.
            err.value = "No pudimos preparar el legajo operativo. Actualizá la pantalla e intentá nuevamente."
        }
    } finally {
        load.value = false
    }
}
