/*
 * Stand-in of the SELBEMEX API server: the zone administrator's zones and the bases in them. A new
 * base is created only when its site's point lies inside one of the administrator's zones.
 */
package com.selbemex.stub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

/** Whether the point (lng, lat) lies inside the ring, by ray casting. */
internal fun inside(lng: Double, lat: Double, ring: List<Pair<Double, Double>>): Boolean {
    var result = false
    var j = ring.size - 1
    for (i in ring.indices) {
        val (xi, yi) = ring[i]
        val (xj, yj) = ring[j]
        if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) result = !result
        j = i
    }
    return result
}

internal fun StubServer.zoneAdminRoutes() {
    val mine = stubZones.filter { it.id in listOf("cordoba-capital", "sierras-chicas") }
    fun site(label: String, lat: Double, lng: Double) = mapOf("name" to "Sede principal", "place" to mapOf("label" to label, "point" to mapOf("lat" to lat, "lng" to lng)))
    val bases = mutableListOf<Map<String, Any?>>(
        mapOf("id" to "zb-1", "name" to "Base Nueva Córdoba", "email" to "ana.perez0@example.com", "cuit" to "30711111118", "status" to "active", "zone_id" to "cordoba-capital", "site" to site("Ciudad Universitaria, Córdoba", -31.4380, -64.1915)),
        mapOf("id" to "zb-2", "name" to "Base Cerro", "email" to "bruno.perez1@example.com", "cuit" to "30722222228", "status" to "submitted", "zone_id" to "cordoba-capital", "site" to site("Av. Rafael Núñez 4500, Cerro de las Rosas, Córdoba", -31.3700, -64.2340)),
    )
    route("GET", "/v1/zone-admin/zones") {
        obj("items" to mine.map { mapOf("id" to it.id, "name" to it.name, "code" to it.code, "level" to it.level, "geometry" to ring(*it.polygon.toTypedArray())) })
    }
    route("GET", "/v1/zone-admin/bases") { obj("items" to bases) }
    route("POST", "/v1/zone-admin/bases") { call ->
        if (!call.text("email").contains('@') || call.text("name").trim().length < 2 || !Regex("\\d{11}").matches(call.text("cuit"))) fail(400, "invalid_base", "Revisá el email, el nombre y el CUIT.")
        val site = call.body["site"] as? JsonObject ?: fail(400, "invalid_site", "Falta la sede.")
        val point = site["place"]?.jsonObject?.get("point")?.jsonObject
        val lat = (point?.get("lat") as? JsonPrimitive)?.doubleOrNull
        val lng = (point?.get("lng") as? JsonPrimitive)?.doubleOrNull
        if (lat == null || lng == null) fail(400, "invalid_site", "La sede no tiene una ubicación.")
        val zone = mine.find { inside(lng, lat, it.polygon) } ?: fail(422, "base_outside_assigned_zones", "La dirección queda fuera de las zonas asignadas.")
        val base = mapOf("id" to "zb-${bases.size + 1}", "name" to call.text("name").trim(), "email" to call.text("email"), "cuit" to call.text("cuit"), "status" to "submitted", "zone_id" to zone.id, "site" to site)
        bases += base
        obj("id" to base["id"], "zone_id" to zone.id)
    }
}
