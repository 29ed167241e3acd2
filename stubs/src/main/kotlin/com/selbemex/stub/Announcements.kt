/*
 * Stand-in of the SELBEMEX API server: new-version announcements. A record is kept once per
 * Idempotency-Key; as the stand-in of the push service, a queued record is accepted a few seconds
 * after it was created.
 */
package com.selbemex.stub

import java.time.Duration
import java.time.Instant

private class Announcement(val id: String, val app: String, val version: String, val message: String, val createdAt: Instant)

internal fun StubServer.announcementRoutes() {
    val records = mutableListOf<Announcement>()
    val byKey = mutableMapOf<String, Announcement>()
    fun Announcement.row() = obj(
        "id" to id, "app" to app, "version" to version, "message" to message, "created_at" to createdAt.toString(),
        "state" to if (Duration.between(createdAt, now()) >= Duration.ofSeconds(3)) "accepted_by_fcm" else "queued",
    )
    route("GET", "/v1/admin/app-announcements") { obj("items" to records.sortedByDescending { it.createdAt }.map { it.row() }, "enabled" to true) }
    route("POST", "/v1/admin/app-announcements") { call ->
        val key = call.headers["idempotency-key"].orEmpty()
        if (key.isBlank()) fail(400, "idempotency_key_required", "Falta la clave de idempotencia.")
        byKey[key]?.let { return@route it.row() }
        if (call.text("app") !in listOf("drive", "viajes", "both")) fail(400, "invalid_app", "Elegí Drive, Viajes o ambas apps.")
        if (!Regex("^[0-9][0-9A-Za-z. ()/-]{0,49}$").matches(call.text("version"))) fail(400, "invalid_version", "La versión debe empezar con un número.")
        if (call.text("message").trim().length !in 5..240) fail(400, "invalid_message", "El mensaje debe tener entre 5 y 240 caracteres.")
        val record = Announcement("ann-${records.size + 1}", call.text("app"), call.text("version"), call.text("message").trim(), now())
        records += record
        byKey[key] = record
        record.row()
    }
}
