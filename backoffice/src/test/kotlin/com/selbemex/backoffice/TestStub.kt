package com.selbemex.backoffice

import com.selbemex.mobile.network.SelbemexClient
import com.selbemex.stub.StubServer
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.net.URI

/** Runs block with the API stand-in listening at ServerConfiguration.apiUrl, and a client on it. */
internal fun <T> withStub(block: (StubServer, SelbemexClient) -> T): T {
    val stub = StubServer(URI(ServerConfiguration.apiUrl).port).start()
    try {
        return block(stub, SelbemexClient(ServerConfiguration.apiUrl))
    } finally {
        stub.stop()
    }
}

/** Waits until a node shows text. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
internal fun androidx.compose.ui.test.ComposeUiTest.waitForText(text: String, substring: Boolean = false) =
    waitUntil(timeoutMillis = 15_000) { onAllNodes(androidx.compose.ui.test.hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Types query in an address field, presses its search (the search-th "Buscar") and picks label. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
internal fun androidx.compose.ui.test.ComposeUiTest.pickAddress(field: String, query: String, label: String, search: Int = 0) {
    onNodeWithText(field).performTextReplacement(query)
    onAllNodesWithText("Buscar")[search].performClick()
    waitForText(label)
    onNodeWithText(label).performClick()
}
