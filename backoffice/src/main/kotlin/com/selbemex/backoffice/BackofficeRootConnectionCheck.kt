/*
 * Wraps checkBackendConnection as a suspending coroutine-scope block returning its
 * ConnectionState.
 */
package com.selbemex.backoffice

import kotlinx.coroutines.CoroutineScope

internal fun backofficeRootConnectionCheck(): suspend CoroutineScope.() -> ConnectionState = {
    checkBackendConnection()
}
