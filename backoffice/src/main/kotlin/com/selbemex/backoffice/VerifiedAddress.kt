/*
 * Holds an address label and its JSON point, sent as a base's place.
 */
package com.selbemex.backoffice

import kotlinx.serialization.json.JsonObject

data class VerifiedAddress(val label: String, val point: JsonObject)
