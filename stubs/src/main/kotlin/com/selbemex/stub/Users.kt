/*
 * Stand-in of the SELBEMEX API server: user accounts, their activity (rides, quotes, notifications,
 * places, recipients), the administrator's ride actions and the support chat. Seeded at start.
 */
package com.selbemex.stub

import java.time.Instant
import java.time.temporal.ChronoUnit

internal class StubRide(
    val id: String,
    val user: StubUser,
    val from: String,
    val to: String,
    var status: String,
    val departureAt: Instant,
    val totalMinor: Long,
    val driverName: String,
    val cash: Boolean,
) {
    val events = mutableListOf<Map<String, Any?>>()
    val messages = mutableListOf<Map<String, Any?>>()
}

internal class StubUser(val id: String, val name: String, val email: String, val phone: String, val apps: List<String>, val push: Boolean, val createdAt: Instant) {
    val rides = mutableListOf<StubRide>()
    val support = mutableListOf<Map<String, Any?>>()
    val supportKeys = mutableSetOf<String>()
}

private val firstNames = listOf("Ana", "Bruno", "Carla", "Diego", "Elena", "Facundo", "Gabriela", "Hernán", "Inés", "Joaquín", "Lucía", "Martín", "Natalia", "Pablo", "Romina", "Tomás")
private val lastNames = listOf("Pérez", "Gómez", "Fernández", "Romero")
internal val stubPlaces = listOf("Terminal de Ómnibus Córdoba", "Aeropuerto Córdoba", "Nueva Córdoba", "Villa Carlos Paz", "Alta Gracia", "Río Cuarto", "Jesús María", "Villa María")
private val appNames = mapOf("viajes" to "Selbemex Viajes", "drive" to "Selbemex Drive")
private val rideStatuses = listOf("pending_assignment", "accepted", "completed", "expired", "cancelled")

