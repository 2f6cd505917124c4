package es.rentatec.decatransportes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant

// Columna del mapa: cabecera (40 dp) con el conteo de vehículos, el botón de vista general
// y los botones de zoom +/−; debajo, el mapa ocupa el resto del alto (weight 1f).
@Composable
private fun fleetRasterMapCanvasLambda58(
  points: List<FleetMapPosition>,
  overviewDelegate: MutableState<Boolean>,
  detailDelegate: MutableState<FleetMapPosition?>,
  mapScaleDelegate: MutableState<Float>,
  zoomDelegate: MutableIntState,
  visible: List<*>,
  tileZoom: Int,
  tileEdge: Double,
  markers: List<VisibleFleetMapMarker>,
  currentDetail: FleetMapPosition?,
  viewportDelegate: MutableState<Viewport?>,
  longitudeDelegate: MutableState<Float>,
  latitudeDelegate: MutableState<Float>,
  tilesDelegate: MutableState<*>,
  selected: FleetMapPosition?,
  onSelect: (FleetMapPosition) -> Unit,
  now: Instant,
  pinTarget: Int,
  currentStreetLoading: Boolean,
  currentStreet: String?,
  addressCurrent: Boolean,
  streetPointDelegate: MutableState<FleetMapPosition?>,
  unavailableDelegate: MutableState<Boolean>,
  retryDelegate: MutableIntState,
  loadingDelegate: MutableState<Boolean>,
  uriHandler: UriHandler,
) {
    Column(Modifier.fillMaxSize()) {
        // Cabecera: conteo de vehículos, botón de vista general y botones "+"/"−" (paso ±1).
        Row(
            Modifier
                .fillMaxWidth()
                .height(40.dp)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The count uses all points, not just the visible markers. An empty list shows "Sin
            // posiciones" instead of a zero count.
            val s = if (points.isEmpty()) "Sin posiciones" else "${points.size} vehículos"
            // weight(1f) makes the label take the leftover width, which pushes the overview and
            // zoom buttons to the right end.
            Text(
                s,
                Modifier.weight(1f),
                color = BrandNavy,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
            // One tap turns the overview on and clears the detail position, so the overview never
            // opens with a vehicle's detail still set.
            TextButton(
                onClick = {
                    fleetRasterMapCanvasSetOverview(overviewDelegate, true)
                    fleetRasterMapCanvasSetDetail(detailDelegate, null)
                },
                Modifier.height(32.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                content = { Text("Mapa de paradas") },
            )
            // The minus label is the "−" sign, not a hyphen, and is only displayed. The zoom step
            // and the accessibility semantics both come from the delta of +1 or −1, so changing
            // the glyph changes neither.
            listOf("+" to 1, "−" to -1).forEach { (label, delta) ->
                FilledTonalButton(
                    onClick = {
                        fleetRasterMapCanvasLambda58ZoomStep(delta, overviewDelegate, mapScaleDelegate, zoomDelegate)
                    },
                    Modifier
                        .size(32.dp)
                        .semantics { fleetRasterMapCanvasLambda58StepSemantics(delta, this) },
                    contentPadding = PaddingValues(0.dp),
                    content = { Text(label, fontWeight = FontWeight.ExtraBold, fontSize = 16.sp) },
                )
            }
        }
        // clipToBounds cuts off anything the map content draws past the box edges, so it cannot
        // paint over the header row. The background colour shows wherever no tile is drawn.
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .clipToBounds()
                .background(Color(0xFFE9EFF0)),
        ) {
            // Passing this hands over the BoxWithConstraints scope, so the content can size tiles
            // and markers from the box's measured constraints.
            fleetRasterMapCanvasLambda58Content(
                visible,
                tileZoom,
                tileEdge,
                markers,
                currentDetail,
                viewportDelegate,
                zoomDelegate,
                mapScaleDelegate,
                overviewDelegate,
                longitudeDelegate,
                latitudeDelegate,
                tilesDelegate,
                selected,
                onSelect,
                now,
                pinTarget,
                currentStreetLoading,
                currentStreet,
                addressCurrent,
                streetPointDelegate,
                unavailableDelegate,
                detailDelegate,
                retryDelegate,
                loadingDelegate,
                uriHandler,
                this,
            )
        }
    }
}
