/*
 * Stand-in of the SELBEMEX API server: the administration dashboard's resources (profile requests,
 * bases, freighters, demands, journeys, links, zones) paged by cursor, new and edited bases, their
 * owners' password resets, approved or denied links, freighter availability and zones, freighter
 * dossiers with their documents and files, and the review of base workspaces. Seeded at start.
 */
package com.selbemex.stub

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

private const val CURSOR_PAGE = 4

internal class StubZone(val id: String, val name: String, val code: String, val level: String, val polygon: List<Pair<Double, Double>>)

// Zones as [lng, lat] rings around real places of Córdoba.
internal val stubZones = listOf(
    StubZone("cordoba-capital", "Córdoba Capital", "CBA", "city", listOf(-64.30 to -31.33, -64.08 to -31.33, -64.08 to -31.48, -64.30 to -31.48)),
    StubZone("sierras-chicas", "Sierras Chicas", "SCH", "region", listOf(-64.40 to -31.05, -64.20 to -31.05, -64.20 to -31.30, -64.40 to -31.30)),
    StubZone("punilla", "Punilla", "PUN", "region", listOf(-64.60 to -31.30, -64.40 to -31.30, -64.40 to -31.50, -64.60 to -31.50)),
    StubZone("rio-cuarto", "Río Cuarto", "RCU", "city", listOf(-64.42 to -33.08, -64.28 to -33.08, -64.28 to -33.18, -64.42 to -33.18)),
    StubZone("villa-maria", "Villa María", "VMA", "city", listOf(-63.30 to -32.38, -63.18 to -32.38, -63.18 to -32.45, -63.30 to -32.45)),
)

private class Document(val id: String, val owner: String, val vehicle: String?, val kind: String, var status: String, val number: String, val expiresAt: String?, var reason: String = "")

private fun samplePng(): ByteArray {
    val image = BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { color = java.awt.Color(0x12, 0x6B, 0x59); fillRect(0, 0, 96, 64); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

private fun samplePdf(): ByteArray {
    val text = "BT /F1 14 Tf 24 70 Td (Documento presentado) Tj ET"
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 144] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
        "<< /Length ${text.length} >>\nstream\n$text\nendstream",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
    )
    val out = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, body -> out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") } }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.ISO_8859_1)
}

