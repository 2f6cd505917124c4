/*
 * Runs one child coroutine per distinct tile and returns only after all finish, writing results
 * into the shared tile map and failure flag instead of returning them.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import es.rentatec.decatransportes.util.OsmTileStore
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.jetbrains.skia.Image

// Fetches the tiles not yet cached in parallel; a tile that can't be loaded or decoded marks the map as unavailable.
private suspend fun loadVisibleTiles(
    visible: List<VisibleTile>,
    zoom: Int,
    tiles: MutableState<Map<String, ImageBitmap>>,
    failed: MutableState<Boolean>
) = coroutineScope {
    // Items with equal cache keys are dropped first, so each tile is requested at most once per
    // call.
    visible.distinctBy { fleetRasterMapCanvasTileKey(zoom, it) }.map { item ->
        async {
            val key = fleetRasterMapCanvasTileKey(zoom, item)
            if (tiles.value[key] != null) return@async
            val bitmap = OsmTileStore.tile(zoom, item.x, item.y)
                ?.let { bytes -> runCatching { Image.makeFromEncoded(bytes).use { it.toComposeImageBitmap() } }.getOrNull() }
            // Each success swaps in a new map holding the added entry, and nothing here resets the
            // failure flag.
            if (bitmap != null) tiles.value = tiles.value + (key to bitmap) else failed.value = true
        }
    }.awaitAll()
}
