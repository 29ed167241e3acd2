/*
 * Turns a per-item content-type function into a per-index one, and the result may be null.
 */
package com.selbemex.backoffice

import kotlinx.serialization.json.JsonObject

// Maps a list index to the content type of the item at that index.
private class ItemContentTypeAt(
    private val contentType: (JsonObject) -> Any?,
    private val items: List<JsonObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
