package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.ceil
import kotlin.math.floor

private fun onRasterMapSized(
    viewport: MutableState<IntSize>,
    size: IntSize
) = updateViewport(viewport = viewport, size = size)

private fun rasterMapDescription(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription =
        "Mapa de todos los vehículos. Pulsa un autobús para consultar dirección y matrícula."
}

private fun DrawScope.drawTiles(
    visible: List<VisibleTile>,
    tiles: MutableState<Map<String, ImageBitmap>>,
    tileZoom: Int,
    tileEdge: Double
) {
    for (tile in visible) {
        // A tile whose bitmap is not in the map yet is skipped and leaves its area undrawn.
        val bitmap = tilesOf(tiles)[tileKey(tileZoom, tile)] ?: continue
        // Round the tile bounds outward to whole pixels, at least one pixel wide and high.
        val left = floor(tile.left).toInt()
        val top = floor(tile.top).toInt()
        // Rounding outward makes neighbouring tiles overlap by up to a pixel, so no seam shows
        // between them; with left 10.4 and edge 256.3 the tile spans 10 to 267, 257 px wide.
        val right = ceil(tile.left + tileEdge).toInt()
        val bottom = ceil(tile.top + tileEdge).toInt()
        drawImage(
            image = bitmap,
            dstOffset = IntOffset(left, top),
            dstSize = IntSize(
                (right - left).coerceAtLeast(1),
                (bottom - top).coerceAtLeast(1)
            )
        )
    }
}

private fun labelOffset(
    marker: FleetMarkerPlacement,
    density: Density
): IntOffset = IntOffset(marker.labelX, marker.labelY)

private fun clearSemantics(semantics: SemanticsPropertyReceiver) = Unit

// Places the pin so its bottom centre sits on the marker point.
private fun pinOffset(marker: FleetMarkerPlacement, pinTarget: Int, density: Density): IntOffset =
    IntOffset(marker.x - pinTarget / 2, marker.y - pinTarget)

private fun markerDescription(marker: FleetMarkerPlacement, point: FleetMapPosition, visualHeading: Double?, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = buildString {
        // The group prefix appears only for stacked markers; a single bus reads just driver, plate
        // and heading.
        if (marker.members.size > 1) {
            append("${marker.members.size} autobuses juntos. ")
            append("Pulsa para recorrer los conductores. ")
        }
        append(point.driverLabel)
        append(", matrícula ")
        append(point.vehiclePlate)
        // Heading is left out when it is null or fleetHeadingLabel gives no label.
        visualHeading?.let { heading ->
            fleetHeadingLabel(heading)?.let { append(", rumbo ").append(it) }
        }
        append(". Consultar dirección completa.")
    }
}

private fun DrawScope.drawMarkerPointer(ink: Color) {
    // Downward triangle whose tip is the bottom centre of the draw area.
    val tip = Path().apply {
        moveTo(0f, 0f)
        lineTo(size.width, 0f)
        lineTo(size.width / 2f, size.height)
        close()
    }
    drawPath(path = tip, color = ink)
}

private fun DrawScope.drawMarkerBadge(ink: Color) {
    // The white body is drawn first so the ink windscreen and wheels paint over it.
    drawRoundRect(
        color = Color.White,
        topLeft = Offset(size.width * .17f, size.height * .06f),
        size = Size(size.width * .66f, size.height * .76f),
        cornerRadius = CornerRadius(3f)
    )
    drawRoundRect(
        color = ink,
        topLeft = Offset(size.width * .25f, size.height * .18f),
        size = Size(size.width * .50f, size.height * .28f),
        cornerRadius = CornerRadius(2f)
    )
    drawCircle(
        color = ink,
        radius = size.width * .055f,
        center = Offset(size.width * .30f, size.height * .66f)
    )
    drawCircle(
        color = ink,
        radius = size.width * .055f,
        center = Offset(size.width * .70f, size.height * .66f)
    )
}
