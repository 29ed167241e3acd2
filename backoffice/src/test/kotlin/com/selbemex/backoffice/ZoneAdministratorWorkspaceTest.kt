/*
 * A Compose UI test of the zone administrator workspace against the stub. It creates a base twice:
 * first with an address outside the assigned zones, which is refused, then with one inside, which
 * is accepted.
 */
package com.selbemex.backoffice

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class ZoneAdministratorWorkspaceTest {
    @Test
    fun `a base is created only with an address inside an assigned zone`() = withStub { _, api ->
        runComposeUiTest {
            setContent { ZoneAdministratorWorkspace(api) }
            waitForText("Sierras Chicas")
            onNodeWithText("Base Cerro").assertExists()
            onNodeWithText("Crear base").performClick()
            onNodeWithText("Email del titular").performTextInput("carla.perez2@example.com")
            onNodeWithText("Nombre de la base").performTextInput("Base Sierras")
            onNodeWithText("CUIT").performTextInput("30733333338")
            // This address lies outside the administrator's zones, so saving must fail.
            pickAddress("Dirección de la sede", "carlos paz", "Av. San Martín 500, Villa Carlos Paz")
            onNodeWithText("Guardar").performScrollTo().performClick()
            waitForText("La dirección queda fuera de tus zonas asignadas.")
            // Only the address changes; the other fields keep their values from the refused
            // attempt.
            pickAddress("Dirección de la sede", "colon", "Av. Colón 1000, Córdoba")
            onNodeWithText("Guardar").performScrollTo().performClick()
            waitForText("Base Sierras")
            // After a successful save the form closes, and "Crear base" is shown again.
            onNodeWithText("Crear base").assertExists()
        }
    }
}
