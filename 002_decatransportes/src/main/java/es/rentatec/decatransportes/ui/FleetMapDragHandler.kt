/*
 * Returns a pointer handler that turns each drag step into a new map centre held in the shared
 * longitude and latitude states, reading zoom and scale without changing them.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import es.rentatec.decatransportes.util.FleetMapProjection

// Pans the map: the drag distance in pixels is converted to world coordinates at the current scale.
internal fun fleetMapDragHandler(
    overviewMode: MutableState<Boolean>,
    longitude: MutableState<Double>,
    zoom: MutableIntState,
    scale: MutableState<Double>,
    latitude: MutableState<Double>
): PointerInputEventHandler = PointerInputEventHandler {
    detectDragGestures { change, drag ->
        change.consume()
        // Every drag step clears overview mode before the centre moves.
        overviewMode.value = false
        // Subtracting the drag moves the centre against the finger: a 100 px drag right at scale 2
        // lowers world x by 50.
        longitude.value = FleetMapProjection.longitude(FleetMapProjection.worldX(longitude.value, zoom.intValue) - drag.x / scale.value, zoom.intValue)
        latitude.value = FleetMapProjection.latitude(FleetMapProjection.worldY(latitude.value, zoom.intValue) - drag.y / scale.value, zoom.intValue)
    }
}
