/*
 * Renders the administration dashboard for one section and holds the loader behind it.
 * AdministrationDashboard keeps its screen state in remembered MutableState holders and passes
 * them to the suspend function load. load fetches a page from /v1/admin/<resource>, then replaces
 * or appends rows, stores the next cursor and toggles loading and error. Row buttons and dialogs
 * call SelbemexClient methods in the composition's coroutine scope, and most of them call load
 * again on success so the list shows the change. Values reach the screen through adminLabel and
 * adminValue, which map keys to Spanish labels and turn amounts ending in _minor into es-AR
 * currency text. Smaller composables and setter helpers work on the same kind of state holders,
 * passed in by reference.
 */
package com.selbemex.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbemex.mobile.network.SelbemexClient
import com.selbemex.ui.SelbemexFeedback
import io.ktor.http.HttpMethod
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

// Draws the dashboard for a section: it chooses the resource list, keeps
// the screen state, starts the first load and lays out the chips, actions and dialogs.
@Composable
fun AdministrationDashboard(api: SelbemexClient, section: String) {
    // Each section maps to a fixed list of admin resource names, used both as chips and as the
    // path segment for load. An unknown section gets an empty list: the screen then shows only the
    // placeholder text, and resource stays an empty string, so no load starts.
    val resources = when(section) {
        "summary" -> listOf("base-workspaces", "requests", "bases", "demands", "journeys", "links")
        "people" -> listOf("base-workspaces", "requests", "bases", "freighters", "links")
        "freight" -> listOf("journeys", "freighters")
        "requests" -> listOf("demands")
        "zones" -> listOf("zones")
        else -> emptyList()
    }
    // resource, rows and cursor are remembered with section as the key. A new section therefore
    // resets the chip to its first resource, clears the rows and drops the cursor.
    val resource = remember(section) { mutableStateOf(resources.firstOrNull().orEmpty()) }
    val rows = remember(section) { mutableStateOf(emptyList<JsonObject>()) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    // An empty cursor means there is no further page. load writes next_cursor here, and the Cargar
    // más button is shown only while this value is non-empty.
    val cursor = remember(section) { mutableStateOf("") }
    // form names the open base dialog: null hides it, "base" creates a base and "base-owner" edits
    // an existing one.
    val form = remember { mutableStateOf<String?>(null) }
    // owner keeps the email the edited base had when Editar was pressed. This lets updateBaseOwner
    // identify the base even after the email field is changed in the dialog.
    val owner = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val cuit = remember { mutableStateOf("") }
    // The two zone dialogs have separate flags but share selectedZones, so each opener clears or
    // prefills the selection before showing its dialog.
    val assigningZones = remember { mutableStateOf(false) }
    val assigningFreighterZones = remember { mutableStateOf(false) }
    val freighterZoneEmail = remember { mutableStateOf("") }
    // These are the zone names offered in the per-freighter dialog. They are built from the
    // clicked row and the loaded zone rows when Asignar zonas is pressed.
    val availableZones = remember { mutableStateOf(emptyList<String>()) }
    val selectedZones = remember { mutableStateOf(emptySet<String>()) }
    // Holds the owner and email of the freighter whose dossier is open; null keeps the dossier
    // dialog closed.
    val dossierFreighter = remember { mutableStateOf<Pair<String, String>?>(null) }
    val scope = rememberCoroutineScope()
    // The effect restarts whenever the selected resource changes, which cancels a load still
    // running for the previous one. base-workspaces is skipped because that chip shows
    // BaseReviewsPanel instead of the row list, and an empty resource loads nothing.
    LaunchedEffect(resource.value) {
        if (resource.value.isNotEmpty() && resource.value != "base-workspaces") load(api, loading, error, resource, cursor, rows)
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (resources.isEmpty()) Text("Este módulo aún no tiene operaciones habilitadas.")
        else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The chip label is the raw resource name, except base-workspaces, which shows as
                // Sedes. Clicking a chip only sets resource; the LaunchedEffect above performs the
                // fetch.
                resources.forEach { item -> FilterChip(selected = resource.value == item, onClick = { resource.value = item }, label = { Text(if (item == "base-workspaces") "Sedes" else item) }) }
                // A manual refresh reloads the first page (more is false) and replaces the rows.
                // The button is disabled while a load is running, so two loads cannot both be
                // started from it.
                OutlinedButton(onClick = { scope.launch { load(api, loading, error, resource, cursor, rows) } }, enabled = !loading.value) { Text("Actualizar") }
                // Opening the create dialog clears the three text fields, so values left over from
                // an earlier edit do not appear in a new base.
                if (resource.value == "bases") Button(onClick = { form.value = "base"; email.value = ""; name.value = ""; cuit.value = "" }) { Text("Agregar base") }
                // The general zone dialog starts with an empty email and no selection. Its chips
                // come from the zone rows currently loaded.
                if (resource.value == "zones") Button(onClick = { assigningZones.value = true; email.value = ""; selectedZones.value = emptySet() }) { Text("Zonas") }
            }
            // base-workspaces replaces the error bar, the list and the paging with
            // BaseReviewsPanel, which receives only api.
            if (resource.value == "base-workspaces") BaseReviewsPanel(api)
            else {
                // Dismissing the feedback clears error. The same error value is also shown inside
                // the base form dialog.
                error.value?.let { SelbemexFeedback(it) { error.value = null } }
                if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                // The empty-list message is held back while loading, so it does not flash during
                // the first fetch.
                if (rows.value.isEmpty() && !loading.value) Text("No hay registros para mostrar.")
                // weight(1f) gives the list the height left in the outer column, and the list
                // scrolls inside that space.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each row is a card with its fields plus the buttons for the current
                    // resource. Editar copies the row's email into both owner and the editable
                    // email, then opens base-owner. Aprobar and Rechazar reload on success, while
                    // Restablecer only reports failures. Asignar zonas merges the row's
                    // assigned_zones with every loaded zone name, removes duplicates and
                    // preselects the assigned ones. For example, assigned [A] with rows named A
                    // and B offers A and B, with only A checked.
                    rows.value.forEach { row -> Card(Modifier.fillMaxWidth()) { Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) { ResourceRowContent(row); if (resource.value == "bases") OutlinedButton(onClick = { owner.value = row.string("email"); email.value = row.string("email"); name.value = row.string("name"); cuit.value = row.string("cuit"); form.value = "base-owner" }) { Text("Editar") }; if (resource.value == "links") OutlinedButton(onClick = { scope.launch { runCatching { api.approveLinkRequest(row.id) }.onSuccess { load(api, loading, error, resource, cursor, rows) }.onFailure { error.value = it.message ?: "No se pudo aprobar." } } }) { Text("Aprobar") }; if (resource.value == "links") OutlinedButton(onClick = { scope.launch { runCatching { api.denyLinkRequest(row.id) }.onSuccess { load(api, loading, error, resource, cursor, rows) }.onFailure { error.value = it.message ?: "No se pudo rechazar." } } }) { Text("Rechazar") }; if (resource.value == "bases") OutlinedButton(onClick = { scope.launch { runCatching { api.resetBaseOwnerPassword(row.string("email")) }.onFailure { error.value = it.message ?: "No se pudo restablecer la contraseña." } } }) { Text("Restablecer") }; if (resource.value == "zones") OutlinedButton(onClick = { assigningFreighterZones.value = true; freighterZoneEmail.value = row.string("email"); availableZones.value = (row.stringList("assigned_zones") + rows.value.map { it.string("name") }).distinct(); selectedZones.value = row.stringList("assigned_zones").toSet() }) { Text("Asignar zonas") }; if (resource.value == "freighters") {
                                            // Activar and Pausar send the status text active or
                                            // paused for the row's email, then reload so the new
                                            // state appears.
                                            OutlinedButton(onClick = { scope.launch { runCatching { api.updateFreighterAvailability(row.string("email"), "active") }.onSuccess { load(api, loading, error, resource, cursor, rows) }.onFailure { error.value = it.message ?: "No se pudo activar el transportista." } } }) { Text("Activar") }
                                            OutlinedButton(onClick = { scope.launch { runCatching { api.updateFreighterAvailability(row.string("email"), "paused") }.onSuccess { load(api, loading, error, resource, cursor, rows) }.onFailure { error.value = it.message ?: "No se pudo pausar el transportista." } } }) { Text("Pausar") }
                                            // Expediente stores the row's owner and email, which
                                            // opens FreighterDossierDialog below.
                                            OutlinedButton(onClick = { dossierFreighter.value = row.string("owner") to row.string("email") }) { Text("Expediente") }
                                        } } } }
                    // Cargar más calls load with more = true, so the request carries
                    // ?after=<cursor> and the new page is appended to the rows already shown.
                    if (cursor.value.isNotEmpty()) TextButton(onClick = { scope.launch { load(api, loading, error, resource, cursor, rows, true) } }, enabled = !loading.value) { Text("Cargar más") }
                }
            }
        }
    }
    // The dialog is shown while form is non-null. Guardar trims the fields and calls createBase
    // for "base", or updateBaseOwner with the unedited owner email for "base-owner". On success it
    // closes and reloads. On failure it stays open and writes error, which appears inline under
    // the fields.
    form.value?.let { kind -> AlertDialog(onDismissRequest = { form.value = null }, confirmButton = { Button(onClick = { scope.launch { runCatching { when (kind) { "base" -> api.createBase(email.value.trim(), name.value.trim(), cuit.value.trim()); "base-owner" -> api.updateBaseOwner(owner.value, email.value.trim(), name.value.trim(), cuit.value.trim()) } }.fold({ form.value = null; load(api, loading, error, resource, cursor, rows) }, { error.value = it.message ?: "No se pudo guardar." }) } }) { Text("Guardar") } }, dismissButton = { TextButton(onClick = { form.value = null }) { Text("Cancelar") } }, title = { Text(if (kind == "base") "Agregar base" else "Editar base") }, text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { OutlinedTextField(email.value, { email.value = it }, label = { Text("Correo de acceso") }, singleLine = true, modifier = Modifier.fillMaxWidth()); OutlinedTextField(name.value, { name.value = it }, label = { Text("Nombre de la base") }, singleLine = true, modifier = Modifier.fillMaxWidth()); OutlinedTextField(cuit.value, { cuit.value = it }, label = { Text("CUIT/CUIL de la empresa") }, singleLine = true, modifier = Modifier.fillMaxWidth()); error.value?.let { SelbemexFeedback(it, false) } } }) }
    // The general zone dialog sends the selected zone names for the typed email. It shows a chip
    // for every loaded row with a non-empty name. On success it only closes and does not reload
    // the list.
    if (assigningZones.value) AlertDialog(onDismissRequest = { assigningZones.value = false }, confirmButton = { Button(onClick = { scope.launch { runCatching { api.assignFreighterZones(email.value, selectedZones.value) }.fold({ assigningZones.value = false }, { error.value = it.message ?: "No se pudieron asignar las zonas." }) } }) { Text("Guardar") } }, dismissButton = { TextButton(onClick = { assigningZones.value = false }) { Text("Cancelar") } }, title = { Text("Asignar zonas") }, text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { TextField(email.value, { email.value = it }, label = { Text("Correo transportista") }, singleLine = true, modifier = Modifier.fillMaxWidth()); rows.value.forEach { zone -> zone.string("name").takeIf { it.isNotEmpty() }?.let { label -> FilterChip(selected = selectedZones.value.contains(label), onClick = { selectedZones.value = if (selectedZones.value.contains(label)) selectedZones.value - label else selectedZones.value + label }, label = { Text(label) }) } } } } )
    // The per-freighter dialog sends the selected names for the email captured from the row. It
    // closes and reloads on success, and on failure it stays open with error set.
    if (assigningFreighterZones.value) {
        AlertDialog(onDismissRequest = { assigningFreighterZones.value = false }, confirmButton = { Button(onClick = { scope.launch { runCatching { api.assignFreighterZones(freighterZoneEmail.value, selectedZones.value) }.fold({ assigningFreighterZones.value = false; load(api, loading, error, resource, cursor, rows) }, { error.value = it.message ?: "No se pudieron asignar las zonas." }) } }) { Text("Guardar") } }, dismissButton = { TextButton(onClick = { assigningFreighterZones.value = false }) { Text("Cancelar") } }, title = { Text("Asignar zonas al transportista") }, text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(freighterZoneEmail.value); availableZones.value.forEach { zone -> FilterChip(selected = selectedZones.value.contains(zone), onClick = { selectedZones.value = if (selectedZones.value.contains(zone)) selectedZones.value - zone else selectedZones.value + zone }, label = { Text(zone) }) } } } )
    }
    // Destructures the pair into owner and email for the dossier dialog; the dialog's dismiss
    // callback sets the state back to null.
    dossierFreighter.value?.let { (owner, freighterEmail) -> FreighterDossierDialog(api, owner, freighterEmail) { dossierFreighter.value = null } }
}

