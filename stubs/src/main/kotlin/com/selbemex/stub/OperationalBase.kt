/*
 * Stand-in of the SELBEMEX API server: the operational base's freight requests, the volume and
 * insurance quotations of a manual load (computed from its sizes), and the base's freighters with
 * their invitations.
 */
package com.selbemex.stub

import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

internal fun StubServer.operationalBaseRoutes() {
    val requests = mutableListOf<MutableMap<String, Any?>>()
    val loads = mutableMapOf<String, MutableMap<String, Any?>>()
    val freighters = mutableListOf<Map<String, Any?>>(
        mapOf("id" to "obf-1", "email" to "hernan.perez7@example.com", "label" to "Camioneta grande", "status" to "active"),
    )
    fun number(call: Call, name: String) = (call.body[name] as? JsonPrimitive)?.doubleOrNull
    route("GET", "/v1/operational-base/requests") { obj("items" to requests.reversed()) }
    route("POST", "/v1/operational-base/requests") { call ->
        if (call.body["pickup"] !is JsonObject || call.body["delivery"] !is JsonObject) fail(400, "address_required", "Validá origen y destino.")
        if (call.text("description").isBlank()) fail(400, "description_required", "Describí la carga.")
        val amount = number(call, "amount")?.takeIf { it > 0 } ?: fail(400, "invalid_amount", "Ingresá un importe válido.")
        val method = call.text("load_method").takeIf { it == "unit" || it == "manual" } ?: fail(400, "invalid_load_method", "Elegí cómo se mide la carga.")
        val request = mutableMapOf<String, Any?>("id" to "req-${requests.size + 1}", "description" to call.text("description"), "pickup" to call.body["pickup"], "delivery" to call.body["delivery"],
            "amount_minor" to (amount * 100).toLong(), "load_method" to method, "load_fraction" to number(call, "load_fraction"), "audience" to call.text("audience"), "status" to "published")
        if (method == "manual") {
            val sizes = listOf("length_cm", "width_cm", "height_cm").map { number(call, it)?.takeIf { v -> v > 0 } ?: fail(400, "invalid_sizes", "Medidas inválidas.") }
            val units = (call.body["units"] as? JsonPrimitive)?.longOrNull?.takeIf { it > 0 } ?: fail(400, "invalid_sizes", "Medidas inválidas.")
            val load = mutableMapOf<String, Any?>("id" to "load-${loads.size + 1}", "length_cm" to sizes[0], "width_cm" to sizes[1], "height_cm" to sizes[2], "units" to units, "occupied_volume_m3" to null, "quotations" to emptyList<Any>())
            loads[load["id"].toString()] = load
            request["manual_load"] = load
        }
        requests += request
        json(request) as JsonObject
    }
    fun load(id: String) = loads[id] ?: fail(404, "load_not_found", "No existe esa carga.")
    route("POST", "/v1/operational-base/manual-loads/{}/volume") { call ->
        val load = load(call.params[0])
        val volume = BigDecimal.valueOf(load["length_cm"] as Double * (load["width_cm"] as Double) * (load["height_cm"] as Double) / 1_000_000.0 * (load["units"] as Long))
            .setScale(3, RoundingMode.HALF_UP)
        if (volume > BigDecimal("42.000")) fail(400, "volume_exceeded", "El volumen total supera 42 m³.")
        load["occupied_volume_m3"] = volume.toPlainString()
        obj("occupied_volume_m3" to load["occupied_volume_m3"])
    }
    route("POST", "/v1/operational-base/manual-loads/{}/insurance-quotations") { call ->
        val load = load(call.params[0])
        val volume = load["occupied_volume_m3"]?.toString()?.toDouble() ?: fail(409, "volume_required", "Primero hay que calcular el volumen.")
        // A base premium plus a rate per cubic metre, in cents.
        load["quotations"] = listOf(Triple("Aseguradora del Centro", 150_000L, 250_000L), Triple("Seguros Mediterráneo", 120_000L, 310_000L)).map { (insurer, base, perCubicMetre) ->
            mapOf("insurer" to insurer, "premium_minor" to base + (perCubicMetre * volume).toLong())
        }
        obj("quotations" to load["quotations"])
    }
    route("GET", "/v1/operational-base/freighters") { obj("items" to freighters) }
    route("POST", "/v1/operational-base/freighters/invitations") { call ->
        val email = call.text("email").trim().lowercase()
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) fail(400, "invalid_email", "Ingresá un email válido.")
        if (freighters.any { it["email"] == email }) fail(409, "already_invited", "Ese fletero ya forma parte de la base.")
        val invitation = mapOf("id" to "obf-${freighters.size + 1}", "email" to email, "label" to call.text("label").trim(), "status" to "invited")
        freighters += invitation
        json(invitation) as JsonObject
    }
}