internal fun StubServer.adminRoutes(users: List<StubUser>) {
    val today = LocalDate.now()
    val bases = (1..6).map { i -> mutableMapOf<String, Any?>("id" to "base-$i", "name" to "Base ${stubPlaces[i]}", "email" to users[i].email, "cuit" to "3071234%04d".format(i), "status" to "active", "owner_id" to users[i].id) }.toMutableList()
    val freighters = (1..6).map { i ->
        val user = users[10 + i]
        mutableMapOf<String, Any?>("id" to "frt-$i", "owner" to user.id, "email" to user.email, "name" to user.name, "status" to if (i % 3 == 0) "paused" else "active",
            "zone_ids" to listOf(stubZones[i % 5].id))
    }
    val links = (1..6).map { i -> mutableMapOf<String, Any?>("id" to "lnk-$i", "base_name" to bases[i % 6]["name"], "operator_email" to freighters[(i + 1) % 6]["email"], "status" to if (i % 2 == 0) "active" else "pending") }
    val rows = mapOf(
        "requests" to (1..5).map { i -> mapOf("id" to "req-$i", "name" to "Fletes ${firstWords[i]}", "email" to users[20 + i].email, "cuit" to "2030%07d".format(i * 7919), "status" to if (i == 1) "approved" else "submitted", "requester_id" to users[20 + i].id) },
        "demands" to (1..9).map { i -> mapOf("id" to "dem-$i", "customer_name" to "Cliente ${firstWords[i % 6]}", "service_date" to today.plusDays(i.toLong()).toString(), "status" to if (i % 3 == 0) "assigned" else "open", "offered_amount_minor" to 4_500_000 + i * 250_000, "base_name" to bases[i % 6]["name"]) },
        "journeys" to (1..7).map { i -> mapOf("id" to "jrn-$i", "operator_email" to freighters[i % 6]["email"], "customer_name" to "Cliente ${firstWords[i % 6]}", "service_date" to today.minusDays(i.toLong()).toString(), "commitment_count" to 1 + i % 4, "receivable_minor" to 1_200_000 * i, "collected_minor" to if (i % 2 == 0) 1_200_000 * i else 0, "status" to if (i % 2 == 0) "closed" else "open") },
        "links" to links,
    )
    fun zoneRow(zone: StubZone): Map<String, Any?> {
        val freighter = freighters.firstOrNull { zone.id in (it["zone_ids"] as List<*>) }
        return mapOf("id" to zone.id, "name" to zone.name, "code" to zone.code, "level" to zone.level, "email" to (freighter?.get("email") ?: ""),
            "assigned_zones" to (freighter?.get("zone_ids") as? List<*>)?.mapNotNull { id -> stubZones.find { it.id == id }?.name }.orEmpty())
    }
    fun resource(name: String): List<Map<String, Any?>> = when (name) {
        "bases" -> bases.reversed()
        "freighters" -> freighters
        "zones" -> stubZones.map(::zoneRow)
        else -> rows.getValue(name)
    }
    for (name in listOf("requests", "bases", "freighters", "demands", "journeys", "links", "zones")) route("GET", "/v1/admin/$name") { call ->
        val all = resource(name)
        val start = if (call.query("after").isEmpty()) 0 else all.indexOfFirst { it["id"] == call.query("after") } + 1
        if (start < 0) fail(400, "invalid_cursor", "Cursor desconocido.")
        val page = all.drop(start).take(CURSOR_PAGE)
        obj("items" to page, "next_cursor" to if (start + CURSOR_PAGE < all.size) page.last()["id"] else "")
    }
    // A base's name, access email (an existing account) and CUIT, checked.
    fun baseFields(call: Call): Map<String, Any?> {
        val email = call.text("email").trim().lowercase()
        val owner = users.find { it.email == email } ?: fail(400, "account_not_found", "No hay una cuenta de SELBEMEX con ese correo.")
        val cuit = call.text("cuit").replace("-", "")
        if (!Regex("\\d{11}").matches(cuit)) fail(400, "invalid_cuit", "El CUIT debe tener 11 dígitos.")
        if (call.text("name").trim().length < 2) fail(400, "invalid_name", "Escribí el nombre de la base.")
        return mapOf("name" to call.text("name").trim(), "email" to email, "cuit" to cuit, "owner_id" to owner.id)
    }
    route("POST", "/v1/admin/bases") { call ->
        val base = (mapOf("id" to "base-${bases.size + 1}") + baseFields(call) + ("status" to "active")).toMutableMap()
        bases += base
        obj("id" to base["id"])
    }
    fun baseOf(email: String) = bases.find { it["email"] == email.trim().lowercase() } ?: fail(404, "base_not_found", "No hay una base con ese correo.")
    route("PUT", "/v1/admin/base-owners/{}") { call ->
        val base = baseOf(call.params[0])
        base.putAll(baseFields(call))
        obj("id" to base["id"])
    }
    route("POST", "/v1/admin/base-owners/password-reset") { call ->
        val base = baseOf(call.text("email"))
        mail("Restablecé la contraseña de ${base["name"]}: enlace enviado a ${base["email"]}")
        obj("status" to "sent")
    }
    for ((action, status) in listOf("approve" to "active", "deny" to "denied")) route("POST", "/v1/admin/link-requests/{}/$action") { call ->
        val link = links.find { it["id"] == call.params[0] } ?: fail(404, "link_not_found", "No existe ese vínculo.")
        if (link["status"] != "pending") fail(409, "link_not_pending", "El vínculo ya no está pendiente.")
        link["status"] = status
        obj("id" to link["id"], "status" to status)
    }
    fun freighter(email: String) = freighters.find { it["email"] == email.trim().lowercase() } ?: fail(404, "freighter_not_found", "No hay un fletero con ese correo.")
    route("POST", "/v1/admin/freighters/availability") { call ->
        if (call.text("status") !in listOf("active", "paused")) fail(400, "invalid_status", "Estado desconocido.")
        freighter(call.text("email"))["status"] = call.text("status")
        obj("status" to call.text("status"))
    }
    route("POST", "/v1/admin/freighter-zones") { call ->
        val target = freighter(call.text("email"))
        val wanted = (call.body["zone_ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
        target["zone_ids"] = wanted.map { key -> stubZones.find { it.id == key || it.name == key }?.id ?: fail(400, "unknown_zone", "Zona desconocida: $key.") }.distinct()
        obj("zone_ids" to target["zone_ids"])
    }

    val documents = freighters.flatMapIndexed { i, f ->
        val owner = f["owner"].toString()
        val approved = if (i == 0) "approved" else "pending"
        listOf(
            Document("doc-${i}-1", owner, null, "identity", "approved", "2${i}123456", null),
            Document("doc-${i}-2", owner, null, "driver_license", approved, "LIC-${i}0042", today.plusYears(2).toString()),
            Document("doc-${i}-3", owner, "veh-$i", "vehicle_registration", approved, "AB${i}12CD", null),
            Document("doc-${i}-4", owner, "veh-$i", "insurance", if (i == 0) "approved" else "rejected", "POL-${i}777", today.plusMonths(6).toString(), if (i == 0) "" else "Póliza vencida"),
        )
    }.toMutableList()
    val png = samplePng()
    val pdf = samplePdf()
    val kindLabels = mapOf("identity" to "Documento de identidad", "driver_license" to "Licencia de conducir", "vehicle_registration" to "Cédula del vehículo", "insurance" to "Seguro vigente")
    route("GET", "/v1/admin/freighters/{}/readiness") { call ->
        val owner = call.params[0]
        val mine = documents.filter { it.owner == owner }
        if (mine.isEmpty()) fail(404, "freighter_not_found", "No existe ese fletero.")
        val index = freighters.indexOfFirst { it["owner"] == owner }
        val vehicles = mine.mapNotNull { it.vehicle }.distinct().map { vehicle ->
            val required = mine.filter { it.vehicle == null && it.kind != "profile_photo" || it.vehicle == vehicle }
            mapOf(
                "vehicle" to mapOf("id" to vehicle, "make" to listOf("Renault", "Fiat", "Peugeot")[index % 3], "model" to listOf("Kangoo", "Fiorino", "Partner")[index % 3], "plate" to "AB${index}12CD"),
                "authorized" to required.all { it.status == "approved" },
                "requirements" to required.map { doc ->
                    mapOf("label" to kindLabels[doc.kind], "complete" to (doc.status == "approved"),
                        "message" to when (doc.status) { "approved" -> "Aprobado"; "rejected" -> "Rechazado: ${doc.reason}"; else -> "Pendiente de revisión" })
                },
            )
        }
        obj("items" to mapOf("vehicles" to vehicles, "documents" to mine.map { mapOf("id" to it.id, "kind" to it.kind, "status" to it.status, "number" to it.number, "issuer" to "Provincia de Córdoba", "expires_at" to it.expiresAt) }))
    }
    fun document(id: String) = documents.find { it.id == id } ?: fail(404, "document_not_found", "No existe ese documento.")
    route("POST", "/v1/admin/documents/{}/review") { call ->
        val doc = document(call.params[0])
        if (call.text("status") !in listOf("approved", "rejected")) fail(400, "invalid_status", "Estado desconocido.")
        if (call.text("status") == "rejected" && call.text("reason").isBlank()) fail(400, "reason_required", "Escribí el motivo del rechazo.")
        doc.status = call.text("status")
        doc.reason = call.text("reason")
        obj("id" to doc.id, "status" to doc.status)
    }
    route("GET", "/v1/admin/documents/{}/file") { call ->
        val doc = document(call.params[0])
        val image = doc.kind == "identity" || doc.kind == "vehicle_registration"
        obj("media_type" to if (image) "image/png" else "application/pdf", "content_base64" to Base64.getEncoder().encodeToString(if (image) png else pdf))
    }

    val workspaces = (1..4).map { i ->
        mutableMapOf<String, Any?>("id" to "bw-$i", "revision" to 1, "name" to "Depósito ${firstWords[i]}", "email" to users[30 + i].email, "phone" to "+54 9 351 700-000$i",
            "cuit" to "3070000%04d".format(i), "operation_type" to "Última milla", "frequency" to "Diaria", "network_preference" to "Red SELBEMEX",
            "status" to listOf("submitted", "submitted", "active", "suspended")[i - 1], "cargo_kinds" to listOf("Paquetería", "Muebles"),
            "sites" to listOf(mapOf("name" to "Sede principal", "place" to mapOf("label" to "${stubPlaces[i]}, Córdoba"), "timezone" to "America/Argentina/Cordoba",
                "access_notes" to "Portón lateral", "service_minutes" to 15, "hours" to listOf("Lun a Vie 8 a 18"), "facilities" to listOf("Rampa"))))
    }
    route("GET", "/v1/admin/base-workspaces") { obj("bases" to workspaces) }
    route("POST", "/v1/admin/base-workspaces/{}/review") { call ->
        val base = workspaces.find { it["id"] == call.params[0] } ?: fail(404, "base_not_found", "No existe esa base.")
        if (call.text("expected_revision") != base["revision"].toString()) fail(409, "revision_changed", "La base cambió desde que la abriste.")
        val action = call.text("action")
        if (action != "approve" && call.text("reason").isBlank()) fail(400, "reason_required", "Escribí el motivo.")
        val allowed = if (action == "suspend") base["status"] == "active" else base["status"] in listOf("submitted", "suspended")
        base["status"] = mapOf("approve" to "active", "changes_requested" to "changes_requested", "reject" to "rejected", "suspend" to "suspended")[action]
            ?.takeIf { allowed } ?: fail(409, "action_not_allowed", "La acción no corresponde al estado de la base.")
        base["revision"] = (base["revision"] as Int) + 1
        obj("id" to base["id"], "status" to base["status"], "revision" to base["revision"])
    }
}

private val firstWords = listOf("Norte", "Sur", "Centro", "Serrano", "Mediterráneo", "Andino", "Pampeano")
