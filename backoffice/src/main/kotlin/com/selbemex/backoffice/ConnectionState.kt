/*
 * Three connection states, whose ordinals run Checking 0, Online 1, Offline 2.
 */
package com.selbemex.backoffice

enum class ConnectionState {
    Checking,
    Online,
    Offline,
}
