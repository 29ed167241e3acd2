/*
 * Builds the submit handler for a new request. It checks the addresses, description, amount and,
 * for manual loading, the dimensions and total volume. Valid input is sent in a launched
 * coroutine, followed by volume and insurance steps for manual loads, a list reload, and a form
 * reset.
 */
package com.selbemex.backoffice

import androidx.compose.runtime.MutableState
import com.selbemex.mobile.network.SelbemexClient
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal fun OperationalBaseRequestsCreate(
    scope: CoroutineScope,
    pickupState: MutableState<VerifiedAddress?>,
    deliveryState: MutableState<VerifiedAddress?>,
    descriptionState: MutableState<String>,
    amountState: MutableState<String>,
    errorState: MutableState<String?>,
    loadMethodState: MutableState<String>,
    sizesState: MutableState<Map<String, String>>,
    loadingState: MutableState<Boolean>,
    api: SelbemexClient,
    loadFractionState: MutableState<Float>,
    audienceState: MutableState<String>,
    editorState: MutableState<Boolean>,
    rowsState: MutableState<List<JsonObject>>
): () -> Unit = {
    val pickup = pickupState.value
    val delivery = deliveryState.value
    val amount = amountState.value.toDoubleOrNull()
    val description = descriptionState.value.trim()
    val manual = loadMethodState.value == "manual"
    val sizes = sizesState.value.mapValues { it.value.toDoubleOrNull() }
    when {
        // Checks run top-down; only the first failure sets the error, and nothing is sent.
        pickup == null || delivery == null -> errorState.value = "Validá origen y destino."
        description.isEmpty() -> errorState.value = "Describí la carga."
        // Non-numeric text parses to null, so "abc" fails here as well as zero or negative
        // amounts.
        amount == null || amount <= 0.0 -> errorState.value = "Ingresá un importe válido."
        // Volume is length×width×height/1,000,000 times units, rounded to 3 decimals. For example,
        // 200×100×100 gives 2.0, and 21 units give 42.000, which passes; 22 units give 44.000,
        // which fails. Units are truncated to a whole number (2.7 becomes 2), a missing size
        // counts as 0, and non-finite units count as 0.
        manual && (sizes.values.any { it == null || it <= 0.0 } || BigDecimal.valueOf((sizes["length"] ?: 0.0) * (sizes["width"] ?: 0.0) * (sizes["height"] ?: 0.0) / 1_000_000.0 * (sizes["units"]?.takeIf(Double::isFinite)?.toLong() ?: 0L).toDouble()).setScale(3, RoundingMode.HALF_UP) > BigDecimal("42.000")) -> errorState.value = "Medidas inválidas o volumen total superior a 42 m³."
        else -> scope.launch {
            loadingState.value = true
            errorState.value = null
            // Dimensions and units are sent only in manual mode; unit mode passes nulls.
            val response = api.createRequest(
                pickup, delivery, description, amount,
                if (manual) "manual" else "unit", loadFractionState.value.toDouble(),
                audienceState.value, false, if (manual) sizes["length"] else null,
                if (manual) sizes["width"] else null, if (manual) sizes["height"] else null,
                if (manual) sizes["units"]?.toLong() else null
            )
            // The follow-up calls run only for a successful manual request, and their results are
            // not checked.
            if (manual && response.isSuccess) {
                val manualLoad = response.getOrThrow()["manual_load"]?.jsonObject
                manualLoad?.get("id")?.jsonPrimitive?.content?.let { loadId ->
                    if (manualLoad["occupied_volume_m3"]?.jsonPrimitive?.contentOrNull == null) api.calculateManualLoadVolume(loadId)
                    api.createInsuranceQuotationsFromManualLoad(loadId)
                }
            }
            // Reloads the list only after success; a failed reload leaves the current rows.
            if (response.isSuccess) api.listRequests().onSuccess { rowsState.value = it }
            // On success the editor closes and the inputs reset; on failure the inputs stay so
            // they can be corrected.
            response.fold({ editorState.value = false; descriptionState.value = ""; amountState.value = ""; pickupState.value = null; deliveryState.value = null; sizesState.value = emptyMap() }, { errorState.value = it })
            // Cleared only after all follow-up calls have finished.
            loadingState.value = false
        }
    }
}
