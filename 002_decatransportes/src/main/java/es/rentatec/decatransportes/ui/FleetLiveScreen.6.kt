package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.util.FleetMapProjection
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToInt

// Edge length in pixels of a map tile drawn at its own zoom level.
private const val FLEET_TILE_SIZE_PX = 256

@Composable
internal fun FleetRasterMapCanvas(
    points: List<FleetMapPosition>,
    selected: FleetMapPosition?,
    onSelect: (Long) -> Unit,
    selectionRequest: Int,
    onDetail: (FleetPointDetails?) -> Unit,
    loadCartography: Boolean,
    now: Instant,
    modifier: Modifier,
) {
    var centerLatitude by remember { mutableStateOf(40.15) }
    var centerLongitude by remember { mutableStateOf(-3.60) }
    var zoom by remember { mutableIntStateOf(5) }
    var mapScale by remember { mutableStateOf(1.0) }
    var overview by remember { mutableStateOf(true) }
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    var tiles by remember { mutableStateOf(mapOf<String, ImageBitmap>()) }
    var tilesLoading by remember { mutableStateOf(false) }
    var tilesUnavailable by remember { mutableStateOf(false) }
    var tileRetry by remember { mutableIntStateOf(0) }
    var selectedDetail by remember { mutableStateOf<FleetMapPosition?>(null) }
    var detailStreet by remember { mutableStateOf<String?>(null) }
    var detailStreetPoint by remember { mutableStateOf<FleetMapPosition?>(null) }
    var detailStreetLoading by remember { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current
    val density = LocalDensity.current
    val edgeInset = with(density) { 48.dp.toPx().toDouble() }
    val pinTargetPx = with(density) { 44.dp.roundToPx() }
    val labelWidthPx = with(density) { 120.dp.roundToPx() }
    val labelHeightPx = with(density) { 24.dp.roundToPx() }
    val labelGapPx = with(density) { 5.dp.roundToPx() }
    LaunchedEffect(points, viewport, overview, edgeInset) {
        if (!overview) return@LaunchedEffect
        fleetOverview(points, viewport, edgeInset)?.let { target ->
            centerLatitude = target.latitude
            centerLongitude = target.longitude
            zoom = target.zoom
            mapScale = target.scale
        }
    }
    LaunchedEffect(selectionRequest) {
        val requested = selected
        selectedDetail = requested
        detailStreet = null
        detailStreetPoint = requested
        // Loading shows only when a lookup will actually run below.
        detailStreetLoading = requested != null && loadCartography
        if (requested != null) {
            // Leaving overview stops the fit-all effect from moving the camera away from the
            // selection.
            overview = false
            centerLatitude = requested.latitude
            centerLongitude = requested.longitude
            // Zooms in to at least 13 but keeps any deeper zoom the user already had.
            zoom = maxOf(zoom, 13)
            mapScale = 1.0
        }
        if (requested != null && loadCartography) {
            try {
                val street = FleetStreetLookup.address(requested.latitude, requested.longitude)
                // Only store the result if the selection is still the one this lookup started for,
                // so a slow reply never lands on a newer selection.
                if (selectedDetail == requested) detailStreet = street
            } catch (cancelled: CancellationException) {
                // Rethrow so that cancellation on a new selection request stops this effect
                // instead of being handled as a failed lookup.
                throw cancelled
            } catch (e: Exception) {
                if (selectedDetail == requested) detailStreet = null
            } finally {
                // Clears loading on success, failure and cancellation alike, but never for a newer
                // request's lookup.
                if (selectedDetail == requested) detailStreetLoading = false
            }
        }
    }
    // Service points can be replaced while detail is open; do not retain stale live data.
    val pointIdentities = points.map {
        Triple(it.serviceSourceId, it.driverMembershipId, it.vehiclePlate)
    }
    // Keyed by identities, not by points, so position updates of the same vehicles do not rerun
    // this.
    LaunchedEffect(pointIdentities) {
        val current = selectedDetail ?: return@LaunchedEffect
        val stillVisible = points.any {
            it.serviceSourceId == current.serviceSourceId &&
                it.driverMembershipId == current.driverMembershipId &&
                it.vehiclePlate == current.vehiclePlate
        }
        // The selected service left the list, so its detail closes.
        if (!stillVisible) selectedDetail = null
    }
    val currentSelectedDetail = selectedDetail?.let { current ->
        points.firstOrNull {
            it.serviceSourceId == current.serviceSourceId &&
                it.driverMembershipId == current.driverMembershipId &&
                it.vehiclePlate == current.vehiclePlate
        }
    }
    // An address counts only for the fix it was looked up for.
    val hasCurrentStreetAddress = fleetAddressAppliesToFix(detailStreetPoint, currentSelectedDetail)
    val displayedStreet = if (hasCurrentStreetAddress) detailStreet else null
    val displayedStreetLoading = detailStreetLoading && hasCurrentStreetAddress
    // Report details, address and loading state to the caller together.
    LaunchedEffect(
        currentSelectedDetail,
        displayedStreet,
        displayedStreetLoading,
        hasCurrentStreetAddress,
    ) {
        onDetail(currentSelectedDetail?.let {
            FleetPointDetails(
                it,
                displayedStreet,
                displayedStreetLoading,
                detailStreetPoint != null && !hasCurrentStreetAddress,
            )
        })
    }

    val pixelCenterX = FleetMapProjection.worldX(centerLongitude, zoom) * mapScale
    val pixelCenterY = FleetMapProjection.worldY(centerLatitude, zoom) * mapScale
    val selectedId = selected?.serviceSourceId
    val markerPlacementsBase = remember(
        points, selectedId, pixelCenterX, pixelCenterY, zoom, mapScale, viewport,
        pinTargetPx, labelWidthPx, labelHeightPx, labelGapPx,
    ) {
        val clampedViewport = viewport

        fun scaledX(longitude: Double): Double = FleetMapProjection.worldX(longitude, zoom) * mapScale
        fun scaledY(latitude: Double): Double = FleetMapProjection.worldY(latitude, zoom) * mapScale

        val mapped = points.mapNotNull { position ->
            var x = scaledX(position.longitude) - pixelCenterX
            val wrappedHalf = FleetMapProjection.worldSize(zoom) * mapScale / 2.0
            // Wraps x to the nearest copy of the world, so a point just across the antimeridian
            // appears beside the center instead of a world away.
            if (x > wrappedHalf) x -= wrappedHalf * 2.0
            if (x < -wrappedHalf) x += wrappedHalf * 2.0
            val screenX = (clampedViewport.width / 2.0 + x).roundToInt()
            val screenY = (clampedViewport.height / 2.0 + scaledY(position.latitude) - pixelCenterY).roundToInt()
            // Points outside the viewport get no marker; the edges themselves still count as
            // inside.
            if (screenX !in 0..clampedViewport.width || screenY !in 0..clampedViewport.height) return@mapNotNull null
            FleetMarkerPlacement(position, screenX, screenY)
        }
        val markers = fleetClusterMarkers(mapped, selectedId)
        val occupied = mutableListOf<FleetLabelBounds>()
        val labelPositions = mutableMapOf<Long, Pair<Int, Int>>()
        val pinTouchBounds = markers.associate { marker ->
            val pinLeft = marker.x - pinTargetPx / 2
            // The pin's tip sits at the marker point, so its touch box extends upward from it.
            val pinTop = marker.y - pinTargetPx
            marker.point.serviceSourceId to
                FleetLabelBounds(pinLeft, pinTop, marker.x + pinTargetPx / 2, marker.y)
        }
        fun isSelected(marker: FleetMarkerPlacement): Boolean = marker.point.serviceSourceId == selected?.serviceSourceId

        // The selected marker takes its label slot first, so other labels cannot crowd it out.
        for (marker in markers.sortedByDescending(::isSelected)) {
            // Below this width the clamp range for the label's left edge would be empty.
            if (clampedViewport.width < labelWidthPx + 8) continue
            val labelX = (marker.x - labelWidthPx / 2).coerceIn(4, clampedViewport.width - labelWidthPx - 4)
            val labelY = marker.y - pinTargetPx - labelGapPx - labelHeightPx
            if (labelY < 4 || labelY + labelHeightPx > clampedViewport.height - 4) continue
            val bounds = FleetLabelBounds(
                left = labelX,
                top = labelY,
                right = labelX + labelWidthPx,
                bottom = labelY + labelHeightPx,
            )
            // The selected label is always kept, even over other labels or pins.
            if (!isSelected(marker)) {
                if (occupied.any { it.overlaps(bounds) }) continue
                val blocksAnotherPin = pinTouchBounds.any { (pointId, pinBounds) ->
                    pointId != marker.point.serviceSourceId && pinBounds.overlaps(bounds)
                }
                if (blocksAnotherPin) continue
            }
            labelPositions[marker.point.serviceSourceId] = labelX to labelY
            occupied += bounds
        }

        // Ascending order puts the selected marker last in the list.
        markers.map { marker ->
            val position = labelPositions[marker.point.serviceSourceId]
            marker.copy(
                labelX = position?.first,
                labelY = position?.second,
            )
        }.sortedBy(::isSelected)
    }
    val markerDraw = markerPlacementsBase

    // Tiles are fetched at zoom 3 or deeper; below zoom 3 the zoom-3 tiles are drawn scaled down.
    val rasterZoom = zoom.coerceAtLeast(3)
    val tileZoom = rasterZoom
    // For example zoom 1 gives 2^(1-3) = 0.25, so each zoom-3 tile is drawn 64 px wide before
    // mapScale.
    val rasterScale = 2.0.pow(zoom - rasterZoom)
    val tileDrawSize = FLEET_TILE_SIZE_PX * rasterScale * mapScale

    val visibleTiles = remember(pixelCenterX, pixelCenterY, tileDrawSize, tileZoom, viewport) {
        val clampedViewport = viewport
        // Tile offsets are relative to the viewport's top-left corner.
        val left = pixelCenterX - clampedViewport.width / 2.0
        val top = pixelCenterY - clampedViewport.height / 2.0
        val firstX = floor(left / tileDrawSize).toInt()
        // The -1 keeps an edge that falls exactly on a tile boundary from adding a column: left 0,
        // width 512 and tile size 256 give columns 0 and 1.
        val lastX = floor((left + clampedViewport.width - 1) / tileDrawSize).toInt()
        // Rows are clamped to the 2^tileZoom rows of the world; columns are not.
        val firstY = floor(top / tileDrawSize).toInt().coerceAtLeast(0)
        val lastY = floor((top + clampedViewport.height - 1) / tileDrawSize).toInt()
            .coerceAtMost((1 shl tileZoom) - 1)
        buildList {
            for (y in firstY..lastY) {
                for (x in firstX..lastX) {
                    add(VisibleTile(x = x, y = y, pixelX = (x * tileDrawSize - left).toFloat(), pixelY = (y * tileDrawSize - top).toFloat()))
                }
            }
        }
    }

    val tileKeys = visibleTiles.map { tileKey(tileZoom, it) }.distinct()
    LaunchedEffect(tileKeys, tileZoom, loadCartography, tileRetry) {
        // Nothing is fetched before layout has reported a size.
        if (!loadCartography || viewport == IntSize.Zero) return@LaunchedEffect
        // The effect restarts on every key change, so this delay drops fetches during a fast pan
        // or zoom.
        delay(250)
        tilesLoading = true
        tilesUnavailable = false
        val activeKeys = visibleTiles.map { tileKey(tileZoom, it) }.toSet()
        // Drops bitmaps that are no longer on screen.
        tiles = tiles.filterKeys { it in activeKeys }
        try {
            coroutineScope {
                val missing = visibleTiles.filter { tileKey(tileZoom, it) !in tiles }
                val loaded = missing.map { tile ->
                    async {
                        loadFleetTile(tileZoom, tile.x, tile.y)?.let {
                            tileKey(tileZoom, tile) to it
                        }
                    }
                }.awaitAll().filterNotNull()
                tiles = tiles + loaded
                // Reports unavailability only when every missing tile failed.
                if (missing.isNotEmpty() && loaded.isEmpty()) tilesUnavailable = true
                loaded
            }
        } finally {
            // Clears loading even when a newer pan cancels this fetch.
            tilesLoading = false
        }
    }

    Surface(
        modifier = modifier.clip(RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, borderSoft),
    ) {
        FleetRasterMapCanvasContent(
            points,
            overview,
            detail = { selectedDetail = it },
            mapScale = { mapScale = it },
            zoom = { zoom = it },
            visible = visibleTiles,
            tileZoom = tileZoom,
            tileDrawSize = tileDrawSize,
            markerDraw = markerDraw,
            currentDetail = currentSelectedDetail,
            size = { viewport = it },
            center = { longitude, latitude ->
                centerLongitude = longitude
                centerLatitude = latitude
            },
            tiles = tiles,
            selected = selected,
            onSelect = onSelect,
            now = now,
            pinTargetPx = pinTargetPx,
            isLoadingStreet = displayedStreetLoading,
            detailStreet = displayedStreet,
            hasCurrentStreetAddress = hasCurrentStreetAddress,
            detailStreetPoint = { detailStreetPoint = it },
            tilesUnavailable = tilesUnavailable,
            onRetryTiles = { tileRetry += 1 },
            isLoadingTiles = tilesLoading,
            uriHandler = uriHandler,
        )
    }
}
