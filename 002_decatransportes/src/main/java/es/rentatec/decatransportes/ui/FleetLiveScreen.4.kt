package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.FleetMapProjection
import java.time.Instant
import kotlin.math.abs
import kotlin.math.min

private const val FLEET_CLUSTER_SIZE = 42

@Composable
private fun FleetServiceList(
    services: List<PassengerService>,
    positions: List<FleetMapPosition>,
    search: String,
    onSearch: (String) -> Unit,
    selectedId: Long?,
    onSelect: (PassengerService) -> Unit,
    onOpenService: (PassengerService) -> Unit,
    now: Instant,
    detail: FleetPointDetails?,
    onDismissDetail: () -> Unit,
    modifier: Modifier
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, BorderSoft)
    ) {
        fleetServiceListContent(
            detail = detail,
            services = services,
            now = now,
            onDismissDetail = onDismissDetail,
            onSelect = onSelect,
            onOpenService = onOpenService,
            search = search,
            onSearch = onSearch,
            positions = positions,
            selectedId = selectedId
        )
    }
}

@Composable
fun FleetBusBadge(modifier: Modifier = Modifier, fresh: Boolean = true) {
    androidx.compose.foundation.Canvas(
        modifier = modifier
            .background(
                if (fresh) SoftBlue else AppBackground,
                RoundedCornerShape(10.dp)
            )
            .padding(6.dp)
    ) {
        fleetBusBadgeDraw(fresh, this)
    }
}

internal fun fleetClusterMarkers(
    projected: List<FleetMarkerPlacement>,
    selectedServiceId: Long?,
    thresholdPixels: Int = FLEET_CLUSTER_SIZE
): List<FleetMarkerPlacement> {
    val grouped = mutableListOf<MutableList<FleetMarkerPlacement>>()
    // Sorting by source id makes grouping the same whatever order the markers arrive in. Each
    // marker joins the first group whose first member is within the threshold on both axes.
    projected.sortedBy { it.point.serviceSourceId }.forEach { marker ->
        val group = grouped.firstOrNull { candidates ->
            val anchor = candidates.first()
            abs(marker.x - anchor.x) <= thresholdPixels && abs(marker.y - anchor.y) <= thresholdPixels
        }
        if (group == null) grouped += mutableListOf(marker) else group += marker
    }
    return grouped.map { points ->
        val entries = points.map(FleetMarkerPlacement::point)
        // The selected service stays the visible point of its cluster; otherwise the lowest source
        // id is shown.
        val represented = entries.firstOrNull { it.serviceSourceId == selectedServiceId } ?: entries.first()
        // The cluster keeps its first member's screen position.
        points.first().copy(
            point = represented,
            cluster = entries
        )
    }
}

internal fun fleetOverview(
    points: List<FleetMapPosition>,
    viewport: IntSize,
    padding: Double = 48.0
): FleetOverview? {
    val valid = points.filter { FleetMapProjection.validFix(it.latitude, it.longitude) }
    if (valid.isEmpty()) return null
    val width = viewport.width
    val height = viewport.height
    if (width <= 0 || height <= 0) return null

    // Longitudes as fractions of the world width, so spans can wrap across the edge.
    val xs = valid.map { FleetMapProjection.wrapX(FleetMapProjection.worldX(it.longitude, 0), 0) / 256.0 }
        .sorted()
    // The widest empty gap between wrapped longitudes marks where the covered span begins.
    var bestGap = -1.0
    var bestStart = xs.first()
    xs.indices.forEach { index ->
        val next = if (index == xs.lastIndex) xs.first() + 1.0 else xs[index + 1]
        if (next - xs[index] > bestGap) {
            bestGap = next - xs[index]
            bestStart = next % 1.0
        }
    }
    val minX = bestStart
    val widthFraction = (1.0 - bestGap).coerceIn(0.0, 1.0)
    val ys = valid.map { FleetMapProjection.worldY(it.latitude, 0) / 256.0 }
    val minY = ys.min()
    val maxY = ys.max()
    val heightFraction = maxY - minY
    // Padding never leaves less than a fifth of the viewport.
    val availableWidth = (width - padding * 2).coerceAtLeast(width * 0.2)
    val availableHeight = (height - padding * 2).coerceAtLeast(height * 0.2)
    // All fixes at one spot give no span to fit, so a fixed zoom is used.
    val zoom = if (widthFraction < 1e-10 && heightFraction < 1e-10) {
        14
    } else {
        (17 downTo 0).firstOrNull { candidate ->
            widthFraction * FleetMapProjection.worldSize(candidate) <= availableWidth &&
                heightFraction * FleetMapProjection.worldSize(candidate) <= availableHeight
        } ?: 0
    }
    val world = FleetMapProjection.worldSize(zoom)
    // This stays at 1 unless the span overflows even at zoom 0.
    val fill = min(
        1.0,
        min(
            if (widthFraction > 0.0) availableWidth / (widthFraction * world) else 1.0,
            if (heightFraction > 0.0) availableHeight / (heightFraction * world) else 1.0
        )
    )
    return FleetOverview(
        FleetMapProjection.latitude((minY + maxY) / 2.0 * 256.0, 0),
        FleetMapProjection.longitude((minX + widthFraction / 2.0) * 256.0, 0),
        zoom,
        fill
    )
}
