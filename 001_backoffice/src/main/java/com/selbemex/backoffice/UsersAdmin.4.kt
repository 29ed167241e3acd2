/*
 * Renders one ride row of the users admin screen: route, status with quoted total, departure and
 * driver, optional passenger contact, payment state and an archived note, then a toggle that opens
 * details. The details section lists ride ids and dates, the payment, the journey timestamps, the
 * admin actions, the status-change history and a read-only chat. Every value is read from the row
 * JSON through userText and shown through userStatus, userMoney and userDate, and onChanged is
 * only passed on to AdminRideActions.
 */
package com.selbemex.backoffice

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import com.selbemex.mobile.network.SelbemexClient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun UserRideActivity(api: SelbemexClient, row: JsonObject, onChanged: () -> Unit) {
    // The !! and jsonObject calls throw when ride, request or quote is missing or not an object,
    // so every row must carry all three.
    val ride = row["ride"]!!.jsonObject
    val request = ride["request"]!!.jsonObject
    val quote = ride["quote"]!!.jsonObject
    val id = row.userText("id")
    // Detail section collapses again whenever the row id changes.
    var expanded by remember(id) { mutableStateOf(false) }

    Text("${request.userText("origin_label")} → ${request.userText("destination_label")}", fontWeight = FontWeight.Bold)
    Text("${userStatus(ride.userText("status"))} · ${userMoney(quote.userText("total_minor"), quote.userText("currency"))}")
    Text("Salida: ${userDate(request.userText("departure_at"))} · Conductor: ${row.userText("driver_name").ifBlank { "Sin asignar" }}")
    // Shown only when the key exists; a present but blank name or phone falls back to the
    // placeholder text.
    if (row.containsKey("passenger_name")) {
        Text("Pasajero: ${row.userText("passenger_name").ifBlank { "Sin nombre cargado" }} · ${row.userText("passenger_phone").ifBlank { "Sin teléfono" }}")
    }
    Text(
        if (ride.userText("payment_status") == "paid") {
            // The source is checked only for paid rides; a missing payment object gives null and
            // takes the driver-declared label.
            when ((ride["payment"] as? JsonObject)?.let { it.userText("source") }) {
                "mutual_confirmation" -> "Pago confirmado por ambas partes"
                else -> "Pago declarado por el conductor"
            }
        } else "Pago sin confirmar",
    )
    // A missing, non-boolean or false archived value hides the note.
    if (row["archived"]?.jsonPrimitive?.booleanOrNull == true) {
        Text("Archivado por el pasajero", style = MaterialTheme.typography.bodySmall)
    }

    TextButton({ expanded = !expanded }) { Text(if (expanded) "Ocultar detalle" else "Ver detalle") }

    if (expanded) {
        Text("Solicitud ${ride.userText("id")} · Creada ${userDate(ride.userText("created_at"))}")
        // Any payment_method other than "cash", blank included, reads as transfer, and any timing
        // other than "now" reads as scheduled.
        Text("Medio: ${if (request.userText("payment_method") == "cash") "Efectivo" else "Transferencia"} · ${if (request.userText("timing") == "now") "Ahora" else "Programado"}")
        (ride["payment"] as? JsonObject)?.let { payment ->
            Text("Cobro: ${userMoney(payment.userText("amount_minor"), payment.userText("currency"))} · ${userDate(payment.userText("confirmed_at"))}")
        }
        (ride["journey"] as? JsonObject)?.let { journey ->
            listOf(
                "origin_arrived_at" to "Llegada al origen",
                "started_at" to "Inicio validado con PIN",
                "destination_arrived_at" to "Llegada al destino",
                "driver_confirmed_at" to "Cobro confirmado por conductor",
                "passenger_confirmed_at" to "Pago confirmado por pasajero",
                "completed_at" to "Finalizado",
            ).forEach { (field, label) ->
                if (journey.userText(field).isNotBlank()) {
                    // Reached only for nonblank fields, so a journey with just started_at set
                    // shows one line; lines follow the list order, not time order.
                    Text("$label: ${userDate(journey.userText(field))}")
                }
            }
        }
        // Receives the ride object, not the whole row.
        AdminRideActions(api, ride, onChanged)
        (row["admin_events"] as? JsonArray)?.forEach { item ->
            val event = item.jsonObject
            // A missing admin_events array shows no history lines.
            Text("${userDate(event.userText("at"))} · ${userStatus(event.userText("from"))} → ${userStatus(event.userText("to"))}: ${event.userText("reason")}")
        }
        Text("Chat del viaje (solo lectura)", style = MaterialTheme.typography.titleSmall)
        ((row["messages"] as? JsonArray)?.takeIf(JsonArray::isNotEmpty))?.forEach { item ->
            val message = item.jsonObject
            // If messages is missing, not an array or empty, takeIf yields null and the elvis
            // branch shows the placeholder instead.
            Text("${message.userText("sender_role")} · ${userDate(message.userText("created_at"))}: ${message.userText("text")}")
        } ?: Text("Sin mensajes registrados.")
    }
}
