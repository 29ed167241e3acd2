/*
 * Fetches the map tiles covering a rectangle of tile indices at the current zoom, either from a
 * disk cache or from OpenStreetMap, and decodes each into a Compose bitmap. Each tile goes into
 * the caller's list as soon as it is ready, so that list keeps the earlier tiles even if a later
 * one fails.
 */
package com.selbemex.backoffice

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.toComposeImageBitmap

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

import org.jetbrains.skia.Image

private suspend fun CoroutineScope.loadTiles(
    minX: Int,
    maxX: Int,
    minY: Int,
    maxY: Int,
    collected: MutableList<Tile>,
    zoom: MutableIntState,
): List<Tile> {
    val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()
    val cache = Path.of(System.getProperty("user.home"), "Library", "Caches", "SELBEMEX", "osm-tiles")
    // The cache folder is created before the loop, so that writing a fetched tile cannot fail for
    // a missing directory.
    Files.createDirectories(cache)
    for (x in minX..maxX) for (y in minY..maxY) {
        // Checks for cancellation before each tile, so a cancelled scope stops between downloads.
        ensureActive()
        // A zoom level has 2^zoom tiles per axis. At zoom 3, x and y must lie in 0..7, so a
        // requested x of 8 or -1 is skipped.
        if (x < 0 || y < 0 || x >= 1 shl zoom.intValue || y >= 1 shl zoom.intValue) continue
        val file = cache.resolve("${zoom.intValue}-$x-$y.png")
        // Cached tiles are reused for up to a week before being fetched again.
        val bytes = if (Files.exists(file) && System.currentTimeMillis() - Files.getLastModifiedTime(file).toMillis() < 7L * 24 * 60 * 60 * 1000) {
            Files.readAllBytes(file)
        } else {
            val response = client.send(
                HttpRequest.newBuilder(URI("https://tile.openstreetmap.org/${zoom.intValue}/$x/$y.png"))
                    .header("User-Agent", "SELBEMEX-Backoffice/1.3 (+https://selbemex.example)")
                    .timeout(Duration.ofSeconds(8)).build(), HttpResponse.BodyHandlers.ofByteArray(),
            )
            // A non-200 response throws and ends the whole load, and the tiles already added stay
            // in the list.
            if (response.statusCode() != 200) error("map_unavailable")
            response.body().also { Files.write(file, it) }
        }
        collected.add(Tile(x, y, Image.makeFromEncoded(bytes).toComposeImageBitmap()))
    }
    // Returns a copy of the list, so later changes to collected do not change the result.
    return collected.toList()
}
