/*
 * Turns a per-item key function into a per-index one over a fixed list.
 */
package com.selbemex.backoffice

import kotlinx.serialization.json.JsonObject

// Maps a list index to the key of the item at that index.
private class ItemKeyAt(
    private val key: (JsonObject) -> Any,
    private val items: List<JsonObject>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