// Spanish labels and value formatting for the administration dashboard,
// and the loader that fetches a page of admin rows into the dashboard's state.

private val adminResources = listOf(
    "base-workspaces",
    "requests",
    "bases",
    "freighters",
    "demands",
    "journeys",
    "links",
)

private val movementResources = listOf("demands", "journeys", "links")

private val customerResources = setOf("journeys", "links")

/**
 * The map is built on each call, and any key not in it is returned unchanged. For example, a field
 * named id is labelled "id".
 */
private fun adminLabel(key: String): String = mapOf(
    "base-workspaces" to "Altas móviles",
    "requests" to "Solicitudes de perfil",
    "bases" to "Bases",
    "freighters" to "Fleteros",
    "demands" to "Pedidos",
    "journeys" to "Jornadas",
    "links" to "Vínculos",
    "zones" to "Zonas",
    "zone_ids" to "Zonas asignadas",
    "name" to "Nombre",
    "code" to "Código",
    "level" to "Nivel",
    "email" to "Correo",
    "status" to "Estado",
    "customer_name" to "Cliente",
    "service_date" to "Fecha",
    "commitment_count" to "Trabajos",
    "offered_amount_minor" to "Importe ofrecido",
    "receivable_minor" to "Por cobrar",
    "collected_minor" to "Cobrado",
    "operator_email" to "Fletero",
    "base_name" to "Base",
)[key] ?: key

