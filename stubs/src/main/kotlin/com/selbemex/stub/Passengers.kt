/*
 * Stand-in of the SELBEMEX API server: passenger ride requests for dispatch, seeded at start, with
 * their filters, pages of 25 and the administrator's cancellation.
 */
package com.selbemex.stub

import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

private val dispatchStatuses = listOf("pending_assignment", "accepted", "payment_pending", "completed", "expired", "pending_assignment", "cancelled", "accepted")
private val passengerNames = listOf("Valeria Sosa", "Matías Luna", "Florencia Ríos", "Julián Acosta", "Camila Herrera", "Nicolás Molina", "Sofía Castro", "Agustín Medina")
private val driverNames = listOf("Ramiro Vega", "Paula Ibarra", "Germán Ortiz")
private val expiryReasons = listOf("no_driver_available", "payment_not_confirmed", "departure_passed")

internal fun seedPassengerRides(start: Instant): List<MutableMap<String, Any?>> = (0 until 60).map { i ->
    val status = dispatchStatuses[i % 8]
    val driver = if (status in listOf("accepted", "completed") || (i % 5 == 0 && status in listOf("expired", "cancelled"))) driverNames[i % 3] else ""
    val departure = start.plus((i % 12 - 4).toLong() * 6, ChronoUnit.HOURS)
    mutableMapOf(
        "id" to "pr-%04d".format(i + 1), "from_label" to stubPlaces[i % 8], "to_label" to stubPlaces[(i + 2) % 8],
        "passenger_name" to passengerNames[i % 8], "passenger_phone" to "+54 9 351 600-%04d".format(i),
        "departure_at" to departure.toString(), "timezone" to "America/Argentina/Cordoba", "fare_minor" to 1_250_000L + i * 7_500L,
        "status" to status, "driver_user_id" to if (driver.isEmpty()) "" else "drv-${i % 3 + 1}", "driver_name" to driver,
        "zone_slug" to listOf("cba-centro", "sierras", "sur")[i % 3], "seat" to 1 + i % 4, "distance_km" to 12.5 + i * 3.17,
        "wait_minutes" to 5 + i % 20, "journey_kind" to if (i % 4 == 0) "inter_zone" else "",
        "created_at_local" to departure.minus(2, ChronoUnit.DAYS).atZone(ZoneId.of("America/Argentina/Cordoba")).toLocalDateTime().truncatedTo(ChronoUnit.MINUTES).toString(),
        "error_message" to if (status == "expired") expiryReasons[i % 3] else "", "cancellation_reason" to "",
    )
}

internal fun StubServer.passengerRoutes(rides: List<MutableMap<String, Any?>>) {
    route("GET", "/v1/admin/passenger-rides") { call ->
        val search = call.query("search").trim().lowercase()
        val found = rides.filter { ride ->
            (call.query("status").isEmpty() || ride["status"] == call.query("status")) &&
                when (call.query("driver")) { "none" -> ride["driver_user_id"] == ""; "assigned" -> ride["driver_user_id"] != ""; else -> true } &&
                (search.isEmpty() || listOf("passenger_name", "driver_name", "from_label", "to_label").any { ride[it].toString().lowercase().contains(search) })
        }
        val offset = call.query("offset").toIntOrNull() ?: 0
        obj("rides" to found.drop(offset).take(25), "total" to found.size)
    }
    route("POST", "/v1/admin/passenger-rides/{}/cancel") { call ->
        val ride = rides.find { it["id"] == call.params[0] } ?: fail(404, "ride_not_found", "No existe esa solicitud.")
        if (ride["status"] !in listOf("payment_pending", "pending_assignment", "accepted")) fail(409, "ride_not_cancellable", "La solicitud ya no se puede cancelar.")
        ride["status"] = "cancelled"
        ride["cancellation_reason"] = call.text("reason")
        obj("id" to ride["id"], "status" to "cancelled")
    }
}
