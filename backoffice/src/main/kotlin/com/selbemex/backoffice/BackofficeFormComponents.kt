/*
 * Lets the user search for an address by text and pick one of the matches. The search button
 * launches `api.searchAddresses` on a remembered coroutine scope and stores the returned JSON
 * objects as results. Results show as up to six buttons, and choosing one sends a
 * `VerifiedAddress` to `onSelect`. The parent owns the selection and passes it back as `selected`,
 * which drives the confirmation panel. Editing the text clears both the results and the selection.
 */
package com.selbemex.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selbemex.mobile.network.SelbemexClient

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Composable
fun SelbemexAddressSelector(
    title: String,
    api: SelbemexClient,
    selected: VerifiedAddress?,
    onSelect: (VerifiedAddress?) -> Unit
) {
    // These states are keyed by `title`, so a selector given a different title starts over with an
    // empty query, no results, no message and `loading` false.
    var query by remember(title) { mutableStateOf("") }
    var results by remember(title) { mutableStateOf<List<JsonObject>>(emptyList()) }
    var loading by remember(title) { mutableStateOf(false) }
    var message by remember(title) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each keystroke clears the results and message, and it calls `onSelect(null)` when
            // something is selected. This keeps the confirmation from standing beside text that
            // was changed after picking.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it; results = emptyList(); message = ""; if (selected != null) onSelect(null) },
                modifier = Modifier.weight(1f),
                label = { Text(title) },
                placeholder = { Text("Calle, número, localidad") },
                singleLine = true
            )
            // The button is enabled only when the trimmed query has at least three characters and
            // no search is running. For example, "  ab " trims to "ab", two characters, so the
            // button stays disabled.
            Button(
                onClick = {
                    loading = true
                    message = ""
                    results = emptyList()
                    scope.launch {
                        // An empty result list sets a "no results" message. A thrown exception
                        // shows its own message, or a fallback text when that message is null. The
                        // `finally` block clears `loading` on both paths, so the button becomes
                        // usable again.
                        try {
                            results = api.searchAddresses(query.trim())
                            if (results.isEmpty()) message = "Sin resultados"
                        } catch (e: Exception) {
                            message = e.message ?: "Error al buscar"
                        } finally {
                            loading = false
                        }
                    }
                },
                enabled = query.trim().length >= 3 && !loading
            ) {
                // While a search runs, a small spinner takes the place of the search icon inside
                // the button.
                if (loading) CircularProgressIndicator(Modifier.size(17.dp), strokeWidth = 2.dp) else Icon(Icons.Default.Search, null)
                Spacer(Modifier.width(6.dp))
                Text("Buscar")
            }
        }
        // This panel depends only on the parent's `selected` value, not on any local state.
        if (selected != null) {
            Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.primaryContainer) {
                Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.CheckCircle, null, tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text("Dirección confirmada por HERE", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                        Text(selected.label)
                    }
                }
            }
        }
        if (results.isNotEmpty()) {
            Card {
                Column(Modifier.fillMaxWidth().padding(8.dp)) {
                    Text("Elegí una dirección", Modifier.padding(8.dp), fontWeight = FontWeight.Bold)
                    // Only the first six results are rendered, and any further entries are not
                    // shown.
                    results.take(6).forEach { item ->
                        val label = (item["label"] as? JsonPrimitive)?.content ?: ""
                        // An item without a "point" object is still listed, but tapping it does
                        // nothing.
                        val center = item["point"] as? JsonObject
                        TextButton(onClick = {
                            if (center != null) {
                                // Writing `query` here does not go through `onValueChange`, so the
                                // selection sent just below is not cleared again by this step.
                                query = label
                                results = emptyList()
                                message = ""
                                onSelect(VerifiedAddress(label, center))
                            }
                        }, modifier = Modifier.fillMaxWidth()) { Text(label, modifier = Modifier.fillMaxWidth()) }
                    }
                }
            }
        }
        // The same error-coloured text is used both for an empty result and for a failed search.
        if (message.isNotEmpty()) Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}