/**
 * The object case is checked first, so a nested object is flattened recursively into "Label:
 * value" pairs joined by " · ", even under a _minor key. A _minor amount is divided by 100 before
 * es-AR currency formatting: 123450 is shown as 1234.50 in that locale's money style. A missing or
 * non-numeric amount shows as 0.
 */
private fun adminValue(key: String, value: JsonElement): String = when {
    value is JsonObject -> value.entries.joinToString(" · ") {
        "${adminLabel(it.key)}: ${adminValue(it.key, it.value)}"
    }
    // Amounts are stored in minor units (cents)
    key.endsWith("_minor") -> NumberFormat.getCurrencyInstance(
        Locale.forLanguageTag("es-AR"),
    ).format((value.jsonPrimitive.longOrNull ?: 0L) / 100.0)
    // Primitives use content, so strings appear without quotes; arrays fall through to toString
    // and appear as JSON text.
    value is JsonPrimitive -> value.content
    else -> value.toString()
}

private val profileRequestResources = setOf("base-workspaces", "requests")

/**
 * load returns nothing and writes into the caller's state holders instead. It sets loading and
 * clears error first, and the finally block clears loading whether the request succeeds or throws.
 * Any exception, including a malformed response, produces the same generic message.
 */
suspend fun load(
    api: SelbemexClient,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    resource: MutableState<String>,
    cursor: MutableState<String>,
    rows: MutableState<List<JsonObject>>,
    more: Boolean = false,
) {
    loading.value = true
    error.value = null
    try {
        // The cursor is added as the after query parameter only when more is true; a first-page
        // load ignores any stored cursor.
        val response = api.request(
            HttpMethod.Get,
            "/v1/admin/${resource.value}${if (more) "?after=${cursor.value}" else ""}",
        )
        // A missing items key gives an empty page. An element that is not an object makes
        // jsonObject throw, and the whole page is then treated as an error.
        val received = response["items"]?.jsonArray
            ?.map { it.jsonObject }
            .orEmpty()
        // Paging appends and a refresh replaces. With 20 rows shown and 20 received, more gives 40
        // rows, while a refresh leaves only the new 20.
        rows.value = if (more) rows.value + received else received
        // A missing next_cursor clears the cursor, which hides Cargar más.
        cursor.value = response["next_cursor"]?.jsonPrimitive?.content.orEmpty()
    } catch (_: Exception) {
        error.value = "No se pudo consultar la información."
    } finally {
        loading.value = false
    }
}

