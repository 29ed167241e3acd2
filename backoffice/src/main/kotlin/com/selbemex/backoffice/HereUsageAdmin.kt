/*
 * Builds an admin screen that queries the backend's HERE usage endpoint for one month and shows
 * the returned records, paging through them with offsets. Text fields and detail chips feed
 * `load`, which fetches one page into `data`. A stack of earlier offsets in `history` lets the
 * user go back. When the response says the connection is configured, `HereQuotaSummary` separately
 * walks every summarized page of the reported month. It totals usage per service for one fixed
 * organization and subscription, and compares the totals with `verifiedHereQuotas`.
 */
package com.selbemex.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbemex.mobile.network.SelbemexClient
import io.ktor.http.HttpMethod
import java.net.URLEncoder
import java.text.NumberFormat
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Spanish display labels for HERE record keys; keys not listed here are shown under their raw name
 * in the full-detail view.
 */
private val hereLabels = mapOf(
    "name" to "Servicio", "featureId" to "Identificador del servicio", "appId" to "Aplicación",
    "projectHrn" to "Proyecto", "billingTag" to "Etiqueta de facturación", "category" to "Categoría",
    "usageValue" to "Consumo", "billableValue" to "Cantidad facturable", "valueDriver" to "Unidad",
    "usageDateTime" to "Fecha UTC", "billingSubscriptionId" to "Suscripción", "billingChargeNumber" to "Cargo",
    "realmId" to "Organización",
)

/**
 * Returns a primitive's text content, or an empty string when the key is missing, holds JSON null,
 * or holds an object or array, so callers test with isBlank instead of null checks.
 */
private fun JsonObject.hereText(k: String) = (get(k) as? JsonPrimitive)?.contentOrNull.orEmpty()

/**
 * Monthly free allowance per service, matched exactly against each record's "name". The linked map
 * keeps this insertion order, so the quota rows always render in this sequence.
 */
private val verifiedHereQuotas = linkedMapOf(
    "Routing Car, Bicycle, Pedestrian" to 30_000.0,
    "Geocode & Reverse Geocode" to 30_000.0,
    "Autosuggest" to 5_000.0,
    "Toll Cost" to 2_500.0,
    "Vector Tile" to 30_000.0,
)

/**
 * Formats with Argentine grouping and decimal marks, e.g. 30000.0 becomes "30.000" and 1234.5
 * becomes "1.234,5".
 */
private fun number(v: Double) = NumberFormat.getNumberInstance(Locale.forLanguageTag("es-AR")).format(v)

/**
 * Holds all query inputs and the current page in remembered state, loads page 0 once on first
 * composition, and rebuilds the body from whatever `data`, `error` and `busy` hold.
 */
