/*
 * A function object that returns null for every input and ignores the item.
 */
package com.selbemex.backoffice

object PassengerDispatchNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