/**
 * Sets the form kind to invite, puts the row's owner_id (or an empty string if it is absent) into
 * owner and clears the email field for typing.
 */
private fun prepareInvite(
    row: JsonObject,
    form: MutableState<String?>,
    owner: MutableState<String>,
    email: MutableState<String>,
) {
    setForm(form, "invite")
    setOwner(owner, row["owner_id"]?.jsonPrimitive?.content.orEmpty())
    setEmail(email, "")
}

/**
 * The email and the row's zone_ids are set right away, before zone options are fetched in a
 * coroutine on scope. Entries of zone_ids that are JSON null are dropped.
 */
private fun prepareFreighterZones(
    row: JsonObject,
    scope: CoroutineScope,
    freighterZoneEmail: MutableState<String>,
    selectedZones: MutableState<Set<String>>,
    loading: MutableState<Boolean>,
    api: SelbemexClient,
    availableZones: MutableState<List<JsonObject>>,
    assigningFreighterZones: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    setFreighterZoneEmail(freighterZoneEmail, row["email"]?.jsonPrimitive?.content.orEmpty())
    val zoneIds = row["zone_ids"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }?.toSet().orEmpty()
    setSelectedZones(selectedZones, zoneIds)
    scope.launch {
        loadFreighterZones(
            api, loading, availableZones, assigningFreighterZones, error,
        )
    }
}

