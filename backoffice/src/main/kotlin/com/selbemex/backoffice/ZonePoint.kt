/*
 * Holds an immutable lng/lat pair, compared by value.
 */
package com.selbemex.backoffice

/**
 * Positional constructor order is lng first, then lat.
 */
data class ZonePoint(val lng: Double, val lat: Double)