@Composable
fun HereUsageAdmin(api: SelbemexClient) {
    val scope = rememberCoroutineScope(); val uri = LocalUriHandler.current
    // Starts at the current UTC month in yyyy-MM form, which is the shape the endpoint's month
    // parameter receives.
    val month = remember { mutableStateOf(YearMonth.now(ZoneOffset.UTC).toString()) }
    val detail = remember { mutableStateOf("summarized") }
    val app = remember { mutableStateOf("") }; val feature = remember { mutableStateOf("") }
    // `offset` is the page currently shown; `history` is a stack of the offsets visited before it,
    // used only by the previous-page button.
    val offset = remember { mutableIntStateOf(0) }; val history = remember { mutableStateOf(listOf<Int>()) }
    val data = remember { mutableStateOf<JsonObject?>(null) }; val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }; val reports = remember { mutableStateOf(false) }

    // Ignores calls while a request is in flight, so double taps cannot start overlapping fetches.
    // Clearing `data` also removes `HereQuotaSummary` from composition, so its remembered totals
    // are dropped and its month-wide tally reruns when the new response arrives.
    fun load(page: Int = 0) {
        if (busy.value) return; busy.value = true; error.value = ""; data.value = null; offset.intValue = page
        scope.launch {
            // Free-text inputs are trimmed and URL-encoded; `detail` comes only from the fixed
            // chip keys and is sent as is.
            try { data.value = api.request(HttpMethod.Get, "/v1/admin/here-usage?month=${enc(month.value)}&detail=${detail.value}&app=${enc(app.value.trim())}&feature=${enc(feature.value.trim())}&offset=$page") }
            catch (e: CancellationException) { throw e }
            catch (_: Exception) { error.value = "No pudimos consultar HERE. Revisá el período, la conexión y los permisos de Cost Management." }
            finally { busy.value = false }
        }
    }
    LaunchedEffect(Unit) { load() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Consumo HERE", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text("Uso oficial de la organización, desglosado por servicio, aplicación y período.")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedTextField(month.value, { month.value = it }, Modifier.width(180.dp), label = { Text("Mes AAAA-MM") }, enabled = !busy.value, singleLine = true)
            OutlinedTextField(app.value, { app.value = it }, Modifier.weight(1f), label = { Text("Aplicación opcional") }, enabled = !busy.value, singleLine = true)
            OutlinedTextField(feature.value, { feature.value = it }, Modifier.weight(1f), label = { Text("Servicio opcional") }, enabled = !busy.value, singleLine = true)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            listOf("summarized" to "Resumen", "day" to "Por día", "hour" to "Por hora", "month" to "Por mes").forEach { (k, l) -> FilterChip(detail.value == k, { detail.value = k }, label = { Text(l) }, enabled = !busy.value) }
            // A new query drops the page stack and starts again at offset 0.
            Button({ history.value = emptyList(); load() }, enabled = !busy.value) { Text("Consultar") }
            TextButton({ uri.openUri("https://platform.here.com/") }) { Text("Sitio oficial") }
        }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
        data.value?.let { d ->
            if (d.hereText("configured") != "true") {
                Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Conexión pendiente", style = MaterialTheme.typography.titleLarge)
                    Text("Todavía no podemos consultar el consumo. Esto no significa que el consumo sea cero.")
                    (d["missing"] as? JsonArray)?.forEach { Text("• ${it.jsonPrimitive.content}") }
                    Text("Las credenciales se configuran en el servidor; nunca se envían a las apps.")
                } }
            } else {
                Text("Organización: ${d.hereText("organization")} · Consultado: ${d.hereText("fetched_at")}", style = MaterialTheme.typography.bodySmall)
                Text(d.hereText("note"), style = MaterialTheme.typography.bodySmall)
                // Uses the month and organization echoed by the response rather than the text
                // field, so the quota card follows what the server actually queried.
                val month = d.hereText("month")
                val organization = d.hereText("organization")
                HereQuotaSummary(api, month, organization)
                val usage = d["usage"] as? JsonObject ?: buildJsonObject {}
                val items = (usage["items"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
                val total = usage.hereText("total").ifBlank { "No informado" }
                Text("${items.size} registros en esta página · Total informado por HERE: $total")
                if (items.isEmpty()) Text("HERE no informó consumo para este período y estos filtros.")
                // Expansion state is keyed to the item object, so a freshly loaded page starts
                // with every card collapsed.
                items.forEach { item -> val expanded = remember(item) { mutableStateOf(false) }; Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Falls back to the service identifier when a record has no name.
                    Text(item.hereText("name").ifBlank { item.hereText("featureId") }, fontWeight = FontWeight.Bold)
                    val usageValue = item.hereText("usageValue").ifBlank { "No informado" }
                    val billableValue = item.hereText("billableValue").ifBlank { "No informado" }
                    Text("Consumo: $usageValue · Facturable: $billableValue · ${item.hereText("valueDriver")}")
                    listOf("appId","usageDateTime","billingSubscriptionId").forEach { key -> if (item.hereText(key).isNotBlank()) Text("${hereLabels[key]}: ${item.hereText(key)}", style = MaterialTheme.typography.bodySmall) }
                    TextButton({ expanded.value = !expanded.value }) { Text(if (expanded.value) "Ocultar detalle" else "Todos los datos de HERE") }
                    // Dumps every field of the record; nested objects and arrays appear as their
                    // raw JSON text.
                    if (expanded.value) item.forEach { (k, v) -> Text("${hereLabels[k] ?: k}: ${if (v is JsonPrimitive) v.contentOrNull.orEmpty() else v.toString()}", style = MaterialTheme.typography.bodySmall) }
                } } }
                // A missing or non-numeric "nextOffset" becomes 0, which disables the next-page
                // button because it is not above the current offset.
                val next = usage.hereText("nextOffset").toIntOrNull() ?: 0
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Pops the last stacked offset and reloads it. For example, from offset 100
                    // with history [0, 50], this loads 50 and leaves [0]. The enabled flag
                    // guarantees the stack is non-empty here.
                    OutlinedButton({ val old = history.value.last(); history.value = history.value.dropLast(1); load(old) }, enabled = !busy.value && history.value.isNotEmpty()) { Text("Página anterior") }
                    // Pushes the current offset before moving, so from offset 0 with next 50 the
                    // history becomes [0] and page 50 loads.
                    OutlinedButton({ history.value = history.value + offset.intValue; load(next) }, enabled = !busy.value && next > offset.intValue) { Text("Página siguiente") }
                }
                TextButton({ reports.value = !reports.value }) { Text(if (reports.value) "Ocultar reportes" else "Reportes disponibles en HERE") }
                // Pretty-prints the "reports" element when present; otherwise it shows
                // "reports_note", then a fixed fallback.
                if (reports.value) Text(d["reports"]?.let { Json { prettyPrint = true }.encodeToString(JsonElement.serializer(), it) } ?: d.hereText("reports_note").ifBlank { "No hay reportes informados." })
            }
        }
        HorizontalDivider(); Text("Cupo y costo", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text("Los avisos comparan el consumo mensual informado con los cupos verificados de tu suscripción. No representan una factura y pueden llegar con la demora del reporte de HERE.")
        Text("Las consultas se conservan 5 minutos para evitar llamadas repetidas. Esta pantalla no bloquea servicios al alcanzar un límite.", style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Totals a whole month's usage per service for one fixed organization and subscription, and
 * renders each verified quota as a status line and progress bar. The totals appear only after
 * every page has been read; any failure switches the card to a message that the state cannot be
 * determined.
 */
@Composable
private fun HereQuotaSummary(api: SelbemexClient, month: String, organization: String) {
    // Both states are keyed on month and organization, so a change resets them to loading while
    // the effect below restarts.
    val totals = remember(month, organization) { mutableStateOf<Map<String, Double>?>(null) }
    val failed = remember(month, organization) { mutableStateOf(false) }
    LaunchedEffect(month, organization) {
        // Other organizations never fetch; the card shows the verification message for them
        // instead.
        if (organization != "YOUR_HERE_ORG_ID") return@LaunchedEffect
        try {
            // Sums the whole month page by page; a repeated offset or more than 100 pages counts as incomplete.
            val accumulated = mutableMapOf<String, Double>()
            var next = 0
            val pages = mutableSetOf<Int>()
            do {
                // Fails on a repeated offset or on the 101st page, ending the loop with `failed`
                // set instead of looping forever.
                check(pages.add(next) && pages.size <= 100) { "Incomplete usage report" }
                val response = api.request(HttpMethod.Get, "/v1/admin/here-usage?month=$month&detail=summarized&offset=$next")
                val usage = response["usage"] as? JsonObject ?: error("Missing usage")
                val items = usage["items"] as? JsonArray ?: error("Missing records")
                items.forEach { item ->
                    val value = item.jsonObject
                    // Only records billed to the one fixed subscription count toward the totals.
                    if (value.hereText("billingSubscriptionId") == "YOUR_HERE_SUBSCRIPTION_ID") {
                        // Adds this record's usage to its service's running sum. A non-numeric
                        // value, or a negative or non-finite one, throws and marks the whole month
                        // as failed rather than skewing the sum.
                        accumulated[value.hereText("name")] = (accumulated[value.hereText("name")] ?: 0.0) + (value.hereText("usageValue").toDoubleOrNull() ?: error("Missing usage value")).also { check(it.isFinite() && it >= 0.0) }
                    }
                }
                next = usage.hereText("nextOffset").toIntOrNull() ?: 0
                // Requires offsets to strictly increase. `pages` is insertion-ordered, so `last()`
                // is the offset just fetched.
                if (next > 0) check(next > pages.last())
            } while (next > 0)
            // Published only after the last page, so a partial sum is never displayed.
            totals.value = accumulated
        } catch (e: CancellationException) { throw e } catch (_: Exception) { failed.value = true }
    }
    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Control del cupo gratuito · $month", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text("Total de todas las aplicaciones · Aviso desde el 80% · Límite alcanzado al 100%", style = MaterialTheme.typography.bodySmall)
        // Branch order matters: organization first, then failure, then the loading bar while
        // `totals` is still null.
        when {
            organization != "YOUR_HERE_ORG_ID" -> Text("Falta verificar los cupos de esta organización.")
            failed.value -> Text("No pudimos obtener el mes completo. No se puede determinar si estás dentro del cupo.", color = MaterialTheme.colorScheme.error)
            totals.value == null -> LinearProgressIndicator(Modifier.fillMaxWidth())
            else -> verifiedHereQuotas.forEach { (name, limit) ->
                val usage = totals.value?.get(name) ?: 0.0; val ratio = usage / limit
                // For example, a limit of 30,000 with 24,000 used gives ratio 0.8, "Cerca del
                // límite · quedan 6.000". With 31,000 used it gives "Cupo excedido · 1.000
                // adicionales".
                val status = when {
                    usage > limit -> "Cupo excedido · ${number(usage - limit)} adicionales"
                    usage == limit -> "Cupo gratuito agotado"
                    ratio >= .8 -> "Cerca del límite · quedan ${number(limit - usage)}"
                    else -> "Dentro del cupo · quedan ${number(limit - usage)}"
                }
                // Exactly full or over uses the error color, from 80% the fixed amber, otherwise
                // the primary color.
                val color = when { ratio >= 1 -> MaterialTheme.colorScheme.error; ratio >= .8 -> Color(0xFF996000); else -> MaterialTheme.colorScheme.primary }
                Text(name, fontWeight = FontWeight.Bold)
                Text("${number(usage)} / ${number(limit)} · ${number(ratio * 100)}% · $status", color = color)
                // Clamps the bar to full, since an exceeded quota gives a ratio above 1.
                LinearProgressIndicator(progress = { ratio.coerceIn(0.0, 1.0).toFloat() }, Modifier.fillMaxWidth(), color = color)
            }
        }
        // Names services that had usage but no entry in `verifiedHereQuotas`; they are reported
        // and not compared with any quota.
        val unknownServices = (totals.value?.keys ?: emptySet()) - verifiedHereQuotas.keys
        if (unknownServices.isNotEmpty()) Text("Sin cupo verificado: ${unknownServices.joinToString()}. No se consideran gratuitos automáticamente.", style = MaterialTheme.typography.bodySmall)
        Text("Base Plan · Suscripción YOUR_HERE_SUBSCRIPTION_ID · Cupos verificados el 29/11/2026. Si cambiás de plan, hay que actualizar estos límites. El consumo puede tener demora; no bloqueamos el servicio al superar el cupo.", style = MaterialTheme.typography.bodySmall)
    } }
}

/**
 * Form-encodes query values as UTF-8, so a space becomes "+" and "&" becomes "%26".
 */
private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