/**
 * A missing owner or email becomes an empty string, so the stored pair is always non-null.
 */
private fun prepareDossierFreighter(
    row: JsonObject,
    dossierFreighter: MutableState<Pair<String, String>?>,
) {
    setDossierFreighter(
        dossierFreighter,
        row["owner"]?.jsonPrimitive?.content.orEmpty() to row["email"]?.jsonPrimitive?.content.orEmpty(),
    )
}

/**
 * Each click launches submitInvitation with all the form holders. The button is enabled only when
 * not loading and the email contains @. For kind base, the name must also have at least 2
 * characters and the CUIT exactly 11: name "Ab" with 20123456789 passes, but a 10-digit CUIT does
 * not. Because && binds tighter than ||, the name and CUIT checks apply only to base.
 */
@Composable
private fun SubmitButton(
    scope: CoroutineScope,
    api: SelbemexClient,
    kind: String,
    resource: MutableState<String>,
    cursor: MutableState<String>,
    rows: MutableState<List<JsonObject>>,
    loading: MutableState<Boolean>,
    owner: MutableState<String?>,
    email: MutableState<String>,
    name: MutableState<String>,
    cuit: MutableState<String>,
    form: MutableState<String?>,
    error: MutableState<String?>,
) {
    // The click lambda is rebuilt only when scope, api, kind, resource, cursor or rows change. It
    // reads the holders' current values only when clicked.
    val submitInvite = remember(scope, api, kind, resource, cursor, rows) {
        {
            scope.launch {
                submitInvitation(
                    api,
                    loading,
                    kind,
                    owner,
                    email,
                    name,
                    cuit,
                    form,
                    error,
                    resource,
                    cursor,
                    rows,
                )
            }
        }
    }
    Button(
        enabled = !isLoading(loading) &&
            currentEmail(email).contains('@') &&
            (
                kind != "base" ||
                    currentName(name).length >= 2 &&
                    currentCuit(cuit).length == 11
                ),
        onClick = { submitInvite() },
    ) { SubmitButtonLabel(kind) }
}

@Composable
private fun RowScope.SubmitButtonLabel(kind: String) {
    Text(if (kind == "base") "Crear base" else "Invitar")
}

