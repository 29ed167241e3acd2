/*
 * Builds a click handler that rejects an invalid email at once, or else sends a driver invite for
 * the entered email and label in a launched coroutine. On success the form is cleared and the
 * freighter list reloaded; on failure the error text is shown.
 */
package com.selbemex.backoffice

import androidx.compose.runtime.MutableState
import com.selbemex.mobile.network.SelbemexClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

internal fun OperationalBaseFreightersInvite(
    emailValid: Boolean,
    scope: CoroutineScope,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    noticeState: MutableState<String?>,
    api: SelbemexClient,
    emailState: MutableState<String>,
    labelState: MutableState<String>,
    rowsState: MutableState<List<JsonObject>>
): () -> Unit = {
    if (!emailValid) errorState.value = "Ingresá un email válido." else scope.launch {
        // Clears the previous error and notice so a new attempt shows only its own outcome.
        loadingState.value = true; errorState.value = null; noticeState.value = null
        api.createOperationalBaseDriverInvite(emailState.value, labelState.value).fold({
            // getOrDefault keeps the current rows if the reload fails.
            emailState.value = ""; labelState.value = ""; rowsState.value = api.listOperationalBaseFreighters().getOrDefault(rowsState.value)
        }, { errorState.value = it })
        // Runs after either fold branch, so loading always ends.
        loadingState.value = false
    }
}
