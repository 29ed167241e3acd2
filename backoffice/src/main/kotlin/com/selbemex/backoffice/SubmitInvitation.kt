/*
 * Posts an invitation built from the form states: a base with email, name and cuit when kind is
 * "base", otherwise a freighter under the owner base. On success it clears the form and reloads
 * the rows through load, and any failure sets one Spanish error message.
 */
package com.selbemex.backoffice

import androidx.compose.runtime.MutableState
import com.selbemex.mobile.network.SelbemexClient
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun submitInvitation(
    api: SelbemexClient,
    loading: MutableState<Boolean>,
    kind: String,
    owner: MutableState<String?>,
    email: MutableState<String>,
    name: MutableState<String>,
    cuit: MutableState<String>,
    form: MutableState<String?>,
    error: MutableState<String?>,
    resource: MutableState<String>,
    cursor: MutableState<String>,
    rows: MutableState<List<JsonObject>>
) {
    loading.value = true
    runCatching {
        val path = if (kind == "base") "/v1/admin/bases" else "/v1/admin/bases/${owner.value}/freighters"
        val body = buildJsonObject {
            put("email", email.value)
            if (kind == "base") {
                put("name", name.value)
                put("cuit", cuit.value)
            } else {
                put("label", "Invitado desde administración")
            }
        }
        api.request(HttpMethod.Post, path, body)
    }
        .onSuccess {
            form.value = null
            // The reload finishes before the loading flag is cleared below. Because onSuccess runs
            // outside runCatching, an exception from load is not caught here.
            load(api, loading, error, resource, cursor, rows)
        }
        .onFailure { error.value = "No se pudo completar. Revisá los datos y que la cuenta exista." }
    loading.value = false
}
