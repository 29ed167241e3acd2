/*
 * Formats raw JSON user and trip fields as Spanish display text for Argentina: string fields,
 * Buenos Aires timestamps, cent amounts, status labels and app names.
 */
package com.selbemex.backoffice

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbemex.mobile.network.SelbemexClient
import io.ktor.http.HttpMethod
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

fun JsonObject.userText(k:String)=(this[k] as? JsonPrimitive)?.contentOrNull.orEmpty()
/**
 * Unparsable input is returned unchanged, and blank input becomes "Sin registro".
 */
fun userDate(v:String)=runCatching { java.time.Instant.parse(v).atZone(java.time.ZoneId.of("America/Argentina/Buenos_Aires")).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")) }.getOrDefault(v.ifBlank { "Sin registro" })
/**
 * v holds cents, so "12345" becomes 123.45 before formatting; non-numeric input counts as zero.
 */
fun userMoney(v:String,currency:String="ARS")=java.text.NumberFormat.getCurrencyInstance(Locale.forLanguageTag("es-AR")).format((v.toLongOrNull()?:0L)/100.0)+" $currency"
/**
 * Unknown status codes pass through unchanged.
 */
internal fun userStatus(v:String)=mapOf("pending_assignment" to "Buscando conductor","accepted" to "Asignado","completed" to "Finalizado","expired" to "Vencido","cancelled" to "Cancelado")[v]?:v
/**
 * A missing apps array, or names that are all blank, yields the fallback label.
 */
fun userApps(row:JsonObject)=row["apps"]?.jsonArray?.joinToString(" · "){(it as JsonObject).userText("name").ifBlank{"App sin identificar"}}.orEmpty().ifBlank{"App sin identificar"}

/*
 * Shows an admin screen listing user accounts from the users admin endpoint, filtered by a text
 * search and two groups of filter chips and paged by an offset. Any change to the search, a
 * filter, the offset or the refresh counter restarts one LaunchedEffect. It clears the list, waits
 * briefly while a search term is present, then stores the returned items and total in state.
 * Choosing a row replaces the whole screen with UserDetail, and closing it clears the selection
 * and bumps the refresh counter so the list reloads.
 */
@Composable
fun UsersAdmin(api: SelbemexClient) {
    var search by remember { mutableStateOf("") }
    var app by remember { mutableStateOf("") }
    var activity by remember { mutableStateOf("") }
    // Index of the first row requested, moved in steps of 50; the page label is offset / 50 + 1,
    // so offset 100 shows page 3.
    var offset by remember { mutableStateOf(0L) }
    var rows by remember { mutableStateOf(emptyList<JsonObject>()) }
    var total by remember { mutableStateOf(0L) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Has no meaning beyond being an effect key: incrementing it reloads with unchanged filters.
    var refresh by remember { mutableIntStateOf(0) }
    var selected by remember { mutableStateOf<JsonObject?>(null) }
    // A key change cancels the running load and starts a new one, so each keystroke restarts the
    // delay below and only the last term is requested.
    LaunchedEffect(search, app, activity, offset, refresh) {
        busy = true
        error = ""
        // Cleared before the request so rows from the previous filters never show while loading.
        rows = emptyList()
        // Debounce while the user is typing a search term
        delay(if (search.isBlank()) 0L else 350L)
        try {
            // Only the search text is encoded; app and activity go in as is, and their values come
            // from the fixed chip lists below.
            val q = URLEncoder.encode(search, StandardCharsets.UTF_8)
            val result = api.request(HttpMethod.Get, "/v1/admin/users?search=$q&app=$app&activity=$activity&offset=$offset")
            // A missing items or total field throws here and ends in the generic catch, showing
            // the error text.
            val items = result["items"]!!.jsonArray
            rows = items.map { it.jsonObject }
            total = result["total"]!!.jsonPrimitive.long
        } catch (e: CancellationException) {
            // Rethrown so a load superseded by a newer key stops quietly instead of setting the
            // error message.
            throw e
        } catch (e: Exception) {
            error = "No pudimos cargar los usuarios. Intentá actualizar."
        } finally {
            busy = false
        }
    }
    // Returns before drawing the list. Keying on the id gives each selected user fresh detail
    // state, and the close callback's refresh++ reloads the list with current filters.
    selected?.let { user -> key(user.userText("id")) { UserDetail(api, user) { selected = null; refresh++ } }; return }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Usuarios y pasajeros", style = MaterialTheme.typography.headlineMedium)
        Text("Cuentas registradas. La app se identifica por registro, uso de Viajes o registro push; una descarga anónima no identifica al usuario.", style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Resets to the first page together with the new term; both writes happen in one
            // event, so the effect restarts once.
            OutlinedTextField(search, { search = it; offset = 0 }, Modifier.weight(1f), label = { Text("Buscar") }, singleLine = true)
            OutlinedButton(onClick = { refresh++ }, enabled = !busy) { Text("Actualizar") }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The empty value means no filter and is the initial selection.
            listOf("" to "Todas las cuentas", "viajes" to "Selbemex Viajes", "drive" to "Selbemex Drive", "unknown" to "App sin identificar").forEach { (v, label) -> FilterChip(app == v, { app = v; offset = 0 }, label = { Text(label) }) }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            listOf("" to "Toda la actividad", "with_rides" to "Con solicitudes", "without_rides" to "Sin solicitudes", "active" to "Viaje pendiente o asignado", "completed" to "Con viajes finalizados").forEach { (v, label) ->
                FilterChip(activity == v, { activity = v; offset = 0 }, label = { Text(label) })
            }
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        Text("${total} cuentas", style = MaterialTheme.typography.bodySmall)
        // Shown only when idle without error, because rows are also empty during every load.
        if (rows.isEmpty() && !busy && error.isBlank()) Text("No hay cuentas con estos filtros.")
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(rows) { user ->
                UserRow(user) { selected = user }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Clamped so offset never goes negative.
            TextButton(onClick = { offset = (offset - 50).coerceAtLeast(0L) }, enabled = offset > 0 && !busy) { Text("Anterior") }
            // With total 120, offsets run 0, 50, 100; at 100, 150 < 120 is false, so Siguiente
            // disables on page 3.
            Text("Página ${offset / 50 + 1}"); TextButton(onClick = { offset += 50 }, enabled = offset + 50 < total && !busy) { Text("Siguiente") }
        }
    }
}

/*
 * Shows one user's back-office detail: a header built from the user JSON, a row of activity tabs,
 * and then either the support screen or a paged list loaded from the admin activity endpoint.
 * Three remembered values (section, offset and a refresh counter) are the keys of one
 * LaunchedEffect, so changing any of them reruns the request. That request fills rows and total
 * and sets busy and error. The tabs, the paging buttons and the refresh button write those keys.
 */
// Detail screen for one user: header, activity tabs and a paged activity list.
@Composable
fun UserDetail(api: SelbemexClient, user: JsonObject, driver: Boolean = false, onBack: () -> Unit) {
    // The driver and rider tab lists use different ids, so the starting section must be one that
    // exists in the list chosen by driver.
    val section = remember { mutableStateOf(if (driver) "driver_rides" else "rides") }
    // Counted in records, not pages, and sent as-is in the query string.
    val offset = remember { mutableStateOf(0L) }
    val rows = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val total = remember { mutableStateOf(0L) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Only a change in this counter matters, not its value. It reruns the effect with the same
    // section and offset.
    val refresh = remember { mutableIntStateOf(0) }
    val tabs =
        if (driver) listOf(
            "driver_rides" to "Viajes y cobros",
            "notifications" to "Notificaciones",
            "places" to "Lugares",
            "support" to "Equipo SELBEMEX",
        )
        else listOf(
            "rides" to "Viajes y pagos",
            "quotes" to "Cotizaciones",
            "notifications" to "Notificaciones",
            "places" to "Lugares",
            "recipients" to "Destinatarios",
            "support" to "Equipo SELBEMEX",
        )
    // When a key changes, Compose cancels the running effect and starts a new one for the new
    // values.
    LaunchedEffect(section.value, offset.value, refresh.intValue) {
        // The support tab renders its own screen and loads nothing here.
        if (section.value == "support") return@LaunchedEffect
        busy.value = true
        error.value = ""
        // The old rows are cleared first so the previous tab's or page's records do not stay
        // visible while the new request runs.
        rows.value = emptyList()
        try {
            val r = api.request(HttpMethod.Get, "/v1/admin/users/${user.userText("id")}/activity?section=${section.value}&offset=${offset.value}")
            // If items or total is missing, the !! throws. The generic handler below catches it
            // and shows the error text.
            rows.value = r["items"]!!.jsonArray.map { it.jsonObject }
            total.value = r["total"]!!.jsonPrimitive.long
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            error.value = "No pudimos cargar esta actividad."
        } finally {
            // This also runs on cancellation. The next run sets busy again at its start.
            busy.value = false
        }
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (!driver) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onBack) { Text("Volver") }
                // If the name is blank, the email is shown as the title instead.
                Text(user.userText("name").ifBlank { user.userText("email") }, style = MaterialTheme.typography.headlineSmall)
            }
            Text("${user.userText("email")} · ${user.userText("phone").ifBlank { "Sin teléfono" }} · ${userApps(user)}")
            if (!driver) {
                Text(
                    "Alta: ${userDate(user.userText("created_at"))} · ${user.userText("rides")} solicitudes · " +
                        "Última solicitud: ${userDate(user.userText("last_ride"))}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The position of the current section in tabs, which tells the tab row which tab to
        // highlight.
        val sectionIndex = tabs.indexOfFirst { it.first == section.value }
        ScrollableTabRow(selectedTabIndex = sectionIndex, edgePadding = 0.dp) {
            detailTabs(tabs, section, offset)
        }
        if (section.value == "support") {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                SupportAdmin(api, user.userText("id"), user.userText("email"))
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Text("${total.value} registros")
                // Disabled while loading, so refreshes cannot pile up.
                TextButton({ refresh.intValue++ }, enabled = !busy.value) { Text("Actualizar") }
            }
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
            // The empty message shows only after a load that succeeded and returned no rows.
            if (rows.value.isEmpty() && !busy.value && error.value.isBlank()) {
                Text("Todavía no hay registros en esta sección.")
            }
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The receiving LazyListScope is passed explicitly, together with the shared state
                // holders.
                detailItems(rows, api, section, refresh, this)
            }
            // Pages of 50 records.
            Row(verticalAlignment = Alignment.Top) {
                // Never goes below zero. For example, offset 30 becomes max(30 − 50, 0) = 0.
                TextButton({ offset.value = (offset.value - 50).coerceAtLeast(0L) }, enabled = offset.value > 0 && !busy.value) { Text("Anteriores") }
                // Enabled only while another page exists. With a total of 120, offsets go 0, 50,
                // 100. At 100, 150 < 120 is false, so the button turns off.
                TextButton({ offset.value += 50 }, enabled = offset.value + 50 < total.value && !busy.value) { Text("Siguientes") }
            }
        }
    }
}

/*
 * Renders one ride row of the users admin screen: route, status with quoted total, departure and
 * driver, optional passenger contact, payment state and an archived note, then a toggle that opens
 * details. The details section lists ride ids and dates, the payment, the journey timestamps, the
 * admin actions, the status-change history and a read-only chat. Every value is read from the row
 * JSON through userText and shown through userStatus, userMoney and userDate, and onChanged is
 * only passed on to AdminRideActions.
 */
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

/*
 * Holds small helpers for a users admin screen: a filtered, paged user list and a sectioned detail
 * pane for the selected user. Every piece of screen state lives in a Compose state holder created
 * by the caller and passed in, and each getter or setter reads or writes that holder's value, so
 * any composable that read it recomposes on change. Search, app and activity filter changes all
 * reset the list offset to 0. Choosing a detail tab resets the detail offset the same way. Detail
 * rows bump an integer refresh counter when they report a change.
 */
/**
 * The refresh value is a plain counter: callers raise it to signal that data should be reloaded,
 * and only a change in its value matters.
 */
private fun usersRefresh(refreshDelegate: MutableIntState) = refreshDelegate.intValue

private fun setUsersRefresh(refreshDelegate: MutableIntState, refresh: Int) {
    refreshDelegate.intValue = refresh
}

private fun usersBusy(busyDelegate: MutableState<Boolean>) = busyDelegate.value

private fun setUsersBusy(busyDelegate: MutableState<Boolean>, busy: Boolean) {
    busyDelegate.value = busy
}

private fun usersError(errorDelegate: MutableState<String?>) = errorDelegate.value

private fun setUsersError(errorDelegate: MutableState<String?>, error: String?) {
    errorDelegate.value = error
}

private fun setUsersTotal(totalDelegate: MutableState<Long>, total: Long) {
    totalDelegate.value = total
}

private fun usersSelected(selectedDelegate: MutableState<JsonObject?>) = selectedDelegate.value

private fun setUsersSelected(selectedDelegate: MutableState<JsonObject?>, selected: JsonObject?) {
    selectedDelegate.value = selected
}

// Caps the search text at 150 characters and goes back to the first page.
private fun onUsersSearch(
    searchDelegate: MutableState<String>,
    offsetDelegate: MutableState<Long>,
    it: String,
) {
    setUsersSearch(searchDelegate, it.take(150))
    setUsersOffset(offsetDelegate, 0)
}

/**
 * The offset is reset on every call, even when the value is unchanged. This means a new app filter
 * is always paged from offset 0, not from the old result set's position.
 */
private fun onUsersAppChanged(
    value: String,
    appDelegate: MutableState<String>,
    offsetDelegate: MutableState<Long>,
) {
    setUsersApp(appDelegate, value)
    setUsersOffset(offsetDelegate, 0)
}

private fun onUsersActivityChanged(
    value: String,
    activityDelegate: MutableState<String>,
    offsetDelegate: MutableState<Long>,
) {
    setUsersActivity(activityDelegate, value)
    setUsersOffset(offsetDelegate, 0)
}

private fun usersItems(
    rowsDelegate: MutableState<List<JsonObject>>,
    selectedDelegate: MutableState<JsonObject?>,
    lazyColumn: LazyListScope,
) {
    // Rows are keyed by their "id" text, so ids must be unique within the list because LazyColumn
    // rejects duplicate keys. Tapping a row stores that exact JsonObject as the selected user.
    lazyColumn.items(usersRows(rowsDelegate), key = { it.userText("id") }) { row ->
        UserRow(row) { setUsersSelected(selectedDelegate, row) }
    }
}

private fun detailSection(sectionDelegate: MutableState<String>) = sectionDelegate.value

private fun setDetailSection(sectionDelegate: MutableState<String>, section: String) {
    sectionDelegate.value = section
}

private fun detailOffset(offsetDelegate: MutableState<Long>) = offsetDelegate.value

private fun setDetailOffset(offsetDelegate: MutableState<Long>, offset: Long) {
    offsetDelegate.value = offset
}

private fun detailRows(rowsDelegate: MutableState<List<JsonObject>>) = rowsDelegate.value

private fun setDetailRows(rowsDelegate: MutableState<List<JsonObject>>, rows: List<JsonObject>) {
    rowsDelegate.value = rows
}

private fun detailTotal(totalDelegate: MutableState<Long>) = totalDelegate.value

private fun setDetailTotal(totalDelegate: MutableState<Long>, total: Long) {
    totalDelegate.value = total
}

private fun detailBusy(busyDelegate: MutableState<Boolean>) = busyDelegate.value

private fun setDetailBusy(busyDelegate: MutableState<Boolean>, busy: Boolean) {
    busyDelegate.value = busy
}

private fun detailError(errorDelegate: MutableState<String?>) = errorDelegate.value

private fun setDetailError(errorDelegate: MutableState<String?>, error: String?) {
    errorDelegate.value = error
}

private fun detailRefresh(refreshDelegate: MutableIntState) = refreshDelegate.intValue

private fun setDetailRefresh(refreshDelegate: MutableIntState, refresh: Int) {
    refreshDelegate.intValue = refresh
}

@Composable
private fun appFilterLabel(label: String) {
    Text(label)
}

@Composable
private fun activityFilterLabel(label: String) {
    Text(label)
}

@Composable
private fun detailTabs(
    tabs: List<Pair<String, String>>,
    sectionDelegate: MutableState<String>,
    offsetDelegate: MutableState<Long>,
) {
    // A tab shows as selected when the current section equals its id. Its click sets the section
    // and resets the detail offset to 0 in one handler, so the new section never opens at the
    // previous section's offset.
    tabs.forEach { (id, label) ->
        Tab(selected = detailSection(sectionDelegate) == id, onClick = { setDetailSection(sectionDelegate, id); setDetailOffset(offsetDelegate, 0) },
            text = { Text(label) })
    }
}

private fun detailItems(
    rowsDelegate: MutableState<List<JsonObject>>,
    api: SelbemexClient,
    sectionDelegate: MutableState<String>,
    refreshDelegate: MutableIntState,
    lazyColumn: LazyListScope,
) {
    // Detail rows have no key, so they are tracked by position. When a row's callback fires, the
    // refresh counter goes up by one, for example from 3 to 4, which counts as a change for
    // anything reading it.
    lazyColumn.items(detailRows(rowsDelegate)) { row ->
        DetailRow(row, api, detailSection(sectionDelegate)) { setDetailRefresh(refreshDelegate, detailRefresh(refreshDelegate) + 1) }
    }
}

private fun rideExpanded(expandedDelegate: MutableState<Boolean>) = expandedDelegate.value

private fun setRideExpanded(expandedDelegate: MutableState<Boolean>, expanded: Boolean) {
    expandedDelegate.value = expanded
}

@Composable
private fun RowScope.rideToggleLabel(expandedDelegate: MutableState<Boolean>) {
    // The label follows the expanded flag. It offers to hide the detail when the flag is true and
    // to show detail and history when it is false.
    Text(if (rideExpanded(expandedDelegate)) "Ocultar detalle" else "Ver detalle e historial")
}

private fun setUsersSearch(searchDelegate: MutableState<String>, search: String) {
    searchDelegate.value = search
}

private fun setUsersOffset(offsetDelegate: MutableState<Long>, offset: Long) {
    offsetDelegate.value = offset
}

private fun setUsersApp(appDelegate: MutableState<String>, app: String) {
    appDelegate.value = app
}

private fun setUsersActivity(activityDelegate: MutableState<String>, activity: String) {
    activityDelegate.value = activity
}

private fun usersRows(rowsDelegate: MutableState<List<JsonObject>>) = rowsDelegate.value

// Card content for one user: name (or email), contact and apps; the selected user shows in bold.
internal fun UserRowContent(row: JsonObject, selected: MutableState<JsonObject?>?): @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(12.dp)) {
        Text(row.userText("name").ifBlank { row.userText("email") }, fontWeight = if (selected?.value == row) FontWeight.Bold else FontWeight.Medium)
        Text("${row.userText("email")} · ${row.userText("phone").ifBlank { "Sin teléfono" }} · ${userApps(row)}", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun UserRow(row: JsonObject, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick), content = UserRowContent(row, null))
}

// One activity record: a record carrying a ride through UserRideActivity, any other record as its fields.
@Composable
private fun DetailRow(row: JsonObject, api: SelbemexClient, section: String, onChanged: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (row["ride"] is JsonObject) UserRideActivity(api, row, onChanged)
            else row.forEach { (key, value) ->
                val text = if (value is JsonPrimitive) value.contentOrNull.orEmpty() else value.toString()
                Text("$key: ${if (key.endsWith("_at")) userDate(text) else if (key.endsWith("_minor")) userMoney(text) else text}")
            }
        }
    }
}
