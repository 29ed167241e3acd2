/*
 * Fetches the map tiles covering a rectangle of tile indices at the current zoom, either from a
 * disk cache or from OpenStreetMap, and decodes each into a Compose bitmap. Each tile goes into
 * the caller's list as soon as it is ready, so that list keeps the earlier tiles even if a later
 * one fails.
 */
package com.selbemex.backoffice

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.awt.Desktop
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image

private suspend fun CoroutineScope.loadTiles(
    minX: Int,
    maxX: Int,
    minY: Int,
    maxY: Int,
    collected: MutableList<Tile>,
    zoom: MutableIntState,
): List<Tile> {
    for (x in minX..maxX) for (y in minY..maxY) {
        // Checks for cancellation before each tile, so a cancelled scope stops between downloads.
        ensureActive()
        // A zoom level has 2^zoom tiles per axis. At zoom 3, x and y must lie in 0..7, so a
        // requested x of 8 or -1 is skipped.
        if (x < 0 || y < 0 || x >= 1 shl zoom.intValue || y >= 1 shl zoom.intValue) continue
        collected.add(Tile(x, y, loadTileCached(x, y, zoom.intValue).toComposeImageBitmap()))
    }
    // Returns a copy of the list, so later changes to collected do not change the result.
    return collected.toList()
}

// One tile from the cache folder, or downloaded from OpenStreetMap and cached.
internal fun loadTileCached(x: Int, y: Int, zoom: Int): Image {
    val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()
    val cache = java.nio.file.Path.of(System.getProperty("user.home"), "Library", "Caches", "SELBEMEX", "osm-tiles")
    // The cache folder is created first, so that writing a fetched tile cannot fail for a missing
    // directory.
    Files.createDirectories(cache)
    val file = cache.resolve("$zoom-$x-$y.png")
    // Cached tiles are reused for up to a week before being fetched again.
    val bytes = if (Files.exists(file) && System.currentTimeMillis() - Files.getLastModifiedTime(file).toMillis() < 7L * 24 * 60 * 60 * 1000) {
        Files.readAllBytes(file)
    } else {
        val response = client.send(
            HttpRequest.newBuilder(URI("https://tile.openstreetmap.org/$zoom/$x/$y.png"))
                .header("User-Agent", "SELBEMEX-Backoffice/1.3 (+https://selbemex.example)")
                .timeout(Duration.ofSeconds(8)).build(), HttpResponse.BodyHandlers.ofByteArray(),
        )
        // A non-200 response throws and ends the whole load, and the tiles already loaded stay.
        if (response.statusCode() != 200) error("map_unavailable")
        response.body().also { Files.write(file, it) }
    }
    return Image.makeFromEncoded(bytes)
}

/*
 * Shows a draggable, zoomable map on which the user draws a polygon work area over 256-pixel
 * raster tiles. The visible window is worked out from the center and zoom. A LaunchedEffect
 * reloads tiles whenever the window's tile range changes, and the Canvas draws tiles, overlay
 * polygons and the editable polygon. The center and points belong to the caller: taps and drags
 * only report new values through onCenter and onPoints. The private helpers convert between
 * latitude/longitude and Web Mercator world pixels.
 */
