/*
 * When invoked, writes its fixed row into the shared selection state, marking that row selected.
 */
package com.selbemex.backoffice

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal class SelectRowAction(
    private val row: JsonObject,
    private val selectedState: MutableState<JsonObject?>,
) : () -> Unit {
    override fun invoke() {
        selectedState.value = row
    }
}
