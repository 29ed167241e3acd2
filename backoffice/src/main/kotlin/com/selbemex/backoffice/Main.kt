/*
 * The start of the SELBEMEX Backoffice: one window titled ServerConfiguration.title, one API client
 * on ServerConfiguration.apiUrl, the offline store opened once, and the root inside a MaterialTheme.
 */
package com.selbemex.backoffice

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.selbemex.mobile.network.SelbemexClient

fun main() {
    val api = SelbemexClient(ServerConfiguration.apiUrl)
    val store = OfflineReplicaStore.open()
    application {
        Window(onCloseRequest = ::exitApplication, title = ServerConfiguration.title, state = rememberWindowState(width = 1280.dp, height = 860.dp)) {
            MaterialTheme { BackofficeRoot(api, store) }
        }
    }
}
