/*
 * Makes the same call as reloadDashboard, except that it passes more = false explicitly to load
 * with the same resource, cursor and rows.
 */
package com.selbemex.backoffice

import androidx.compose.runtime.MutableState
import com.selbemex.mobile.network.SelbemexClient
import kotlinx.serialization.json.JsonObject

internal suspend fun resetDashboard(
    api: SelbemexClient,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    resource: MutableState<String>,
    cursor: MutableState<String>,
    rows: MutableState<List<JsonObject>>
) {
    load(api, loading, error, resource, cursor, rows, more = false)
}
