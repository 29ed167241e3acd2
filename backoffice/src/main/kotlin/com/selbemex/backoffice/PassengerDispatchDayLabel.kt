/*
 * Turns a 1-based JSON integer into a list entry: 1 gives days[0]. A non-integer or out-of-range
 * value throws.
 */
package com.selbemex.backoffice

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

internal class PassengerDispatchDayLabel(private val days: List<String>) : (JsonElement) -> CharSequence {
    override fun invoke(element: JsonElement): CharSequence = days[element.jsonPrimitive.int - 1]
}
