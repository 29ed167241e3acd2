/*
 * Adapts a suspending logout callback into a coroutine-scope block that only invokes it.
 */
package com.selbemex.backoffice

import kotlinx.coroutines.CoroutineScope

internal fun dashboardLogout(onLogout: suspend () -> Unit): suspend CoroutineScope.() -> Unit = { onLogout() }
