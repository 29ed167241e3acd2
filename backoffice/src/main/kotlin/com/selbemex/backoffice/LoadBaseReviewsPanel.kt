/*
 * Delegates wholly to loadReviews, passing the client and the busy, rows and error states through
 * unchanged and adding no logic.
 */
package com.selbemex.backoffice

import androidx.compose.runtime.MutableState
import com.selbemex.mobile.network.SelbemexClient
import kotlinx.serialization.json.JsonObject

suspend fun loadBaseReviewsPanel(
    api: SelbemexClient,
    busy: MutableState<Boolean>,
    rows: MutableState<List<JsonObject>>,
    error: MutableState<String>,
) {
    loadReviews(api, busy, rows, error)
}