/**
 * Closing sets form to null. The lambda is remembered without keys, so it keeps the holder passed
 * on first composition.
 */
@Composable
private fun ResetFormButton(form: MutableState<String?>) {
    val closeForm = remember { { setForm(form, null) } }
    TextButton(
        onClick = closeForm,
    ) { Text("Cancelar") }
}

@Composable
private fun DialogTitle(kind: String) {
    Text(if (kind == "base") "Crear Base operativa" else "Invitar fletero")
}

// Zone selection column with its email field and checkboxes, and the button
// that assigns the chosen zones.
@Composable
private fun AdministrationZonesContent(
    email: MutableState<String>,
    rows: MutableState<List<JsonObject>>,
    selectedZones: MutableState<Set<String>>,
) {
    // Width and maximum height are fixed at 520 dp and the column scrolls, so long zone lists stay
    // within that box.
    Column(
        Modifier.width(520.dp).heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Leading and trailing spaces are dropped as they are typed, so the stored email never
        // starts or ends with a space.
        OutlinedTextField(
            email.value,
            { email.value = it.trim() },
            Modifier.fillMaxWidth(),
            label = { Text("Email fletero") },
            singleLine = true,
        )
        Text("Zonas permitidas", fontWeight = FontWeight.Bold)
        // Selection uses the zone id, not the name. Every row without an id maps to the empty
        // string, so all such rows check and uncheck together.
        rows.value.forEach { row ->
            val id = row["id"]?.jsonPrimitive?.content ?: ""
            Row(verticalAlignment = Alignment.Top) {
                Checkbox(
                    selectedZones.value.contains(id),
                    { on ->
                        selectedZones.value =
                            if (on) selectedZones.value + id else selectedZones.value - id
                    },
                )
                Text(row["name"]?.jsonPrimitive?.content ?: "", Modifier.padding(top = 12.dp))
            }
        }
    }
}

/**
 * The button is enabled only when idle with at least one zone selected. A click hands every holder
 * to assignFreighterZones in scope.
 */
@Composable
private fun AssignFreighterZonesButton(
    scope: CoroutineScope,
    api: SelbemexClient,
    resource: MutableState<String>,
    cursor: MutableState<String>,
    rows: MutableState<List<JsonObject>>,
    loading: MutableState<Boolean>,
    freighterZoneEmail: MutableState<String>,
    selectedZones: MutableState<Set<String>>,
    assigningFreighterZones: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    Button(
        {
            scope.launch {
                assignFreighterZones(
                    loading, api, freighterZoneEmail, selectedZones, assigningFreighterZones, error, resource, cursor, rows,
                )
            }
        },
        enabled = !loading.value && selectedZones.value.isNotEmpty(),
    ) { Text("Asignar zonas") }
}

// One record of the administration dashboard: its key/value texts on the left
// and the actions available for the current resource on the right.
@Composable
private fun ColumnScope.AdministrationRecordRow(row: JsonObject, scope: CoroutineScope, api: SelbemexClient, resource: MutableState<String>, userForm: MutableState<String?>, userOwnerId: MutableState<String>, userEmail: MutableState<String>, freighterZoneEmail: MutableState<String>, selectedZones: MutableState<Set<String>>, loading: MutableState<Boolean>, availableZones: MutableState<List<JsonObject>>, assigningFreighterZones: MutableState<Boolean>, error: MutableState<String?>, dossierFreighterId: MutableState<Pair<String, String>?>, requestName: MutableState<String>, requestCuit: MutableState<String>) {
    Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(Modifier.weight(1f)) {
            // Identifier and owner fields are not shown to the administrator.
            row.filterKeys { it !in listOf("_id", "owner_id", "operator_id", "base_owner_id", "requester_id", "owner") }.forEach { (key, value) ->
                Text("${adminLabel(key)}: ${adminValue(key, value)}")
            }
        }
        // 📥 prepares the invite form for this base row.
        if (resource.value == "bases") {
            OutlinedButton(onClick = { prepareInvite(row, userForm, userOwnerId, userEmail) }) { Text("📥") }
        }
        if (resource.value == "freighters") {
            // For freighter rows, 📍 preselects the row's zone ids and starts fetching zone
            // options, and 📄 sets the dossier pair.
            OutlinedButton(onClick = { prepareFreighterZones(row, scope, freighterZoneEmail, selectedZones, loading, api, availableZones, assigningFreighterZones, error) }) { Text("📍") }
        }
        if (resource.value == "freighters") {
            OutlinedButton(onClick = { prepareDossierFreighter(row, dossierFreighterId) }) { Text("📄") }
        }
        // The →🏪 button appears for request rows whose nested request status is anything other
        // than approved, including a row with no request or no status.
        if (resource.value == "requests" && row["request"]?.jsonObject?.get("status")?.jsonPrimitive?.content != "approved") {
            OutlinedButton(onClick = {
                // Prefill the base form with the data of the request.
                val request = row["request"]?.jsonObject
                userForm.value = "base"
                userEmail.value = request?.get("email")?.jsonPrimitive?.content ?: ""
                requestName.value = request?.get("name")?.jsonPrimitive?.content ?: ""
                requestCuit.value = request?.get("cuit")?.jsonPrimitive?.content ?: ""
            }) { Text("→🏪") }
        }
    }
}

