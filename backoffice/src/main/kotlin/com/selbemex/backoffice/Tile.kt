/*
 * Holds one decoded map tile image with its tile column and row.
 */
package com.selbemex.backoffice

import androidx.compose.ui.graphics.ImageBitmap

internal data class Tile(val x: Int, val y: Int, val image: ImageBitmap)
