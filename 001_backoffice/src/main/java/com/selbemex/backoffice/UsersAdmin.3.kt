/*
 * Shows one user's back-office detail: a header built from the user JSON, a row of activity tabs,
 * and then either the support screen or a paged list loaded from the admin activity endpoint.
 * Three remembered values (section, offset and a refresh counter) are the keys of one
 * LaunchedEffect, so changing any of them reruns the request. That request fills rows and total
 * and sets busy and error. The tabs, the paging buttons and the refresh button write those keys.
 */
package com.selbemex.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbemex.mobile.network.SelbemexClient
import io.ktor.http.HttpMethod
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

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
            val r = api.request(HttpMethod.Get, "/v1/admin/users/${userText(user, "id")}/activity?section=${section.value}&offset=${offset.value}")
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
                Text(userText(user, "name").ifBlank { userText(user, "email") }, style = MaterialTheme.typography.headlineSmall)
            }
            Text("${userText(user, "email")} · ${userText(user, "phone").ifBlank { "Sin teléfono" }} · ${userApps(user)}")
            if (!driver) {
                Text(
                    "Alta: ${userDate(userText(user, "created_at"))} · ${userText(user, "rides")} solicitudes · " +
                        "Última solicitud: ${userDate(userText(user, "last_ride"))}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The position of the current section in tabs, which tells the tab row which tab to
        // highlight.
        val sectionIndex = tabs.indexOfFirst { it.first == section.value }
        ScrollableTabRow(selectedTabIndex = sectionIndex, edgePadding = 0.dp) {
            for ((id, label) in tabs) {
                TabContent(section, offset, tabs, id, label)
            }
        }
        if (section.value == "support") {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                SupportAdmin(api, userText(user, "id"), userText(user, "email"))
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
                userDetailRows(rows, api, section, refresh, this)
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