/** Text without accents, case or outer spaces, for matching and for seeded emails. */
internal fun plain(text: String) = java.text.Normalizer.normalize(text.trim(), java.text.Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

internal fun seedUsers(start: Instant): List<StubUser> = (0 until 64).map { i ->
    val name = "${firstNames[i % 16]} ${lastNames[i / 16]}"
    val apps = when (i % 4) { 0 -> emptyList(); 1 -> listOf("viajes"); 2 -> listOf("drive"); else -> listOf("viajes", "drive") }
    val phone = if (i % 7 == 6) "" else "+54 9 351 555-%04d".format(1000 + i)
    StubUser("usr-%03d".format(i + 1), name, "${plain(name).replace(' ', '.')}$i@example.com", phone, apps, i % 3 != 0, start.minus((200 - i).toLong(), ChronoUnit.DAYS)).also { user ->
        if (i % 5 != 4) repeat(1 + i % 3) { r ->
            val n = i * 3 + r
            user.rides += StubRide("ride-%04d".format(n + 1), user, stubPlaces[n % 8], stubPlaces[(n + 3) % 8], rideStatuses[n % 5],
                start.plus((n % 9 - 4).toLong(), ChronoUnit.DAYS), 850_000L + n * 12_500L, if (n % 5 == 0) "" else "Conductor ${firstNames[(n + 5) % 16]}", n % 2 == 0).also { ride ->
                if (ride.status != "pending_assignment") ride.messages += mapOf("sender_role" to "Conductor", "created_at" to ride.departureAt.minus(2, ChronoUnit.HOURS).toString(), "text" to "Estoy en camino.")
            }
        }
    }
}

private fun StubUser.row(): Map<String, Any?> = mapOf(
    "id" to id, "name" to name, "email" to email, "phone" to phone, "created_at" to createdAt.toString(),
    "rides" to rides.size, "last_ride" to (rides.maxOfOrNull { it.departureAt }?.toString() ?: ""),
    "apps" to apps.map { mapOf("name" to appNames[it]) },
)

private fun StubRide.row(): Map<String, Any?> = mapOf(
    "id" to id,
    "ride" to mapOf(
        "id" to id, "status" to status, "created_at" to departureAt.minus(3, ChronoUnit.DAYS).toString(),
        "payment_status" to if (status == "completed") "paid" else "pending",
        "request" to mapOf("origin_label" to from, "destination_label" to to, "departure_at" to departureAt.toString(), "payment_method" to if (cash) "cash" else "transfer", "timing" to if (cash) "now" else "scheduled"),
        "quote" to mapOf("total_minor" to totalMinor, "currency" to "ARS"),
        "payment" to if (status == "completed") mapOf("source" to "mutual_confirmation", "amount_minor" to totalMinor, "currency" to "ARS", "confirmed_at" to departureAt.plus(2, ChronoUnit.HOURS).toString()) else null,
        "journey" to if (status == "completed") mapOf("started_at" to departureAt.toString(), "completed_at" to departureAt.plus(2, ChronoUnit.HOURS).toString()) else null,
    ),
    "driver_name" to driverName, "passenger_name" to user.name, "passenger_phone" to user.phone, "archived" to false,
    "admin_events" to events, "messages" to messages,
)

/** The items of one page of 50 from offset, with the total. */
internal fun page(rows: List<Any?>, offset: Int, size: Int = 50) = obj("items" to rows.drop(offset.coerceAtLeast(0)).take(size), "total" to rows.size)

internal fun StubServer.userRoutes(users: List<StubUser>) {
    fun user(id: String) = users.find { it.id == id } ?: fail(404, "user_not_found", "No existe esa cuenta.")
    route("GET", "/v1/admin/users") { call ->
        if (call.query.containsKey("email")) {
            val wanted = call.query("email").trim().lowercase()
            val found = users.filter { wanted.isNotEmpty() && it.email.contains(wanted) }.take(call.query("limit").toIntOrNull() ?: 5)
            return@route obj("users" to found.map { it.row() })
        }
        val search = call.query("search").trim().lowercase()
        val rows = users.filter { u ->
            (search.isEmpty() || listOf(u.name, u.email, u.phone).any { it.lowercase().contains(search) }) &&
                when (call.query("app")) { "" -> true; "unknown" -> u.apps.isEmpty(); else -> call.query("app") in u.apps } &&
                when (call.query("activity")) {
                    "with_rides" -> u.rides.isNotEmpty()
                    "without_rides" -> u.rides.isEmpty()
                    "active" -> u.rides.any { it.status == "pending_assignment" || it.status == "accepted" }
                    "completed" -> u.rides.any { it.status == "completed" }
                    else -> true
                }
        }
        page(rows.map { it.row() }, call.query("offset").toIntOrNull() ?: 0)
    }
    route("GET", "/v1/admin/users/{}/activity") { call ->
        val u = user(call.params[0])
        val n = u.id.takeLast(3).toInt()
        val rows: List<Map<String, Any?>> = when (call.query("section")) {
            "rides", "driver_rides" -> u.rides.map { it.row() }
            "quotes" -> (0 until n % 4).map { mapOf("id" to "quote-${u.id}-$it", "origin_label" to stubPlaces[it], "destination_label" to stubPlaces[it + 2], "total_minor" to 640_000 + it * 10_000, "created_at" to u.createdAt.plus(it.toLong(), ChronoUnit.DAYS).toString()) }
            "notifications" -> (0 until 2 + n % 3).map { mapOf("id" to "ntf-${u.id}-$it", "title" to "Tu viaje", "body" to "Aviso número ${it + 1}", "created_at" to u.createdAt.plus(it.toLong(), ChronoUnit.DAYS).toString(), "read" to (it % 2 == 0)) }
            "places" -> listOf(mapOf("id" to "place-${u.id}", "label" to stubPlaces[n % 8], "kind" to "home"))
            "recipients" -> if (n % 2 == 0) listOf(mapOf("id" to "rcp-${u.id}", "name" to "Familiar de ${u.name}", "phone" to "+54 9 351 444-0000")) else emptyList()
            else -> fail(400, "invalid_section", "Sección desconocida.")
        }
        page(rows, call.query("offset").toIntOrNull() ?: 0)
    }
    route("POST", "/v1/admin/rides/{}/actions") { call ->
        val ride = users.flatMap { it.rides }.find { it.id == call.params[0] } ?: fail(404, "ride_not_found", "No existe ese viaje.")
        val action = call.text("action")
        val reason = call.text("reason").trim()
        if (reason.length < 5) fail(400, "reason_required", "Escribí un motivo de al menos 5 caracteres.")
        if (ride.status != call.text("expected_status")) fail(409, "ride_status_changed", "El viaje cambió de estado.")
        val allowed = when (action) { "cancelled" -> listOf("pending_assignment", "accepted", "expired"); "completed" -> listOf("accepted"); else -> emptyList() }
        if (ride.status !in allowed) fail(409, "action_not_allowed", "La acción no corresponde al estado del viaje.")
        ride.events += mapOf("at" to now().toString(), "from" to ride.status, "to" to action, "reason" to reason)
        ride.status = action
        obj("id" to ride.id, "status" to ride.status)
    }
    route("GET", "/v1/admin/support/{}/messages") { call -> obj("messages" to user(call.params[0]).support) }
    route("POST", "/v1/admin/support/{}/messages") { call ->
        val u = user(call.params[0])
        val key = call.text("idempotency_key")
        if (call.text("body").isBlank() || key.isBlank()) fail(400, "invalid_message", "Falta el mensaje o su clave.")
        if (u.supportKeys.add(key)) u.support += mapOf("id" to "msg-${u.id}-${u.support.size + 1}", "body" to call.text("body"), "from_support" to true, "created_at" to now().toString())
        obj("delivery_status" to if (u.push) "push_delivered" else "stored")
    }
    // What the user's app sends to the SELBEMEX team.
    route("POST", "/v1/users/{}/support/messages") { call ->
        val u = user(call.params[0])
        u.support += mapOf("id" to "msg-${u.id}-${u.support.size + 1}", "body" to call.text("body"), "from_support" to false, "created_at" to now().toString())
        obj("stored" to true)
    }
}
