/*
 * Compose UI tests for user administration, ride actions and support chat against the stub. The
 * list test checks page size, the app and finished-rides filters, case-insensitive search and the
 * user detail tabs. The ride test makes one ride stale through a direct API call, then checks that
 * the action panel reports the conflict. The support test uses the failing relay to drop one
 * account lookup, then checks message idempotency through the API.
 */
package com.selbemex.backoffice

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import io.ktor.http.HttpMethod
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class UsersAdminTest {
    /**
     * Reads the first page of a user's ride activity and returns only the nested ride objects.
     */
    private fun rides(api: com.selbemex.mobile.network.SelbemexClient, user: String) = runBlocking {
        api.request(HttpMethod.Get, "/v1/admin/users/$user/activity?section=rides&offset=0")["items"]!!.jsonArray.map { it.jsonObject["ride"]!!.jsonObject }
    }

    @Test
    fun `the users list filters by app and search, pages by 50 and opens a user whose tabs switch in any order`() = withStub { _, api ->
        runComposeUiTest {
            setContent { UsersAdmin(api) }
            // 64 accounts are more than one page of 50, so there is a page 2.
            waitForText("64 cuentas")
            onNodeWithText("Siguiente").performClick()
            waitForText("Página 2")
            onNodeWithText("Selbemex Drive").performClick()
            // The app filter returns to page 1, and 32 accounts fit in one page, so "Siguiente" is
            // disabled.
            waitForText("32 cuentas")
            onNodeWithText("Página 1").assertExists()
            onNodeWithText("Siguiente").assertIsNotEnabled()
            onNodeWithText("Con viajes finalizados").performClick()
            waitForText("7 cuentas")
            // The upper-case query must still match Carla Pérez.
            onNodeWithText("Buscar").performTextInput("CARLA.PEREZ")
            waitForText("1 cuentas")
            onNodeWithText("Carla Pérez").performClick()
            waitForText("Villa María → Nueva Córdoba")
            onNodeWithText("Cotizaciones").performClick()
            waitForText("origin_label: Terminal de Ómnibus Córdoba")
            onNodeWithText("Lugares").performClick()
            waitForText("kind: home")
            onNodeWithText("Viajes y pagos").performClick()
            waitForText("Villa María → Nueva Córdoba")
            onNodeWithText("Volver").performClick()
            // Going back keeps the filters and the search, so the single match is still listed.
            waitForText("1 cuentas")
        }
    }

    @Test
    fun `a ride action checks the expected status and a reason of five characters`() = withStub { _, api ->
        val changed = mutableIntStateOf(0)
        // The first three rides of usr-003 are taken by position.
        val (accepted, _, expired) = rides(api, "usr-003")
        // The accepted ride is completed directly before the UI opens, so the panel's copy is
        // stale and its expected status no longer matches.
        runBlocking { api.request(HttpMethod.Post, "/v1/admin/rides/${accepted.userText("id")}/actions", buildJsonObject { put("action", "completed"); put("reason", "Cerrado por otro operador"); put("expected_status", "accepted") }) }
        runComposeUiTest {
            // Held in state so that assigning another ride recomposes the panel.
            var ride by androidx.compose.runtime.mutableStateOf(accepted)
            setContent { AdminRideActions(api, ride) { changed.intValue++ } }
            onNodeWithText("Cancelar viaje").performClick()
            onNodeWithText("Motivo").performTextInput("no")
            // "no" has 2 characters, under the five needed, so confirm stays disabled.
            onNodeWithText("Confirmar").assertIsNotEnabled()
            // The field now shows "no", so the text is appended, giving "no vino nadie".
            onNodeWithText("no").performTextInput(" vino nadie")
            onNodeWithText("Confirmar").performClick()
            waitForText("No se pudo ejecutar la acción. El viaje se actualizó; revisá el estado.")
            // The refused action must not call the callback.
            assertEquals(0, changed.intValue)
            onNodeWithText("Revisar").performClick()
            ride = expired
            waitForText("Cancelar viaje")
            onNodeWithText("Cancelar viaje").performClick()
            onNodeWithText("Motivo").performTextInput("Vencido sin conductor")
            onNodeWithText("Confirmar").performClick()
            waitUntil(timeoutMillis = 10_000) { changed.intValue == 1 }
        }
        // The stored statuses must be: completed by the direct call, completed, and cancelled by
        // the second UI action.
        assertEquals(listOf("completed", "completed", "cancelled"), rides(api, "usr-003").map { it.userText("status") })
    }

    @Test
    fun `support opens a chat by exact email, keeps it when a lookup fails and sends a reply once per key`() {
        // Counts requests to /v1/admin/users. The lookups for nadie, ines and ana make 1, 2 and 3,
        // so only the ana lookup fails.
        var lookups = 0
        // The third account lookup fails.
        withStub(fails = { _, path -> path == "/v1/admin/users" && ++lookups == 3 }) { _, api ->
            runComposeUiTest {
                setContent { SupportAdmin(api) }
                onNodeWithText("Correo").performTextInput("nadie@example.com")
                onNodeWithText("Abrir chat").performClick()
                waitForText("No hay una persona registrada con ese correo.")
                onNodeWithText("Correo").performTextClearance()
                onNodeWithText("Correo").performTextInput("ines.perez8@example.com")
                onNodeWithText("Abrir chat").performClick()
                waitForText("Destinatario: ines.perez8@example.com")
                onNodeWithText("Mensaje").performTextInput("Ya está resuelto.")
                onNodeWithText("Guardar").performClick()
                onNodeWithText("Enviar").performClick()
                waitForText("Aviso entregado.")
                waitForText("Equipo SELBEMEX: Ya está resuelto.")
                // The field shows the open chat's email as its text, so the next address is typed
                // over it.
                onNodeWithText("ines.perez8@example.com").performTextReplacement("ana.perez0@example.com")
                onNodeWithText("Abrir chat").performClick()
                waitForText("No pudimos preparar el chat.")
                // The failed lookup leaves the previous chat open.
                onNodeWithText("Destinatario: ines.perez8@example.com").assertExists()
            }
            // The idempotency key goes in the body here, not in a header.
            val body = buildJsonObject { put("body", "Segundo aviso"); put("idempotency_key", "clave-1") }
            runBlocking {
                assertEquals("stored", api.request(HttpMethod.Post, "/v1/admin/support/usr-001/messages", body).userText("delivery_status"))
                api.request(HttpMethod.Post, "/v1/admin/support/usr-001/messages", body)
                // After posting the same key twice, the thread is expected to hold a single
                // message.
                assertEquals(1, api.request(HttpMethod.Get, "/v1/admin/support/usr-001/messages")["messages"]!!.jsonArray.size)
            }
        }
    }
}