@Composable
internal fun WorkAreaMap(
    points: List<ZonePoint>,
    center: ZonePoint,
    onCenter: (ZonePoint) -> Unit,
    onPoints: (List<ZonePoint>) -> Unit,
    overlays: List<List<ZonePoint>> = emptyList()
) {
    // Starts at 11; the + and - buttons keep it within 3..18.
    var zoom by remember { mutableIntStateOf(11) }
    var drawing by remember { mutableStateOf(false) }
    // Placeholder size used until onSizeChanged reports the canvas's real size.
    var size by remember { mutableStateOf(IntSize(800, 340)) }
    var tiles by remember { mutableStateOf(listOf<Tile>()) }
    var error by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    // The drag detector is keyed only on drawing and zoom, so it is not restarted when center
    // changes. Reading this updated state makes each drag delta apply to the latest center, not
    // the one captured when the detector started.
    val latestCenter by rememberUpdatedState(center)

    val currentCenter = world(center, zoom)
    // left and top are the world-pixel coordinates of the canvas's top-left corner. Halving the
    // size uses integer division.
    val left = currentCenter.first - size.width / 2
    val top = currentCenter.second - size.height / 2
    // These are the indices of the tiles the window covers. For example, left 1000.5 with width
    // 800 gives columns 3 through 7.
    val minX = floor(left / 256).toInt()
    val maxX = floor((left + size.width) / 256).toInt()
    val minY = floor(top / 256).toInt()
    val maxY = floor((top + size.height) / 256).toInt()

    // Keyed on tile indices rather than the raw center, so panning within the same tile range does
    // not reload.
    LaunchedEffect(zoom, minX, maxX, minY, maxY) {
        loading = true
        error = ""
        // Clearing first means only the background shows while a new range loads.
        tiles = emptyList()
        val loaded = mutableListOf<Tile>()
        try {
            tiles = withContext(Dispatchers.IO) {
                (minX..maxX).flatMap { x ->
                    (minY..maxY).map { y ->
                        val capacity = 1 shl zoom
                        // The column wraps modulo 2^zoom so panning past the antimeridian repeats
                        // the world. For example, with capacity 8, x = -1 gives ((-1 % 8) + 8) % 8
                        // = 7. The Tile keeps the unwrapped x so it is drawn at its on-screen
                        // place.
                        Tile(x, y, loadTileCached(((x % capacity) + capacity) % capacity, y, zoom).toComposeImageBitmap())
                            .also(loaded::add)
                    }
                }
            }
        } catch (failure: CancellationException) { throw failure } catch (exception: Exception) {
            // loaded gathers tiles as they finish, so after a failure the tiles that did load
            // still show.
            tiles = loaded.toList()
            error = "No pudimos cargar todo el mapa. Revisá la conexión."
        } finally { loading = false }
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilterChip(!drawing, { drawing = false }, { Text("Navegar") })
            FilterChip(drawing, { drawing = true }, { Text("Crear zona") })
            OutlinedButton({ zoom = (zoom + 1).coerceAtMost(18) }) { Text("+") }
            OutlinedButton({ zoom = (zoom - 1).coerceAtLeast(3) }) { Text("-") }
            TextButton({ onPoints(points.dropLast(1)) }, enabled = points.isNotEmpty()) { Text("Deshacer") }
        }
        Canvas(
            Modifier.fillMaxWidth().height(340.dp).clipToBounds().onSizeChanged { size = it }
                .pointerInput(drawing, center, zoom, size, points) {
                    detectTapGestures { tap ->
                        if (drawing && points.size < 256) {
                            // The tap position plus the window's corner gives a world pixel, which
                            // is converted back to latitude and longitude.
                            onPoints(points + point(left + tap.x, top + tap.y, zoom))
                        }
                    }
                }
                .pointerInput(drawing, zoom) {
                    detectDragGestures { change, drag ->
                        if (!drawing) {
                            change.consume()
                            val base = world(latestCenter, zoom)
                            // The center moves opposite to the drag, so dragging 10 px right moves
                            // it 10 world pixels left and the map follows the pointer.
                            onCenter(point(base.first - drag.x, base.second - drag.y, zoom))
                        }
                    }
                }
        ) {
            drawRect(Color(0xFFE2E9E6))
            // Tile (x, y) sits at world pixel (x*256, y*256) and is drawn relative to the window
            // corner.
            tiles.forEach { drawImage(it.image, topLeft = Offset((it.x * 256 - left).toFloat(), (it.y * 256 - top).toFloat())) }
            // Overlays with fewer than 3 points are skipped. The rest get a translucent fill and a
            // 3 px outline.
            overlays.filter { it.size >= 3 }.forEach { overlay ->
                val outline = Path()
                val startOverlay = offset(left, top, zoom, overlay.first())
                outline.moveTo(startOverlay.x, startOverlay.y)
                overlay.drop(1).forEach {
                    val item = offset(left, top, zoom, it)
                    outline.lineTo(item.x, item.y)
                }
                outline.close()
                drawPath(outline, Color(0x222563EB))
                drawPath(outline, Color(0xFF2563EB), style = Stroke(3f))
            }
            if (points.isNotEmpty()) {
                val outline = Path()
                val start = offset(left, top, zoom, points.first())
                outline.moveTo(start.x, start.y)
                points.drop(1).forEach { point -> val item = offset(left, top, zoom, point); outline.lineTo(item.x, item.y) }
                // The shape is closed and filled only from 3 vertices. One or two vertices give an
                // open line, and every vertex also gets a dot.
                if (points.size >= 3) outline.close()
                if (points.size >= 3) drawPath(outline, Color(0x33126B59))
                drawPath(outline, Color(0xFF126B59), style = Stroke(3f))
                points.forEach { drawCircle(Color(0xFFFF7043), 6f, offset(left, top, zoom, it)) }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(
                if (loading) "Cargando mapa…" else "${points.size} vértices · mínimo 3",
                style = MaterialTheme.typography.bodySmall
            )
            TextButton({ Desktop.getDesktop().browse(URI("https://www.openstreetmap.org/copyright")) }) {
                Text("OpenStreetMap", style = MaterialTheme.typography.bodySmall)
            }
        }
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
    }
}

// Web Mercator: geographic point to world pixel coordinates at the given zoom.
private fun world(point: ZonePoint, zoom: Int): Pair<Double, Double> {
    // scale is the world width in pixels, 256·2^zoom. Latitude is held to ±85° because Mercator y
    // grows without bound toward the poles.
    val scale = 256.0 * 2.0.pow(zoom.toDouble()); val lat = point.lat.coerceIn(-85.0, 85.0) * PI / 180
    // Example: lng 0 and lat 0 give ln(tan 0 + 1/cos 0) = ln 1 = 0, so both coordinates are
    // scale/2, the world's middle.
    return ((point.lng + 180) / 360 * scale) to ((1 - ln(tan(lat) + 1 / cos(lat)) / PI) / 2 * scale)
}
/**
 * Inverse of world: longitude is clamped to ±180. Latitude comes from atan(sinh(...)), so y = 0
 * yields about 85.05°.
 */
private fun point(x: Double, y: Double, zoom: Int): ZonePoint {
    val scale = 256.0 * 2.0.pow(zoom.toDouble())
    return ZonePoint((x / scale * 360 - 180).coerceIn(-180.0, 180.0), atan(sinh(PI * (1 - 2 * y / scale))) * 180 / PI)
}
/**
 * Converts a geographic point into canvas coordinates relative to the window corner, in the Float
 * units drawing expects.
 */
private fun offset(left: Double, top: Double, zoom: Int, point: ZonePoint): Offset {
    val position = world(point, zoom); return Offset((position.first - left).toFloat(), (position.second - top).toFloat())
}
