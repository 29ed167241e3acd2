/*
 * Each call raises the shared counter by one, so readers of that state see a new value.
 */
package com.selbemex.backoffice

import androidx.compose.runtime.MutableIntState

internal class PassengerDispatchRefreshAction(private val refresh: MutableIntState) : () -> Unit {
    override fun invoke() {
        refresh.intValue++
    }
}
