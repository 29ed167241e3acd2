package com.selbemex.backoffice

import com.selbemex.mobile.network.SelbemexClient
import com.selbemex.stub.StubServer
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

internal fun kotlinx.serialization.json.JsonElement.jsonPrimitiveText(): String = (this as kotlinx.serialization.json.JsonPrimitive).content


internal fun kotlinx.serialization.json.JsonElement.jsonObjectText(key: String): String = (this as kotlinx.serialization.json.JsonObject)[key]!!.jsonPrimitiveText()

/** Waits until a node shows text. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
internal fun androidx.compose.ui.test.ComposeUiTest.waitForText(text: String, substring: Boolean = false) =
    waitUntil(timeoutMillis = 15_000) { onAllNodes(androidx.compose.ui.test.hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
