/*
 * Compose UI tests for work areas against the stub, plus the offline city picker. One test saves
 * an edited, paused area and then tries to save a polygon cut down to two points. Afterwards it
 * reads the revisions from the API. The picker test checks province filtering and matching that
 * ignores case and accents.
 */
package com.selbemex.backoffice

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import io.ktor.http.HttpMethod
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class WorkAreasAdminTest {
    @Test
    fun `an edited area is saved and a polygon of two points is refused`() = withStub { _, api ->
        runComposeUiTest {
            setContent { WorkAreasAdmin(api) }
            waitForText("Córdoba Centro")
            onNodeWithText("Córdoba Centro").performClick()
            waitForText("Centro y Nueva Córdoba")
            onNodeWithText("Nombre").performTextReplacement("Córdoba Centro Norte")
            onNodeWithText("Pausada").performClick()
            onNodeWithText("Guardar").performScrollTo().performClick()
            onNodeWithText("Confirmar").performClick()
            waitForText("Córdoba, Argentina · Pausada")
            onNodeWithText("Córdoba Centro Norte").assertExists()
            onNodeWithText("Sierras Chicas Sur").performClick()
            // Two undos leave the polygon with 2 points, below the minimum of 3 shown under it.
            repeat(2) { onNodeWithText("Deshacer").performScrollTo().performClick() }
            onNodeWithText("2 vértices · mínimo 3").assertExists()
            onNodeWithText("Guardar").performScrollTo().performClick()
            onNodeWithText("Confirmar").performClick()
            // The save is still attempted and is refused with the polygon message.
            waitForText("El polígono no es válido. Revisá sus puntos.")
        }
        val areas = runBlocking { api.request(HttpMethod.Get, "/v1/admin/work-areas")["items"]!!.jsonArray }
        // The expected revisions are 2 and then 1: one save went through and the refused one
        // changed nothing.
        assertEquals(listOf("2", "1"), areas.take(2).map { it.jsonObject.userText("revision") })
    }

    @Test
    fun `the city picker filters by province and name without regard to case or accents`() = runComposeUiTest {
        // The province is passed in upper case without an accent.
        setContent { ArgentinaCityPicker("CORDOBA") { } }
        onNodeWithText("Localidad").performTextInput("RIO")
        // "RIO" matches "Río" regardless of case and accent.
        waitForText("Río Cuarto · Córdoba · Río Cuarto")
        onNodeWithText("Río Tercero · Córdoba · Tercero Arriba").assertExists()
        // Río Gallegos matches the query but not the province, so it must not be listed.
        assertTrue(onAllNodesWithText("Río Gallegos", substring = true).fetchSemanticsNodes().isEmpty())
    }
}
