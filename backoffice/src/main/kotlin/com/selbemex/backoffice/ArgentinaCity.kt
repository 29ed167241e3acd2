/*
 * Holds one city's identifiers, province, department and map point.
 */
package com.selbemex.backoffice

internal data class ArgentinaCity(
    val id: String,
    val name: String,
    val province: String,
    val department: String,
    val point: ZonePoint,
)
