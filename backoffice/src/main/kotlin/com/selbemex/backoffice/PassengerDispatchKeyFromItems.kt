/*
 * Maps a list index to a key by applying the key function to items[index].
 */
package com.selbemex.backoffice

class PassengerDispatchKeyFromItems(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
