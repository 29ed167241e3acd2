/*
 * The operational base's workspace: its freight requests with the request editor that
 * OperationalBaseRequestsCreate publishes, and its freighters with the invitation that
 * OperationalBaseFreightersInvite sends.
 */
package com.selbemex.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbemex.mobile.network.SelbemexClient
import com.selbemex.ui.OperationalCard
import com.selbemex.ui.OperationalEmpty
import com.selbemex.ui.OperationalField
import com.selbemex.ui.OperationalStatus
import com.selbemex.ui.SelbemexFeedback
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlin.math.roundToInt

/**
 * Lets an operational base publish freight requests and invite freighters, under two tabs. Each
 * tab keeps its own remembered state and loads its list once through a LaunchedEffect keyed on
 * Unit. Switching tabs drops the hidden tab from composition, so its state is discarded and its
 * list is fetched again when it is shown. The request editor's fields are passed as MutableState
 * holders to OperationalBaseRequestsCreate, which builds the publish handler. The freighter form
 * passes its holders and an email check to OperationalBaseFreightersInvite. Rows are raw
 * JsonObjects read through userText, userMoney and userDate. The manualSizes keys seed the size
 * map and the manual fields.
 */
private val manualSizes = listOf("length" to "Largo (cm)", "width" to "Ancho (cm)", "height" to "Alto (cm)", "units" to "Unidades")
private val requestAudiences = listOf("own" to "Mis fleteros", "network" to "Red SELBEMEX")

@Composable
fun OperationalBaseWorkspace(api: SelbemexClient) {
    // A plain string, where any value other than "requests" shows the freighters tab.
    var tab by remember { mutableStateOf("requests") }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(tab == "requests", { tab = "requests" }, label = { Text("Pedidos") })
            FilterChip(tab == "freighters", { tab = "freighters" }, label = { Text("Fleteros") })
        }
        if (tab == "requests") OperationalBaseRequests(api) else OperationalBaseFreighters(api)
    }
}

