/*
 * Works like SelectRowAction but is file-private: invoking it sets the shared selection to its
 * row.
 */
package com.selbemex.backoffice

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

private class SelectRowActionAlt(
    private val row: JsonObject,
    private val selectedState: MutableState<JsonObject?>,
) : () -> Unit {
    override fun invoke() {
        selectedState.value = row
    }
}
