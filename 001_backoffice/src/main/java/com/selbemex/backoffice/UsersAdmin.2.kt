/*
 * Shows an admin screen listing user accounts from the users admin endpoint, filtered by a text
 * search and two groups of filter chips and paged by an offset. Any change to the search, a
 * filter, the offset or the refresh counter restarts one LaunchedEffect. It clears the list, waits
 * briefly while a search term is present, then stores the returned items and total in state.
 * Choosing a row replaces the whole screen with UserDetail, and closing it clears the selection
 * and bumps the refresh counter so the list reloads.
 */
package com.selbemex.backoffice

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbemex.mobile.network.SelbemexClient
import io.ktor.http.HttpMethod
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.coroutines.CancellationException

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
    selected?.let { user -> key(userText(user, "id")) { UserDetail(api, user) { selected = null; refresh++ } }; return }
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
                Text(userText(user, "id"), Modifier.fillMaxWidth().clickable { selected = user })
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
