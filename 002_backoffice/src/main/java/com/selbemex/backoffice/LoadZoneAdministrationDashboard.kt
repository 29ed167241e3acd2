package com.selbemex.backoffice

import androidx.compose.runtime.MutableState
import com.selbemex.mobile.network.SelbemexClient
import kotlinx.serialization.json.JsonObject

private suspend fun loadZoneAdministrationDashboard(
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
