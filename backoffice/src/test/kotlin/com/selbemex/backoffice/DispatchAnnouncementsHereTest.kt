/*
 * Compose UI tests against the stub for three admin screens: passenger ride dispatch, app version
 * announcements and the HERE usage quota card. Each test renders one screen, waits for its loaded
 * texts and drives filters, dialogs and paging. Two tests then call the API straight through the
 * client to check what the stub stored. The announcement test routes traffic through the failing
 * relay that withStub sets up, so that one reload fails on purpose.
 */
package com.selbemex.backoffice

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.selbemex.mobile.network.ApiFailure
import io.ktor.http.HttpMethod
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

@OptIn(ExperimentalTestApi::class)
class DispatchAnnouncementsHereTest {
    @Test
    fun `dispatch filters and pages rides, explains an expiry and cancels through op`() = withStub { _, api ->
        runComposeUiTest {
            setContent { PassengerDispatchAdmin(api) }
            // The default filter lists 15 rides, and "Todas" widens it to 60.
            waitForText("15 solicitudes", substring = true)
            onNodeWithText("Todas").performClick()
            waitForText("60 solicitudes", substring = true)
            onNodeWithText("Siguiente").performClick()
            waitForText("Página 2")
            // This text can appear on more than one node, so only the first match is clicked.
            onAllNodesWithText("Sin conductor").onFirst().performClick()
            onNodeWithText("Buscar por pasajero, conductor o recorrido").performTextInput("florencia")
            waitForText("8 solicitudes", substring = true)
            onNodeWithText("Pasajero: Florencia Ríos · +54 9 351 600-0002").performClick()
            onNodeWithText("Cancelar y liberar asientos").performClick()
            // The cancel outcome lands in the client's notice field rather than in a fixed screen
            // text, so the test polls that field.
            waitUntil(timeoutMillis = 10_000) { api.notice == "Solicitud cancelada" }
            onNodeWithText("Limpiar filtros").performClick()
            onNodeWithText("Vencidas").performClick()
            waitForText("7 solicitudes", substring = true)
            onNodeWithText("Pasajero: Camila Herrera · +54 9 351 600-0004").performClick()
            waitForText("Motivo del sistema: El pago no se confirmó a tiempo.")
        }
        // Once the UI is closed, the stub is queried directly: the cancelled ride matching
        // florencia must be pr-0003.
        val cancelled = runBlocking { api.request(HttpMethod.Get, "/v1/admin/passenger-rides?status=cancelled&search=florencia") }
        assertEquals("pr-0003", cancelled["rides"]!!.jsonArray.first().jsonObject.userText("id"))
        // Clears notice so that the loop below sees only the result of this call.
        api.notice = null
        // Cancelling pr-0004 goes through op with a success text, but the stub refuses it, so
        // notice must end up holding the refusal instead.
        api.op(HttpMethod.Post, "/v1/admin/passenger-rides/pr-0004/cancel", buildJsonObject { put("reason", "other") }, "Solicitud cancelada")
        // notice is set only after op's request finishes, so this loop checks every 50 ms until it
        // appears.
        runBlocking { while (api.notice == null) kotlinx.coroutines.delay(50) }
        assertEquals("La solicitud ya no se puede cancelar.", api.notice)
    }

    @Test
    fun `a version announcement checks its version, confirms and is kept once per key, also when the reload after it fails`() {
        // Counts POSTs seen by the relay. The first send makes posts 1, so the following list
        // reload is answered 503. The retry makes it 2, and GETs pass again.
        var posts = 0
        // The list reload after the first send fails, and so does every poll until the retry.
        withStub(fails = { method, path -> if (method == "POST") posts++; method == "GET" && path == "/v1/admin/app-announcements" && posts == 1 }) { _, api ->
            runComposeUiTest {
                setContent { AppAnnouncements(api) }
                // Waits until no node shows the push-not-configured warning before filling in the
                // form.
                waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("El envío push no está configurado en este ambiente.").fetchSemanticsNodes().isEmpty() }
                onNodeWithText("Versión").performTextInput("v2.4")
                // A version with a leading "v" keeps the send button disabled; "2.4.1" enables it.
                onNodeWithText("Enviar aviso de versión").assertIsNotEnabled()
                onNodeWithText("v2.4").performTextReplacement("2.4.1")
                onNodeWithText("Enviar aviso de versión").performClick()
                onNodeWithText("Enviar").performClick()
                // The first send reached the stub, but the reload after it failed, so the screen
                // keeps the same operation for the retry.
                waitForText("No se recibió confirmación del envío. Reintentá y se usará la misma operación.")
                onNodeWithText("Enviar aviso de versión").performClick()
                onNodeWithText("Enviar").performClick()
                waitForText("Envío recibido por el servidor. Revisá los estados en unos segundos.")
                // The retried send must show a single drive 2.4.1 entry.
                waitForText("drive · 2.4.1")
            }
            val body = buildJsonObject { put("app", "viajes"); put("version", "2.5"); put("message", "Nueva versión"); put("client_request_id", "k-1") }
            runBlocking {
                // The same Idempotency-Key is posted twice.
                repeat(2) { api.request(HttpMethod.Post, "/v1/admin/app-announcements", body, mapOf("Idempotency-Key" to "k-1")) }
                // The list is expected to hold 2 items: the UI's announcement and k-1 stored once.
                assertEquals(2, api.request(HttpMethod.Get, "/v1/admin/app-announcements")["items"]!!.jsonArray.size)
                val bad = buildJsonObject { put("app", "viajes"); put("version", "v2.5"); put("message", "Nueva versión") }
                // Even without the UI check, the server refuses "v2.5" with the code
                // invalid_version.
                assertEquals("invalid_version", assertFailsWith<ApiFailure> { api.request(HttpMethod.Post, "/v1/admin/app-announcements", bad, mapOf("Idempotency-Key" to "k-2")) }.code)
            }
        }
    }

    @Test
    fun `the HERE quota card totals every page of the month`() = withStub { _, api ->
        runComposeUiTest {
            setContent { HereUsageAdmin(api) }
            // Numbers use a dot for thousands and a comma for decimals. 12.000 of 30.000 is 40%
            // with 18.000 left. 26.000 of 30.000 is 86,667%. 6.200 of 5.000 is 124%, which is
            // 1.200 over.
            waitForText("12.000 / 30.000 · 40% · Dentro del cupo · quedan 18.000")
            onNodeWithText("26.000 / 30.000 · 86,667% · Cerca del límite · quedan 4.000").assertExists()
            onNodeWithText("6.200 / 5.000 · 124% · Cupo excedido · 1.200 adicionales").assertExists()
            onNodeWithText("Sin cupo verificado: Isoline Routing", substring = true).assertExists()
            // "Toll Cost" appears only after moving to the next page of the month's usage.
            onNodeWithText("Página siguiente").performScrollTo().performClick()
            waitForText("Toll Cost")
        }
    }
}
