/*
 * Same index lookup as the key adapter, but this result may be null.
 */
package com.selbemex.backoffice

class PassengerDispatchContentTypeFromItems(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