// One part of the AdministrationDashboard screen: the fields for
// the base or carrier invitation form, the invite button and the dismiss button.

@Composable
private fun BaseOrCarrierFields(
    kind: String,
    emailState: MutableState<String>,
    nameState: MutableState<String>,
    cuitState: MutableState<String>,
    errorState: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Any kind other than base gets the freighter invitation text and only the email field.
        Text(if (kind == "base") {
            "La base se habilitará sobre una cuenta existente de SELBEMEX."
        } else {
            "El fletero recibirá una invitación en la campana de la app."
        })

        // The email is trimmed on each change, like the zone dialog's email field.
        OutlinedTextField(
            value = emailState.value,
            onValueChange = {
                emailState.value = it.trim()
            },
            label = { Text("Email del titular") },
            singleLine = true,
        )

        if (kind == "base") {
            OutlinedTextField(
                value = nameState.value,
                onValueChange = { nameState.value = it },
                label = { Text("Nombre de la empresa") },
            )

            // The field shows formatCUIT of the stored digits, while cuitState holds the digits
            // alone. Hyphens the user sees are therefore never stored: editing "20-123" stores
            // 20123.
            OutlinedTextField(
                value = formatCUIT(cuitState.value),
                onValueChange = { value ->
                    // Keep only the digits, at most the 11 of a CUIT
                    val digits = value.filter(Char::isDigit).take(11)
                    cuitState.value = digits
                },
                label = { Text("CUIT") },
            )
        }

        errorState.value?.let { message ->
            SelbemexFeedback(message)
        }
    }
}

/**
 * The button is enabled only when idle, the email contains @ and at least one zone is selected.
 * The click lambda is remembered on scope and api only, and it passes the holders to
 * assignZoneAdministrators.
 */
@Composable
private fun InviteButton(
    scope: CoroutineScope,
    api: SelbemexClient,
    loadingState: MutableState<Boolean>,
    emailState: MutableState<String>,
    selectedZonesState: MutableState<Set<String>>,
    assigningZonesState: MutableState<Boolean>,
    errorState: MutableState<String>,
) {
    val onClick: () -> Unit = remember(scope, api) {
        {
            scope.launch {
                assignZoneAdministrators(
                    loading = loadingState,
                    api = api,
                    email = emailState,
                    selectedZones = selectedZonesState,
                    assigningZones = assigningZonesState,
                    error = errorState,
                )
            }
        }
    }
    Button(
        onClick = onClick,
        enabled = !loadingState.value && emailState.value.contains('@') && selectedZonesState.value.isNotEmpty(),
    ) {
        Text("Enviar invitación")
    }
}

@Composable
private fun CloseZonesButton(
    assigningZonesState: MutableState<Boolean>,
) {
    val onClick = remember { { assigningZonesState.value = false } }
    TextButton(onClick = onClick) {
        Text("Cancelar")
    }
}

