/*
 * The start of the SELBEMEX Backoffice: one window titled ServerConfiguration.title.
 */
package com.selbemex.backoffice

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = ServerConfiguration.title) {
        MaterialTheme { }
    }
}
