/*
 * Creates a base for a zone administrator by posting the entered contact data and a verified
 * address inside one main site built from fixed values. On success the caller's saved callback
 * runs; otherwise the error state gets a message. Busy is cleared afterwards in both cases.
 */
package com.selbemex.backoffice

import androidx.compose.runtime.MutableState
import com.selbemex.mobile.network.ApiFailure
import com.selbemex.mobile.network.SelbemexClient
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

internal suspend fun submitZoneBase(
    api: SelbemexClient,
    email: MutableState<String>,
    name: MutableState<String>,
    cuit: MutableState<String>,
    selected: VerifiedAddress,
    saved: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    ) {
    runCatching {
        val body = buildJsonObject {
            put("email", email.value)
            put("name", name.value)
            put("cuit", cuit.value)
            putJsonObject("site") {
                put("name", "Sede principal")
                putJsonObject("place") {
                    put("label", selected.label)
                    put("point", selected.point)
                }
                put("timezone", "America/Argentina/Cordoba")
                put("service_minutes", 10)
                put("hours", JsonArray(emptyList()))
                put("facilities", JsonArray(emptyList()))
            }
        }
        api.request(
            method = HttpMethod.Post,
            path = "/v1/zone-admin/bases",
            body = body
        )
    }.onSuccess { saved() }
        .onFailure {
            // Only an ApiFailure with code base_outside_assigned_zones gets the out-of-zone
            // message. Any other failure, including exceptions that are not ApiFailure, gets the
            // generic one.
            error.value =
                if ((it as? ApiFailure)?.code == "base_outside_assigned_zones") {
                    "La dirección queda fuera de tus zonas asignadas."
                } else {
                    "No pudimos crear la Base."
                }
        }
    // This runs after saved() or the error assignment, so saved still sees busy as true.
    busy.value = false
}
