/*
 * Renders one row of a lazy list of rides as a clickable card. The item at the given index must be
 * a JsonObject that has request and quote objects. Clicking toggles the shared detail state for
 * that ride's id, and the row content gets the client and the shared refresh counter.
 */
package com.selbemex.backoffice

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.selbemex.mobile.network.SelbemexClient
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class PassengerDispatchRideItem(
    private val items: List<Any?>,
    private val detailState: MutableState<String?>,
    private val api: SelbemexClient,
    private val refreshState: MutableIntState
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // A non-object item fails the cast, and a missing "request" or "quote" key throws at !!.
        val ride = items[index] as JsonObject
        val request = ride["request"]!!.jsonObject
        val quote = ride["quote"]!!.jsonObject
        val rideId = ride.rideValue("id")
        // Keyed on rideId, the toggle survives recomposition and is rebuilt only when this slot
        // shows a different ride.
        val toggleDetail = remember(rideId) { PassengerDispatchDetailToggle(rideId, detailState) }
        Card(
            Modifier.fillMaxWidth().clickable(onClick = toggleDetail),
            content = { PassengerDispatchAdminCardContent(rideId, ride, request, quote, api, detailState, refreshState) }
        )
    }

}