@Composable
private fun CancelFreighterZonesButton(assigningFreighterZones: MutableState<Boolean>) {
    TextButton(onClick = { assigningFreighterZones.value = false }) { Text("Cancelar") }
}

@Composable
private fun FreighterZoneForm(
    freighterZoneEmail: MutableState<String>,
    freighterZoneOptions: MutableState<List<JsonObject>>,
    selectedFreighterZoneIds: MutableState<Set<String>>
) {
    Column(
        modifier = Modifier.width(520.dp).heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(freighterZoneEmail.value)
        Text("Sólo verá pedidos cuyo retiro y entrega estén dentro de alguna zona asignada.")
        // Checkboxes track zone ids. A missing name or level becomes empty, so a zone named North
        // without a level reads "North · ".
        freighterZoneOptions.value.forEach { zone ->
            val id = zone["id"]?.jsonPrimitive?.content.orEmpty()
            Row {
                Checkbox(
                    checked = id in selectedFreighterZoneIds.value,
                    onCheckedChange = { checked ->
                        selectedFreighterZoneIds.value = if (checked) selectedFreighterZoneIds.value + id else selectedFreighterZoneIds.value - id
                    }
                )
                // Zone label shown as "name · level"
                Text(zone["name"]?.jsonPrimitive?.content.orEmpty() + " · " + zone["level"]?.jsonPrimitive?.content.orEmpty(), modifier = Modifier.padding(top = 12.dp))
            }
        }
    }
}

/**
 * Unlike adminValue, this never formats _minor amounts or flattens objects: primitives show their
 * content and anything else shows its JSON text.
 */
private fun Map.Entry<String, JsonElement>.adminValueText(): CharSequence {
    val element = value
    return "${adminLabel(key)}: " + if (element is JsonPrimitive) element.content else element.toString()
}

private fun JsonObject.string(key: String) = userText(key)

/**
 * Returns an empty list when the key is missing or not an array, and drops entries that are
 * objects, arrays or null: ["A", null, {}] gives ["A"].
 */
private fun JsonObject.stringList(key: String) = (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

private val JsonObject.id: String get() = userText("id")

// One record's fields through the dashboard's labels and value format; identifier and owner fields
// are not shown.
@Composable
private fun RowScope.ResourceRowContent(row: JsonObject) {
    Column(Modifier.weight(1f)) {
        // Only the listed keys are hidden, so a field named id is still shown, as is any other
        // key.
        row.filterKeys { it !in listOf("_id", "owner_id", "operator_id", "base_owner_id", "requester_id", "owner") }.forEach { (key, value) ->
            Text("${adminLabel(key)}: ${adminValue(key, value)}")
        }
    }
}

// Groups the digits of a CUIT as it is typed: 20123456789 shows as 20-12345678-9.
private fun formatCUIT(digits: String): String = when {
    // Up to two digits show with no hyphen, and 3 to 10 digits get one hyphen after the second
    // (2012345 becomes 20-12345). From the 11th digit on, the rest goes after a second hyphen.
    digits.length <= 2 -> digits
    digits.length <= 10 -> "${digits.take(2)}-${digits.drop(2)}"
    else -> "${digits.take(2)}-${digits.substring(2, 10)}-${digits.drop(10)}"
}

private fun setForm(form: MutableState<String?>, value: String?) {
    form.value = value
}

private fun setOwner(owner: MutableState<String>, value: String) {
    owner.value = value
}

private fun setEmail(email: MutableState<String>, value: String) {
    email.value = value
}

private fun setFreighterZoneEmail(freighterZoneEmail: MutableState<String>, value: String) {
    freighterZoneEmail.value = value
}

private fun setSelectedZones(selectedZones: MutableState<Set<String>>, value: Set<String>) {
    selectedZones.value = value
}

private fun setDossierFreighter(dossierFreighter: MutableState<Pair<String, String>?>, value: Pair<String, String>?) {
    dossierFreighter.value = value
}

private fun isLoading(loading: MutableState<Boolean>) = loading.value

private fun currentEmail(email: MutableState<String>) = email.value

private fun currentName(name: MutableState<String>) = name.value

private fun currentCuit(cuit: MutableState<String>) = cuit.value
