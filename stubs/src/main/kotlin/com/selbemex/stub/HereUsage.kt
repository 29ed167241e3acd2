/*
 * Stand-in of the SELBEMEX API server: the HERE usage report of a month, from seeded daily usage
 * records, grouped by detail (summarized, day, hour, month), filtered by app and feature and paged.
 */
package com.selbemex.stub

import java.time.YearMonth

// Monthly usage per service, spread over the first ten days of any month, half for each app.
private val monthlyUsage = listOf(
    Triple("Routing Car, Bicycle, Pedestrian", "routing", 12_000.0),
    Triple("Geocode & Reverse Geocode", "geocoding", 26_000.0),
    Triple("Autosuggest", "autosuggest", 6_200.0),
    Triple("Toll Cost", "tollcost", 900.0),
    Triple("Isoline Routing", "isoline", 300.0),
)
private val hereApps = listOf("selbemex-viajes", "selbemex-drive")
private const val PAGE = 4

private fun usageRecords(month: YearMonth): List<Map<String, Any?>> {
    val records = mutableListOf<Map<String, Any?>>()
    for ((name, feature, total) in monthlyUsage) for (app in hereApps) for (day in 1..10) for (hour in listOf(10, 15)) {
        records += mapOf(
            "name" to name, "featureId" to feature, "appId" to app, "projectHrn" to "hrn:here:authorization::YOUR_HERE_ORG_ID:project/selbemex",
            "billingTag" to app, "category" to "Location Services", "usageValue" to total / 2 / 10 / 2, "billableValue" to total / 2 / 10 / 2,
            "valueDriver" to "Transactions", "usageDateTime" to "${month.atDay(day)}T$hour:00:00Z", "billingSubscriptionId" to "YOUR_HERE_SUBSCRIPTION_ID",
            "billingChargeNumber" to "C-$feature", "realmId" to "YOUR_HERE_ORG_ID",
        )
    }
    // Billed to another subscription: reported, but not part of the organization's quota.
    records += mapOf("name" to "Routing Car, Bicycle, Pedestrian", "featureId" to "routing", "appId" to "selbemex-pruebas", "usageValue" to 5_000.0, "billableValue" to 5_000.0,
        "valueDriver" to "Transactions", "usageDateTime" to "${month.atDay(1)}T12:00:00Z", "billingSubscriptionId" to "OTHER_SUBSCRIPTION", "realmId" to "YOUR_HERE_ORG_ID")
    return records
}

internal fun StubServer.hereUsageRoutes() {
    route("GET", "/v1/admin/here-usage") { call ->
        val month = runCatching { YearMonth.parse(call.query("month")) }.getOrElse { fail(400, "invalid_month", "El mes debe tener la forma AAAA-MM.") }
        val period: (Map<String, Any?>) -> String = when (call.query("detail")) {
            "day" -> { r -> r["usageDateTime"].toString().take(10) }
            "hour" -> { r -> r["usageDateTime"].toString() }
            "summarized", "month" -> { _ -> month.toString() }
            else -> fail(400, "invalid_detail", "Detalle desconocido.")
        }
        val found = (if (month > YearMonth.now(java.time.ZoneOffset.UTC)) emptyList() else usageRecords(month)).filter { r ->
            (call.query("app").isEmpty() || r["appId"] == call.query("app")) &&
                (call.query("feature").isEmpty() || r["featureId"] == call.query("feature") || r["name"].toString().contains(call.query("feature"), ignoreCase = true))
        }
        val grouped = found.groupBy { listOf(it["name"], it["appId"], it["billingSubscriptionId"], period(it)) }.values.map { group ->
            group.first() + mapOf("usageValue" to group.sumOf { it["usageValue"] as Double }, "billableValue" to group.sumOf { it["billableValue"] as Double },
                "usageDateTime" to if (call.query("detail") == "hour") group.first()["usageDateTime"] else period(group.first()))
        }
        val offset = call.query("offset").toIntOrNull() ?: 0
        val next = if (offset + PAGE < grouped.size) offset + PAGE else 0
        obj(
            "configured" to true, "organization" to "YOUR_HERE_ORG_ID", "month" to month.toString(), "fetched_at" to now().toString(),
            "note" to "Datos del reporte de uso de HERE; pueden llegar con hasta 24 horas de demora.",
            "usage" to mapOf("items" to grouped.drop(offset).take(PAGE), "total" to grouped.size, "nextOffset" to next),
            "reports" to listOf(mapOf("name" to "Uso mensual", "format" to "csv", "month" to month.toString())),
        )
    }
}
