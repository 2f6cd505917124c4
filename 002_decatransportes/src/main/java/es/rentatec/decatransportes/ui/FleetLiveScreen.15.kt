package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.time.Instant

@Composable
private fun BoxWithConstraintsScope.fleetRasterMapCanvasContent(
    visible: List<FleetMapPosition>,
    tileZoom: Int,
    tileEdge: Double,
    markers: List<FleetMarkerPlacement>,
    currentDetail: FleetMapPosition?,
    viewport: MutableState<IntSize>,
    zoom: MutableIntState,
    mapScale: MutableState<Double>,
    overview: MutableState<FleetMapOverview?>,
    longitude: MutableState<Double>,
    latitude: MutableState<Double>,
    tiles: MutableState<List<OsmTile>>,
    selected: FleetMapPosition?,
    onSelect: (Long) -> Unit,
    now: Instant,
    pinTarget: Int,
    currentStreetLoading: Boolean,
    currentStreet: String?,
    addressCurrent: Boolean,
    streetPoint: MutableState<MapPinPoint?>,
    unavailable: MutableState<Boolean>,
    detail: MutableState<FleetMapPosition?>,
    retry: MutableIntState,
    loading: MutableState<Boolean>,
    uriHandler: UriHandler,
) {
// Because zoom and mapScale are keys of pointerInput, the gesture detector restarts whenever
// either one changes.
Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged { fleetRasterMapCanvasLambda58_0_1_0_0(viewport, it) }
                    .semantics(mergeDescendants = false) { fleetRasterMapCanvasLambda58_0_1_1_0(this) }
                    .pointerInput(zoom.intValue, mapScale.value) { detectMapGestures(overview, longitude, zoom, mapScale, latitude) },
            ) { fleetRasterMapCanvasLambda58_0_1_3_0(visible, tiles, tileZoom, tileEdge, this) }
            // Markers are laid out after the map canvas, so they draw on top of it. When a group
            // is tapped with no member selected, indexOf gives -1, so (−1 + 1) % size picks the
            // first member. For members [7, 9, 12] with 12 selected, index 2 wraps to 0 and
            // selects 7.
            markers.forEach { marker ->
                val point = marker.point
                // With nothing selected, the left side is null, so no marker counts as chosen.
                val chosen = selected?.serviceSourceId == point.serviceSourceId
                // Tapping a grouped marker selects the member after the current selection.
                val selectNext: () -> Unit = {
                    val ids = marker.members.map(FleetMapPosition::serviceSourceId)
                    val index = ids.indexOf(selected?.serviceSourceId)
                    onSelect(ids[(index + 1) % ids.size])
                }
                // The heading arrow is shown only for single markers or the selected one.
                val renderedHeading = point.heading?.takeIf { heading -> (marker.members.size == 1 || chosen) && fleetHeadingLabel(heading) != null }
                // The chosen colour wins over freshness. Freshness is measured against the single
                // `now` passed in, so every marker is judged at the same instant.
                val markerColor = when {
                    chosen -> brandNavy
                    point.fresh(now) -> brandBlue
                    else -> textMuted
                }
                // The label is shown only when both coordinates are set. Tapping it cycles through
                // the group just as the pin does.
                if (marker.labelX != null && marker.labelY != null) {
                    Surface(
                        modifier = Modifier
                            .offset { fleetRasterMapCanvasLambda58_0_1_4_2_0(marker, this) }
                            .width(120.dp)
                            .height(24.dp)
                            .clickable(role = Role.Button, onClick = selectNext)
                            .clearAndSetSemantics { fleetRasterMapCanvasLambda58_0_1_4_4_0(this) },
                        shape = RoundedCornerShape(8.dp),
                        color = if (chosen) softBlue else Color.White.copy(alpha = 0.96f),
                        border = BorderStroke(1.dp, if (chosen) brandBlue else borderSoft),
                        shadowElevation = if (chosen) 6.dp else 2.dp,
                    ) { fleetRasterMapCanvasLambda58_0_1_4_5(marker, point, chosen) }
                }
                // The whole 44dp box is the tap target and semantics node, not just the pin body.
                val uprightMarkerSize = 44.dp
                Box(
                    modifier = Modifier
                        .offset { fleetRasterMapCanvasLambda58_0_1_4_6_0(marker, pinTarget, this) }
                        .size(uprightMarkerSize)
                        .semantics { fleetRasterMapCanvasLambda58_0_1_4_7_0(marker, point, renderedHeading, this) }
                        .clickable(role = Role.Button, onClick = selectNext),
                    contentAlignment = Alignment.Center,
                ) {
                    // Children of the Box draw in declaration order. This tail is drawn first, so
                    // the 36dp body below overlaps its top edge.
                    Canvas(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .size(14.dp, 10.dp),
                    ) { fleetRasterMapCanvasLambda58_0_1_4_9_0_0(markerColor, this) }
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 2.dp)
                            .size(36.dp),
                        shape = RoundedCornerShape(11.dp),
                        color = markerColor,
                        border = BorderStroke(2.dp, Color.White),
                        shadowElevation = if (chosen) 8.dp else 5.dp,
                    ) { fleetRasterMapCanvasLambda58_0_1_4_9_1(markerColor) }
                    // The arrow is declared after the body so it stays visible over the pin's
                    // top-right corner.
                    renderedHeading?.let { heading ->
                        Canvas(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(top = 1.dp, end = 1.dp)
                                .size(13.dp)
                                .rotate(heading.toFloat()),
                        ) { fleetRasterMapCanvasLambda58_0_1_4_9_2_0(this) }
                    }
                    // The badge appears only for grouped markers and is drawn last, above the body
                    // and the arrow.
                    if (marker.members.size > 1)
                        Surface(
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .size(19.dp),
                            shape = RoundedCornerShape(50),
                            color = Color(0xFFFFDA70),
                            border = BorderStroke(1.dp, Color.White),
                            shadowElevation = 3.dp,
                        ) { fleetRasterMapCanvasLambda58_0_1_4_9_3(marker) }
                }
            }
            // The card width is the smaller of 360dp and the width left after 12dp margins on each
            // side. On a 300dp-wide map that gives 276dp.
            currentDetail?.let { point ->
                Surface(
                    modifier = Modifier.align(Alignment.BottomStart).padding(start = 12.dp, bottom = 28.dp).width(minOf(maxWidth - 24.dp, 360.dp)),
                    color = Color.White.copy(alpha = 0.97f),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, borderSoft),
                    shadowElevation = 8.dp,
                ) {
                    fleetRasterMapCanvasLambda58_0_1_5(point, currentStreetLoading, currentStreet, addressCurrent, streetPoint)
                }
            }
            // The unavailable notice is shown only while detail.value is null.
            if (unavailable.value && detail.value == null)
                Surface(
                    modifier = Modifier.align(Alignment.BottomStart).padding(horizontal = 8.dp, vertical = 30.dp),
                    shape = RoundedCornerShape(10.dp),
                    color = Color.White,
                ) { fleetRasterMapCanvasLambda58_0_1_6(retry) }
            // The progress bar is a 3dp strip pinned to the top edge, drawn above the map and
            // markers.
            if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth().height(3.dp).align(Alignment.TopCenter))
            // This is declared last, so it sits above every marker and card in the bottom-end
            // corner.
            Surface(
                modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp),
                shape = RoundedCornerShape(4.dp),
                color = Color.White.copy(alpha = 0.97f),
            ) { fleetRasterMapCanvasLambda58_0_1_7(uriHandler) }
}
