/*
 * Stand-in of the SELBEMEX API server: the administrator's work areas, kept when the revision
 * matches and the polygon and cities are valid, and the places search, matched without regard to
 * case or accents against the stand-in's own list of places.
 */
package com.selbemex.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

internal val stubPlacesWithPoints = listOf(
    Triple("Plaza San Martín, Córdoba", -31.4167, -64.1836),
    Triple("Terminal de Ómnibus, Bv. Perón 380, Córdoba", -31.4226, -64.1766),
    Triple("Av. Colón 1000, Córdoba", -31.4106, -64.1976),
    Triple("Ciudad Universitaria, Córdoba", -31.4380, -64.1915),
    Triple("Av. Rafael Núñez 4500, Cerro de las Rosas, Córdoba", -31.3700, -64.2340),
    Triple("Aeropuerto Internacional Ingeniero Ambrosio Taravella, Córdoba", -31.3236, -64.2080),
    Triple("Av. San Martín 500, Villa Carlos Paz", -31.4241, -64.4978),
    Triple("Av. Belgrano 100, Alta Gracia", -31.6589, -64.4297),
    Triple("Calle Tucumán 200, Jesús María", -30.9813, -64.0955),
    Triple("San Martín 300, Unquillo", -31.2310, -64.3164),
    Triple("Plaza Roca, Río Cuarto", -33.1232, -64.3499),
    Triple("Bv. España 100, Villa María", -32.4103, -63.2400),
    Triple("Monumento a la Bandera, Rosario", -32.9477, -60.6393),
    Triple("Obelisco, Ciudad Autónoma de Buenos Aires", -34.6037, -58.3816),
)

/** A GeoJSON Polygon of [lng, lat] points, closed by repeating the first. */
internal fun ring(vararg points: Pair<Double, Double>) = mapOf("type" to "Polygon", "coordinates" to listOf((points.toList() + points.first()).map { listOf(it.first, it.second) }))

private fun cross(o: Pair<Double, Double>, a: Pair<Double, Double>, b: Pair<Double, Double>) = (a.first - o.first) * (b.second - o.second) - (a.second - o.second) * (b.first - o.first)

private fun onSegment(p: Pair<Double, Double>, a: Pair<Double, Double>, b: Pair<Double, Double>) =
    p.first in minOf(a.first, b.first)..maxOf(a.first, b.first) && p.second in minOf(a.second, b.second)..maxOf(a.second, b.second)

/** Whether segments ab and cd touch or cross. */
internal fun segmentsMeet(a: Pair<Double, Double>, b: Pair<Double, Double>, c: Pair<Double, Double>, d: Pair<Double, Double>): Boolean {
    val d1 = cross(c, d, a); val d2 = cross(c, d, b); val d3 = cross(a, b, c); val d4 = cross(a, b, d)
    if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) return true
    return (d1 == 0.0 && onSegment(a, c, d)) || (d2 == 0.0 && onSegment(b, c, d)) || (d3 == 0.0 && onSegment(c, a, b)) || (d4 == 0.0 && onSegment(d, a, b))
}

/** The ring of a GeoJSON Polygon without its closing point, or null when it is not a closed ring. */
internal fun polygonRing(geometry: JsonObject?): List<Pair<Double, Double>>? {
    if ((geometry?.get("type") as? JsonPrimitive)?.contentOrNull != "Polygon") return null
    val ring = ((geometry["coordinates"] as? JsonArray)?.firstOrNull() as? JsonArray)?.map { point ->
        val pair = point as? JsonArray ?: return null
        ((pair.getOrNull(0) as? JsonPrimitive)?.doubleOrNull ?: return null) to ((pair.getOrNull(1) as? JsonPrimitive)?.doubleOrNull ?: return null)
    } ?: return null
    if (ring.size < 4 || ring.first() != ring.last()) return null
    return ring.dropLast(1)
}

internal fun StubServer.workAreaRoutes() {
    val areas = listOf(
        mutableMapOf<String, Any?>("id" to "wa-1", "revision" to 1, "country" to "Argentina", "province" to "Córdoba", "name" to "Córdoba Centro", "description" to "Centro y Nueva Córdoba",
            "status" to "active", "cities" to listOf("Córdoba"), "geometry" to ring(-64.200 to -31.405, -64.170 to -31.405, -64.170 to -31.430, -64.200 to -31.430)),
        mutableMapOf<String, Any?>("id" to "wa-2", "revision" to 1, "country" to "Argentina", "province" to "Córdoba", "name" to "Sierras Chicas Sur", "description" to "Unquillo y Mendiolaza",
            "status" to "active", "cities" to listOf("Unquillo", "Mendiolaza"), "geometry" to ring(-64.330 to -31.200, -64.250 to -31.200, -64.250 to -31.250, -64.330 to -31.250)),
        mutableMapOf<String, Any?>("id" to "wa-3", "revision" to 1, "country" to "Argentina", "province" to "Córdoba", "name" to "Carlos Paz", "description" to "Costa del lago San Roque",
            "status" to "paused", "cities" to listOf("Villa Carlos Paz"), "geometry" to ring(-64.520 to -31.400, -64.470 to -31.400, -64.470 to -31.440, -64.520 to -31.440)),
    )
    route("GET", "/v1/admin/work-areas") { obj("items" to areas) }
    route("PUT", "/v1/admin/work-areas/{}") { call ->
        val area = areas.find { it["id"] == call.params[0] } ?: fail(404, "work_area_not_found", "No existe esa zona.")
        if (call.text("revision") != area["revision"].toString()) fail(409, "work_area_changed", "Otro administrador cambió esta zona.")
        val ring = polygonRing(call.body["geometry"] as? JsonObject)
        if (ring == null || ring.distinct().size < 3) fail(400, "invalid_area_polygon", "El polígono no es un anillo cerrado de al menos 3 puntos.")
        val edges = ring.indices.map { ring[it] to ring[(it + 1) % ring.size] }
        for (i in edges.indices) for (j in i + 2 until edges.size) {
            if (i == 0 && j == edges.size - 1) continue
            if (segmentsMeet(edges[i].first, edges[i].second, edges[j].first, edges[j].second)) fail(400, "polygon_self_intersection", "Dos lados del polígono se cruzan.")
        }
        val cities = (call.body["cities"] as? JsonArray)?.map { (it as? JsonPrimitive)?.contentOrNull.orEmpty().trim() }.orEmpty()
        if (cities.any { it.length !in 2..120 } || cities.map(::plain).toSet().size != cities.size) fail(400, "invalid_area_cities", "Localidades inválidas.")
        if (call.text("status") !in listOf("active", "paused")) fail(400, "invalid_status", "Estado desconocido.")
        listOf("country", "province", "name", "description", "status").forEach { area[it] = call.text(it) }
        area["cities"] = cities
        area["geometry"] = call.body["geometry"]
        area["revision"] = (area["revision"] as Int) + 1
        json(area) as JsonObject
    }
    route("GET", "/v1/places/search") { call ->
        val wanted = plain(call.query("q"))
        obj("places" to stubPlacesWithPoints.filter { wanted.isNotEmpty() && plain(it.first).contains(wanted) }
            .map { (label, lat, lng) -> mapOf("label" to label, "point" to mapOf("lat" to lat, "lng" to lng)) })
    }
}
