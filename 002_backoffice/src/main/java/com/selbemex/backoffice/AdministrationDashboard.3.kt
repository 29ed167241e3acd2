package com.selbemex.backoffice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selbemex.mobile.network.SelbemexClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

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
        assignFreighterZones(
            loading, api, availableZones, assigningFreighterZones, error,
        )
    }
}

private fun prepareDossierFreighter(
    row: JsonObject,
    dossierFreighter: MutableState<Pair<String, String>?>,
) {
    setDossierFreighter(
        dossierFreighter,
        row["owner"]?.jsonPrimitive?.content.orEmpty() to row["email"]?.jsonPrimitive?.content.orEmpty(),
    )
}

@Composable
private fun SubmitButton(
    scope: CoroutineScope,
    api: SelbemexClient,
    kind: String,
    resource: MutableState<JsonObject?>,
    cursor: MutableState<String?>,
    rows: MutableState<List<JsonObject>>,
    loading: MutableState<Boolean>,
    owner: MutableState<String>,
    email: MutableState<String>,
    name: MutableState<String>,
    cuit: MutableState<String>,
    form: MutableState<String?>,
    error: MutableState<String?>,
) {
    val submitInvite = remember(scope, api, kind, resource, cursor, rows) {
        {
            scope.launch {
                submitInvitation(
                    loading,
                    api,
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
        onClick = submitInvite,
    ) { SubmitButtonLabel(kind) }
}

@Composable
private fun RowScope.SubmitButtonLabel(kind: String) {
    Text(if (kind == "base") "Crear base" else "Invitar")
}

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
