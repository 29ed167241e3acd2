/*
 * All rows share one detail state, so opening one row replaces any other open row, and a second
 * click clears the state to null.
 */
package com.selbemex.backoffice

import androidx.compose.runtime.MutableState

/** Opens the detail of the ride, or closes it when it is already open. */
internal class PassengerDispatchDetailToggle(
    private val id: String,
    private val detail: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        detail.value = if (detail.value == id) null else id
    }
}