@Composable
private fun OperationalBaseRequests(api: SelbemexClient) {
    // These are kept as MutableState objects rather than delegated vars so they can be handed to
    // OperationalBaseRequestsCreate, which can then write them.
    val rows = remember { mutableStateOf(emptyList<JsonObject>()) }
    val editor = remember { mutableStateOf(false) }
    val pickup = remember { mutableStateOf<VerifiedAddress?>(null) }
    val delivery = remember { mutableStateOf<VerifiedAddress?>(null) }
    val description = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // Either "unit" or "manual". It picks between the occupancy slider and the manual size fields.
    val loadMethod = remember { mutableStateOf("unit") }
    val sizes = remember { mutableStateOf(emptyMap<String, String>()) }
    val loading = remember { mutableStateOf(false) }
    // Starts at half the unit, and the slider keeps it between 0.1 and 1.
    val loadFraction = remember { mutableStateOf(0.5f) }
    val audience = remember { mutableStateOf("own") }
    val scope = rememberCoroutineScope()
    // The list is read at start; OperationalBaseRequestsCreate reads it again after each published
    // request.
    LaunchedEffect(Unit) { api.listRequests().fold({ rows.value = it }, { error.value = it }) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Opening the editor clears the error and sets sizes to an empty string for each
        // manualSizes key, for example {length="", width="", height="", units=""}.
        if (!editor.value) Button(onClick = { editor.value = true; error.value = null; sizes.value = manualSizes.associate { it.first to "" } }) { Text("Nuevo pedido") }
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (editor.value) OperationalCard {
            Text("Nuevo pedido", style = MaterialTheme.typography.titleMedium)
            SelbemexAddressSelector("Origen", api, pickup.value) { pickup.value = it }
            SelbemexAddressSelector("Destino", api, delivery.value) { delivery.value = it }
            OperationalField("Descripción de la carga", description.value, { description.value = it }, singleLine = false)
            OperationalField("Importe ofrecido", amount.value, { amount.value = it })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(loadMethod.value == "unit", { loadMethod.value = "unit" }, label = { Text("Por unidades") })
                FilterChip(loadMethod.value == "manual", { loadMethod.value = "manual" }, label = { Text("Medidas manuales") })
            }
            if (loadMethod.value == "unit") {
                // For example, a fraction of 0.333 shows as 33 % and 0.5 shows as 50 %.
                Text("Ocupación de la unidad: ${(loadFraction.value * 100).roundToInt()} %")
                Slider(loadFraction.value, { loadFraction.value = it }, valueRange = 0.1f..1f)
            } else manualSizes.forEach { (key, label) ->
                OperationalField(label, sizes.value[key].orEmpty(), { sizes.value = sizes.value + (key to it) })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                requestAudiences.forEach { (value, label) -> FilterChip(audience.value == value, { audience.value = value }, label = { Text(label) }) }
            }
            // The one error holder is shown here while the editor is open, and below the button
            // otherwise, so it never appears twice.
            error.value?.let { SelbemexFeedback(it) { error.value = null } }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { editor.value = false }) { Text("Cancelar") }
                // OperationalBaseRequestsCreate is called on each recomposition, and its return
                // value is the click handler. The button is disabled while loading, so a second
                // publish cannot start during one.
                Button(onClick = OperationalBaseRequestsCreate(scope, pickup, delivery, description, amount, error, loadMethod, sizes, loading, api, loadFraction, audience, editor, rows), enabled = !loading.value) { Text("Publicar") }
            }
        } else error.value?.let { SelbemexFeedback(it) { error.value = null } }
        // Hidden while the editor is open, even when the list is empty.
        if (rows.value.isEmpty() && !editor.value) OperationalEmpty("Sin pedidos", "Los pedidos que publique la base aparecerán acá.")
        rows.value.forEach { row ->
            OperationalCard {
                Text(row.userText("description"), style = MaterialTheme.typography.titleMedium)
                Text("${row["pickup"]?.jsonObject?.userText("label")} → ${row["delivery"]?.jsonObject?.userText("label")}")
                // amount_minor is in cents, so "150000" is formatted as 1500.00. Any load_method
                // other than "manual" reads as units.
                Text("Importe: ${userMoney(row.userText("amount_minor"))} · ${if (row.userText("load_method") == "manual") "Medidas manuales" else "Por unidades"}")
                (row["manual_load"] as? JsonObject)?.let { load ->
                    Text("Volumen: ${load.userText("occupied_volume_m3").toDoubleOrNull()?.let { "%.3f m³".format(Locale.forLanguageTag("es-AR"), it) } ?: "sin calcular"}")
                    // Each quotation gets one small line with its insurer and its premium in
                    // cents.
                    load["quotations"]?.jsonArray?.forEach { Text("Seguro ${it.jsonObject.userText("insurer")}: ${userMoney(it.jsonObject.userText("premium_minor"))}", style = MaterialTheme.typography.bodySmall) }
                }
                // Only "published" is translated, and any other status code is shown as it
                // arrives.
                OperationalStatus(if (row.userText("status") == "published") "Publicado" else row.userText("status"))
            }
        }
    }
}

@Composable
private fun OperationalBaseFreighters(api: SelbemexClient) {
    val rows = remember { mutableStateOf(emptyList<JsonObject>()) }
    val email = remember { mutableStateOf("") }
    val label = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The freighter list is read once, when this tab enters composition.
    LaunchedEffect(Unit) { api.listOperationalBaseFreighters().fold({ rows.value = it }, { error.value = it }) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OperationalCard {
            Text("Invitar fletero", style = MaterialTheme.typography.titleMedium)
            // The input is trimmed on every keystroke, so leading and trailing spaces cannot be
            // kept.
            OperationalField("Email del fletero", email.value, { email.value = it.trim() })
            OperationalField("Etiqueta", label.value, { label.value = it })
            val emailValid = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email.value)
            Button(onClick = OperationalBaseFreightersInvite(emailValid, scope, error, loading, notice, api, email, label, rows), enabled = !loading.value) { Text("Invitar") }
            error.value?.let { SelbemexFeedback(it) { error.value = null } }
            notice.value?.let { SelbemexFeedback(it) { notice.value = null } }
        }
        if (rows.value.isEmpty()) OperationalEmpty("Sin fleteros", "Los fleteros invitados por la base aparecerán acá.")
        rows.value.forEach { row ->
            OperationalCard {
                Text(row.userText("email"), style = MaterialTheme.typography.titleMedium)
                if (row.userText("label").isNotBlank()) Text(row.userText("label"))
                // Any status other than "invited" is shown as Activo.
                OperationalStatus(if (row.userText("status") == "invited") "Invitación enviada" else "Activo")
            }
        }
    }
}
