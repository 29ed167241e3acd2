/*
 * Renders one ride request as an admin card inside a column: a summary row with the route,
 * passenger, time, fare, status and driver, then a detail block below it. Every value is read from
 * the ride, request and quote JSON objects through rideValue. The detail block shows only while
 * detailState holds this card's id. Its action buttons receive a callback that increments
 * refreshState, so anything that reads that counter recomposes after an action.
 */
package com.selbemex.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selbemex.mobile.network.SelbemexClient
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Extension on ColumnScope, so it can only be called from inside a Column's content.
 */
@Composable
internal fun ColumnScope.PassengerDispatchAdminCardContent(
    id: String,
    ride: JsonObject,
    request: JsonObject,
    quote: JsonObject,
    api: SelbemexClient,
    detailState: MutableState<String?>,
    refreshState: MutableIntState,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives this column whatever width is left after the fixed 130, 100 and 160
            // dp columns and the 12 dp gaps.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "${request.rideValue("origin_label")} → ${request.rideValue("destination_label")}",
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank passenger name falls back to a fixed label, so the line is never empty.
                Text(ride.rideValue("passenger_name").ifBlank { "Pasajero sin nombre" }, style = MaterialTheme.typography.bodySmall)
            }
            Column(Modifier.width(130.dp)) {
                Text(adminRideTime(request))
                Text(
                    if (request.rideValue("timing") == "now") "Ahora" else "Programado",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(adminMoney(quote.rideValue("total_minor")), modifier = Modifier.width(100.dp), fontWeight = FontWeight.Bold)
            Column(Modifier.width(160.dp)) {
                val status = ride.rideValue("status")
                // rideStates pairs map raw status codes to display labels, and a status missing
                // from the list is shown as the raw code.
                Text(rideStates.firstOrNull { it.first == status }?.second ?: status)
                val driverId = ride.rideValue("driver_id")
                Text(
                    ride.rideValue("driver_name").ifBlank {
                        // Only the first 8 characters of the driver id are shown, so
                        // "a1b2c3d4-9f…" becomes "Conductor a1b2c3d4", and a shorter id is shown
                        // whole.
                        if (driverId.isBlank()) "Sin conductor" else "Conductor ${driverId.take(8)}"
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // Expanded details for the selected request
        if (detailState.value == id) {
            AdminRideActions(api, ride) { refreshState.intValue++ }
            HorizontalDivider()
            Text("Solicitud: $id", style = MaterialTheme.typography.bodySmall)
            Text("Origen: ${request.rideValue("origin_label")}")
            Text("Destino: ${request.rideValue("destination_label")}")
            Text("Vehículo: ${ride.rideValue("vehicle_id").ifBlank { "Sin asignar" }}")
            // Any payment_status other than "paid" reads as pending, and any payment_method other
            // than "cash" reads as transfer.
            Text(
                "${if (ride.rideValue("payment_status") == "paid") "Pagado · confirmado por conductor" else "Pago pendiente"} · ${
                    if (request.rideValue("payment_method") == "cash") "Efectivo" else "Transferencia"
                }",
            )
            // The safe cast turns a missing or non-object tolls value into null, which shows "por
            // confirmar".
            val toll = quote["tolls"] as? JsonObject
            Text(
                "Peajes: ${
                    if (toll?.get("amount_minor") != null) {
                        adminMoney(toll.rideValue("amount_minor")) + " estimados"
                    } else {
                        "por confirmar"
                    }
                }",
            )
            request["recurrence"]?.jsonObject?.let { recurrence ->
                val days = listOf("Lun", "Mar", "Mié", "Jue", "Vie", "Sáb", "Dom")
                // Weekday numbers run 1 to 7 with 1 as Monday, so [1, 5] renders "Lun, Vie".
                Text(
                    "Habitual: ${recurrence["weekdays"]!!.jsonArray.joinToString { days[it.jsonPrimitive.int - 1] }} · hasta ${recurrence.rideValue("until")}",
                )
            }
        }
    }
}
