/*
 * Compose UI tests for the operational base workspace against the stub. One test walks the
 * new-request form through address validation, a refused volume, a published manual-measure
 * request and a by-units request. The other invites freighters by email. Addresses are chosen
 * through pickAddress; search 1 selects the destination's "Buscar" button.
 */
package com.selbemex.backoffice

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class OperationalBaseWorkspaceTest {
    @Test
    fun `a manual request is checked, published and gets its volume and insurance, and a by-units request is listed`() = withStub { _, api ->
        runComposeUiTest {
            setContent { OperationalBaseWorkspace(api) }
            waitForText("Nuevo pedido")
            onNodeWithText("Nuevo pedido").performClick()
            // Publishing an empty form must first fail on the unvalidated origin and destination.
            onNodeWithText("Publicar").performScrollTo().performClick()
            waitForText("Validá origen y destino.")
            pickAddress("Origen", "colon", "Av. Colón 1000, Córdoba")
            pickAddress("Destino", "alta gracia", "Av. Belgrano 100, Alta Gracia", search = 1)
            onNodeWithText("Descripción de la carga").performTextInput("Muebles de oficina")
            onNodeWithText("Importe ofrecido").performTextInput("85000")
            onNodeWithText("Medidas manuales").performClick()
            // Each unit is 400 × 300 × 200 cm, which is 24 m³, so 2 units make 48 m³, above the 42
            // m³ limit.
            listOf("Largo (cm)" to "400", "Ancho (cm)" to "300", "Alto (cm)" to "200", "Unidades" to "2").forEach { (field, value) -> onNodeWithText(field).performScrollTo().performTextInput(value) }
            onNodeWithText("Publicar").performScrollTo().performClick()
            waitForText("Medidas inválidas o volumen total superior a 42 m³.")
            // With 1 unit the volume is 24 m³, within the limit, and the request is published.
            onNodeWithText("Unidades").performTextReplacement("1")
            onNodeWithText("Publicar").performScrollTo().performClick()
            waitForText("Volumen: 24,000 m³")
            onNodeWithText("Seguro Aseguradora del Centro: $\u00a061.500,00 ARS").assertExists()
            onNodeWithText("Nuevo pedido").performClick()
            pickAddress("Origen", "colon", "Av. Colón 1000, Córdoba")
            pickAddress("Destino", "alta gracia", "Av. Belgrano 100, Alta Gracia", search = 1)
            onNodeWithText("Descripción de la carga").performTextInput("Cajas de libros")
            onNodeWithText("Importe ofrecido").performTextInput("42000")
            // By-units pricing is published without any measurements.
            onNodeWithText("Por unidades").performClick()
            onNodeWithText("Publicar").performScrollTo().performClick()
            waitForText("Importe: $\u00a042.000,00 ARS · Por unidades")
        }
    }

    @Test
    fun `a freighter is invited by a valid email once`() = withStub { _, api ->
        runComposeUiTest {
            setContent { OperationalBaseWorkspace(api) }
            onNodeWithText("Fleteros").performClick()
            waitForText("hernan.perez7@example.com")
            // "gomez.com" has no @ and is refused before anything is sent.
            onNodeWithText("Email del fletero").performTextInput("gomez.com")
            onNodeWithText("Invitar").performClick()
            waitForText("Ingresá un email válido.")
            onNodeWithText("Email del fletero").performTextReplacement("ines.gomez24@example.com")
            onNodeWithText("Etiqueta").performTextInput("Utilitario")
            onNodeWithText("Invitar").performClick()
            waitForText("Invitación enviada")
            // Inviting an email that already belongs to the base is refused.
            onNodeWithText("Email del fletero").performTextReplacement("hernan.perez7@example.com")
            onNodeWithText("Invitar").performClick()
            waitForText("Ese fletero ya forma parte de la base.")
        }
    }
}
