/*
 * A constant function object that returns null for any argument.
 */
package com.selbemex.backoffice

// Default per-item value: always null, whatever the item.
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
