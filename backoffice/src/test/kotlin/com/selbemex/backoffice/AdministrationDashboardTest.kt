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
import io.ktor.http.HttpMethod
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class AdministrationDashboardTest {
    @Test
    fun `resources page by cursor, a new base needs an existing account, bases are edited and links approved once`() = withStub { stub, api ->
        runComposeUiTest {
            setContent { AdministrationDashboard(api, "summary") }
            onNodeWithText("demands").performClick()
            waitForText("Importe ofrecido: $\u00a047.500,00")
            onNodeWithText("bases").performClick()
            waitForText("Nombre: Base Jesús María")
            onNodeWithText("Cargar más").performScrollTo().performClick()
            waitForText("Nombre: Base Aeropuerto Córdoba")
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Cargar más").fetchSemanticsNodes().isEmpty() }
            onNodeWithText("Agregar base").performClick()
            onNodeWithText("Correo de acceso").performTextInput("nadie@example.com")
            onNodeWithText("Nombre de la base").performTextInput("Base Córdoba Norte")
            onNodeWithText("CUIT/CUIL de la empresa").performTextInput("30712345679")
            onNodeWithText("Guardar").performClick()
            waitForText("No hay una cuenta de SELBEMEX con ese correo.")
            onNodeWithText("nadie@example.com").performTextReplacement("lucia.gomez26@example.com")
            onNodeWithText("Guardar").performClick()
            waitForText("Nombre: Base Córdoba Norte")
            onAllNodesWithText("Editar").onFirst().performClick()
            onNodeWithText("Base Córdoba Norte").performTextReplacement("Base Córdoba Centro")
            onNodeWithText("Guardar").performClick()
            waitForText("Nombre: Base Córdoba Centro")
            onAllNodesWithText("Restablecer").onFirst().performClick()
            waitUntil(timeoutMillis = 5_000) { stub.mailbox.lastOrNull().orEmpty().endsWith("lucia.gomez26@example.com") }
            onNodeWithText("links").performClick()
            waitForText("Estado: pending")
            onAllNodesWithText("Aprobar").onFirst().performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Estado: active").fetchSemanticsNodes().size == 3 }
            onAllNodesWithText("Rechazar").onFirst().performClick()
            waitForText("El vínculo ya no está pendiente.")
        }
    }

    @Test
    fun `freighters pause, take zones and have their dossier reviewed`() = withStub { _, api ->
        runComposeUiTest {
            setContent { AdministrationDashboard(api, "freight") }
            onNodeWithText("freighters").performClick()
            waitForText("Correo: martin.perez11@example.com")
            onAllNodesWithText("Pausar").onFirst().performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Estado: paused").fetchSemanticsNodes().size == 2 }
            onAllNodesWithText("Expediente")[1].performClick()
            waitForText("Licencia de conducir: Pendiente de revisión", substring = true)
            onAllNodesWithText("Rechazar").onFirst().performScrollTo().performClick()
            waitForText("Escribí el motivo del rechazo.")
            onAllNodesWithText("Aprobar").onFirst().performScrollTo().performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Licencia de conducir: Pendiente de revisión", substring = true).fetchSemanticsNodes().isEmpty() }
            onAllNodesWithText("Ver archivo presentado").onFirst().performScrollTo().performClick()
            waitForText("No pudimos abrir el archivo presentado.")
        }
        runComposeUiTest {
            setContent { AdministrationDashboard(api, "zones") }
            waitForText("Nombre: Córdoba Capital")
            onNodeWithText("Zonas").performClick()
            onNodeWithText("Correo transportista").performTextInput("martin.perez11@example.com")
            onAllNodesWithText("Punilla").onFirst().performClick()
            onAllNodesWithText("Río Cuarto").onFirst().performClick()
            onNodeWithText("Guardar").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Asignar zonas").fetchSemanticsNodes().size == 4 }
            onAllNodesWithText("Asignar zonas").onFirst().performClick()
            onNodeWithText("Sierras Chicas").performClick()
            onNodeWithText("Guardar").performClick()
            waitForText("""assigned_zones: ["Córdoba Capital","Sierras Chicas"]""")
        }
        val first = runBlocking { api.request(HttpMethod.Get, "/v1/admin/freighters")["items"]!!.jsonArray.first() }
        assertEquals("""["punilla","rio-cuarto"]""", (first as kotlinx.serialization.json.JsonObject)["zone_ids"].toString())
    }

    @Test
    fun `a base review needs the current revision and a reason unless it approves`() = withStub { _, api ->
        runComposeUiTest {
            setContent { BaseReviewsPanel(api) }
            waitForText("Depósito Sur")
            onAllNodesWithText("Revisar").onFirst().performClick()
            onNodeWithText("Cambios").assertIsNotEnabled()
            runBlocking { api.request(HttpMethod.Post, "/v1/admin/base-workspaces/bw-1/review", buildJsonObject { put("expected_revision", 1); put("action", "approve") }) }
            onNodeWithText("Aprobar").performClick()
            waitForText("No se pudo revisar: puede haber una edición más reciente. Actualizá y revisá los datos.")
            onNodeWithText("Cerrar").performClick()
            onNodeWithText("Actualizar").performClick()
            waitForText("Activa")
            onAllNodesWithText("Revisar")[1].performClick()
            onNodeWithText("Motivo (obligatorio salvo aprobación)").performTextInput("Falta la habilitación")
            onNodeWithText("Cambios").performClick()
            waitForText("Cambios solicitados")
        }
    }
}
