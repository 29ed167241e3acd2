package com.selbemex.backoffice

import com.selbemex.mobile.network.SelbemexClient
import com.selbemex.stub.StubServer
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Runs block with the API stand-in listening at ServerConfiguration.apiUrl, and a client on it.
 * With fails, the client goes through a relay that answers 503 to each request that
 * fails(method, path) picks, as a dropped connection would end it.
 */
internal fun <T> withStub(fails: ((String, String) -> Boolean)? = null, block: (StubServer, SelbemexClient) -> T): T {
    val stub = StubServer(URI(ServerConfiguration.apiUrl).port).start()
    val relay = fails?.let { relay(stub, it) }
    try {
        return block(stub, SelbemexClient(relay?.let { "http://127.0.0.1:${it.address.port}" } ?: ServerConfiguration.apiUrl))
    } finally {
        relay?.stop(0)
        stub.stop()
    }
}

private fun relay(stub: StubServer, fails: (String, String) -> Boolean): HttpServer {
    val http = HttpClient.newHttpClient()
    return HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val (status, bytes) = if (fails(exchange.requestMethod, exchange.requestURI.path)) 503 to ByteArray(0) else {
                val request = HttpRequest.newBuilder(URI(stub.url + exchange.requestURI))
                    .method(exchange.requestMethod, HttpRequest.BodyPublishers.ofByteArray(exchange.requestBody.readBytes()))
                exchange.requestHeaders["Idempotency-Key"]?.let { request.header("Idempotency-Key", it.first()) }
                http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray()).let { it.statusCode() to it.body() }
            }
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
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
