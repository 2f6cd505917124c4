/*
 * Keeps the live fleet screen's local UI state (selected vehicle, search text, open point details)
 * and hands it to FleetLiveScreenContent with ride and reference-point lists. Those lists are
 * derived from the fleet. Selections from list clicks and from requestedVehicleId both go through
 * selectVehicle. After each successful refresh, a selection whose ride has disappeared is cleared.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.PassengerService
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
internal fun FleetLiveScreen(
    state: FleetLiveState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onAboutClick: () -> Unit,
    onCopyPlatesClick: () -> Unit,
    requestedVehicleId: Long?,
    vehicleSelectionRequest: Int,
    rideListRefreshRequest: Int,
) {
    val fleet = state.fleet
    // Recomputed only when the fleet instance changes; a null fleet yields empty lists rather than
    // null.
    val fleetRides = remember(fleet) { fleet?.fleetRides().orEmpty() }
    val referencePoints = remember(fleet) { fleet?.referencePoints().orEmpty() }
    var selectedId by remember { mutableStateOf<Long?>(null) }
    var selectionRequest by remember { mutableIntStateOf(0) }
    var search by remember { mutableStateOf("") }
    var pointDetails by remember { mutableStateOf<FleetPointDetails?>(null) }
    // The counter changes even when the id does not: reselecting vehicle 7 while 7 is selected
    // moves selectionRequest from 3 to 4, so content observing it can react again.
    val selectVehicle = { vehicleId: Long ->
        selectedId = vehicleId
        selectionRequest++
    }

    // Keyed on the last success time, so this runs once per successful refresh; if ride 7 was
    // selected and is no longer among the ride ids, the selection is dropped.
    LaunchedEffect(fleet?.lastSuccessAt) {
        val activeIds = fleetRides.map { it.id }.toSet()
        if (selectedId != null && selectedId !in activeIds) {
            selectedId = null
        }
    }

    // A null request does nothing, and requesting the same id again does not restart this effect
    // because its key is unchanged.
    LaunchedEffect(requestedVehicleId) {
        requestedVehicleId?.let(selectVehicle)
    }

    FleetLiveScreenContent(
        state = state,
        fleetRides = fleetRides,
        referencePoints = referencePoints,
        selectedId = selectedId,
        selectionRequest = selectionRequest,
        search = search,
        pointDetails = pointDetails,
        onBack = onBack,
        onRetry = onRetry,
        onAboutClick = onAboutClick,
        onCopyPlatesClick = onCopyPlatesClick,
        onSearchChanged = { search = it },
        onVehicleClicked = { service: PassengerService ->
            selectVehicle(service.id)
        },
        onPointDetailsSelected = { pointDetails = it },
        onListPointDetailsSelected = { pointDetails = it },
        vehicleSelectionRequest = vehicleSelectionRequest,
        rideListRefreshRequest = rideListRefreshRequest,
    )
}
