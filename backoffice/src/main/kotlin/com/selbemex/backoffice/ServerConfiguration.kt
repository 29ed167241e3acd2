/*
 * Decides once, from the selbemex.local system property or the SELBEMEX_API_URL variable, the window
 * title and API base URL.
 */
package com.selbemex.backoffice

object ServerConfiguration {
    val local: Boolean = System.getProperty("selbemex.local") == "true"
    val title: String = if (local) "SELBEMEX Backoffice Local" else "SELBEMEX Backoffice"
    val apiUrl: String = if (local) {
        "http://127.0.0.1:8091"
    } else {
        (System.getenv("SELBEMEX_API_URL") ?: "https://selbemex.example").trimEnd('/')
    }
}
