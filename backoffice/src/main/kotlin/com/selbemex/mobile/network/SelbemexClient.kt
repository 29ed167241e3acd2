/*
 * Talks to the SELBEMEX API with Ktor: JSON in and out. A non-2xx answer throws ApiFailure with the
 * API's error code and message.
 */
package com.selbemex.mobile.network

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selbemex.backoffice.VerifiedAddress
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlin.coroutines.cancellation.CancellationException

class SelbemexClient(private val baseUrl: String) {
    private val http = HttpClient(CIO)
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The outcome of the last [op]: its done text or the failure, until a screen dismisses it. */
    var notice by mutableStateOf<String?>(null)

    suspend fun request(method: HttpMethod, path: String, body: JsonObject? = null, headers: Map<String, String> = emptyMap()): JsonObject =
        send(method, path, body?.toString(), headers)

    suspend fun request(method: HttpMethod, path: String, body: String, headers: Map<String, String> = emptyMap()): JsonObject =
        send(method, path, body, headers)

    private suspend fun send(method: HttpMethod, path: String, body: String?, headers: Map<String, String>): JsonObject {
        val response = http.request(baseUrl.trimEnd('/') + path) {
            this.method = method
            headers.forEach { (name, value) -> header(name, value) }
            if (body != null) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        }
        val text = response.bodyAsText()
        val answer = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
        if (!response.status.isSuccess()) {
            throw ApiFailure(answer.text("code").ifBlank { "http_${response.status.value}" }, answer.text("message").ifBlank { response.status.description })
        }
        return answer ?: JsonObject(emptyMap())
    }

    /** Sends without blocking the caller; the outcome goes to [notice]. */
    fun op(method: HttpMethod, path: String, body: JsonObject, done: String) {
        background.launch {
            notice = try {
                request(method, path, body)
                done
            } catch (failure: Exception) {
                failure.message ?: "No pudimos completar la operación."
            }
        }
    }

    suspend fun createBase(email: String, name: String, cuit: String) {
        request(HttpMethod.Post, "/v1/admin/bases", buildJsonObject { put("email", email); put("name", name); put("cuit", cuit) })
    }

    suspend fun updateBaseOwner(owner: String, email: String, name: String, cuit: String) {
        request(HttpMethod.Put, "/v1/admin/base-owners/$owner", buildJsonObject { put("email", email); put("name", name); put("cuit", cuit) })
    }

    suspend fun approveLinkRequest(id: String) {
        request(HttpMethod.Post, "/v1/admin/link-requests/$id/approve")
    }

    suspend fun denyLinkRequest(id: String) {
        request(HttpMethod.Post, "/v1/admin/link-requests/$id/deny")
    }

    suspend fun resetBaseOwnerPassword(email: String) {
        request(HttpMethod.Post, "/v1/admin/base-owners/password-reset", buildJsonObject { put("email", email) })
    }

    suspend fun updateFreighterAvailability(email: String, status: String) {
        request(HttpMethod.Post, "/v1/admin/freighters/availability", buildJsonObject { put("email", email); put("status", status) })
    }

    suspend fun assignFreighterZones(email: String, zones: Set<String>) {
        request(HttpMethod.Post, "/v1/admin/freighter-zones", buildJsonObject {
            put("email", email)
            put("zone_ids", JsonArray(zones.sorted().map { JsonPrimitive(it) }))
        })
    }

    suspend fun searchAddresses(query: String): List<JsonObject> =
        request(HttpMethod.Get, "/v1/places/search?q=${query.encodeURLParameter()}")["places"]?.jsonArray?.map { it.jsonObject }.orEmpty()

    suspend fun createOperationalBaseDriverInvite(email: String, label: String): ApiResult<JsonObject> = attempt {
        request(HttpMethod.Post, "/v1/operational-base/freighters/invitations", buildJsonObject { put("email", email); put("label", label) })
    }

    suspend fun listOperationalBaseFreighters(): ApiResult<List<JsonObject>> = attempt {
        request(HttpMethod.Get, "/v1/operational-base/freighters")["items"]?.jsonArray?.map { it.jsonObject }.orEmpty()
    }

    suspend fun createRequest(
        pickup: VerifiedAddress,
        delivery: VerifiedAddress,
        description: String,
        amount: Double,
        loadMethod: String,
        loadFraction: Double,
        audience: String,
        urgent: Boolean,
        length: Double?,
        width: Double?,
        height: Double?,
        units: Long?,
    ): ApiResult<JsonObject> = attempt {
        request(HttpMethod.Post, "/v1/operational-base/requests", buildJsonObject {
            put("pickup", buildJsonObject { put("label", pickup.label); put("point", pickup.point) })
            put("delivery", buildJsonObject { put("label", delivery.label); put("point", delivery.point) })
            put("description", description)
            put("amount", amount)
            put("load_method", loadMethod)
            put("load_fraction", loadFraction)
            put("audience", audience)
            put("urgent", urgent)
            if (loadMethod == "manual") {
                put("length_cm", length)
                put("width_cm", width)
                put("height_cm", height)
                put("units", units)
            }
        })
    }

    suspend fun listRequests(): ApiResult<List<JsonObject>> = attempt {
        request(HttpMethod.Get, "/v1/operational-base/requests")["items"]?.jsonArray?.map { it.jsonObject }.orEmpty()
    }

    suspend fun calculateManualLoadVolume(loadId: String): ApiResult<JsonObject> = attempt {
        request(HttpMethod.Post, "/v1/operational-base/manual-loads/$loadId/volume")
    }

    suspend fun createInsuranceQuotationsFromManualLoad(loadId: String): ApiResult<JsonObject> = attempt {
        request(HttpMethod.Post, "/v1/operational-base/manual-loads/$loadId/insurance-quotations")
    }

    private suspend fun <T> attempt(block: suspend () -> T): ApiResult<T> = try {
        ApiResult(block(), null)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        ApiResult(null, failure.message ?: "No pudimos conectar con SELBEMEX.")
    }
}

private fun JsonObject?.text(key: String): String = (this?.get(key) as? JsonPrimitive)?.contentOrNull.orEmpty()
