package com.selbemex.backoffice

import java.net.HttpURLConnection
import java.net.URI

// Wraps the value in quotes and escapes it as a JSON string literal.
private fun jsonString(value: String): String = buildString {
    append('"')
    value.forEach { character ->
        when (character) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else -> append(character)
        }
    }
    append('"')
}

// Online only when the readiness endpoint answers with a 2xx status; any failure counts as offline.
fun checkBackendConnection(): ConnectionState = runCatching {
    val connection = (URI.create("${ServerConfiguration.apiUrl}/readyz").toURL().openConnection() as HttpURLConnection).apply {
        connectTimeout = 2_000
        readTimeout = 2_000
        requestMethod = "GET"
        useCaches = false
    }
    try {
        if (connection.responseCode in 200..299) ConnectionState.Online else ConnectionState.Offline
    } finally {
        connection.disconnect()
    }
}.getOrDefault(ConnectionState.Offline)
