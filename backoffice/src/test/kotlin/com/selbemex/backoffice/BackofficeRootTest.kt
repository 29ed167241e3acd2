/*
 * Compose UI tests for the back office root screen and for email verification. The first test
 * renders the root with no stub started and with a store opened from disk. It checks the offline
 * state and that a saved draft adds one pending command. The other two tests get a StubServer and
 * a SelbemexClient from withStub. Every step waits through waitForText, which polls for up to 15
 * seconds because the screens load over the network.
 */
package com.selbemex.backoffice

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.selbemex.mobile.network.SelbemexClient
import kotlin.test.Test
import kotlin.test.assertNotEquals

@OptIn(ExperimentalTestApi::class)
class BackofficeRootTest {
    @Test
    fun `without the API the root is offline and a draft raises the pending count`() = runComposeUiTest {
        val store = OfflineReplicaStore.open()
        // The store persists between runs, so it may already hold commands. The pending count is
        // therefore read first and the assertions are relative to it: with 3 before, the screen
        // must show 3 and then 4.
        val before = store.pendingCount()
        setContent { BackofficeRoot(SelbemexClient(ServerConfiguration.apiUrl), store) }
        waitForText("Sin conexión")
        onNodeWithText("Comandos locales pendientes: $before").assertExists()
        onNodeWithText("Nombre").performTextInput("Base Centro")
        onNodeWithText("CUIT").performTextInput("30712345679")
        onNodeWithText("Email").performTextInput("centro@example.com")
        // Saving while offline adds exactly one local command, which the pending line must
        // reflect.
        onNodeWithText("Guardar borrador").performClick()
        waitForText("Comandos locales pendientes: ${before + 1}")
    }

    @Test
    fun `with the API up the root reaches the workspaces`() = withStub { _, api ->
        runComposeUiTest {
            setContent { BackofficeRoot(api, OfflineReplicaStore.open()) }
            waitForText("Elegí un espacio de trabajo")
            onNodeWithText("Administrador").performClick()
            waitForText("Usuarios y pasajeros")
            onNodeWithText("Cerrar sesión").performClick()
            waitForText("Base operativa")
        }
    }

    @Test
    fun `email verification sends, rejects a wrong code, then verifies`() = withStub { stub, api ->
        runComposeUiTest {
            setContent { DesktopEmailVerification(api) }
            waitForText("Verificá tu correo: operaciones@selbemex.example")
            onNodeWithText("Enviar código").performClick()
            waitForText("Código enviado", substring = true)
            // The stub records each mail it sends, and the code is taken as the last six
            // characters of the newest one.
            val code = stub.mailbox.last().takeLast(6)
            // Picks a wrong code that always differs from the real one: 111111 when the real code
            // is 000000, otherwise 000000.
            val wrong = if (code == "000000") "111111" else "000000"
            assertNotEquals(code, wrong)
            onNodeWithText("Código").performTextInput(wrong)
            onNodeWithText("Verificar").performClick()
            waitForText("El código es incorrecto, venció o alcanzó el límite de intentos.")
            // After typing, the field shows the wrong code as its text, so it is found by that
            // text and cleared before the real code goes in.
            onNodeWithText(wrong).performTextClearance()
            onNodeWithText("Código").performTextInput(code)
            onNodeWithText("Verificar").performClick()
            waitForText("Correo verificado: operaciones@selbemex.example")
        }
    }
}
