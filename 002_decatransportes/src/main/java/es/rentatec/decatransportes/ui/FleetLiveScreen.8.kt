/*
 * Shows a live fleet view for one passenger service: the selected service, or else the first in
 * the list. It loads that service's cached or demo fleet positions and feeds the same sorted
 * positions to both a map and a searchable list. Search text, selection and point details are
 * keyed by service code, so switching services resets them. The list and the map report taps
 * through shared callbacks that update this state, and the layout switches between side-by-side
 * and stacked at 940 dp.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.PassengerService

@Composable
fun FleetLiveScreen(
    state: AppState,
    onOpenService: (PassengerService) -> Unit
) {
    // With no selected service and an empty service list, only the empty state is shown, and no
    // store, fleet or map is created.
    val service = state.selectedPassengerService ?: state.passengerServices.firstOrNull()
    if (service == null) {
        EmptyState(state)
        return
    }

    val context = LocalContext.current
    val store = remember(context) { FleetLiveStore(context) }
    // Keyed on the service code, so the fleet is loaded again only when the service changes, not
    // on every recomposition.
    val fleet = remember(service.serviceCode) { store.loadCachedOrDemo(service.serviceCode) }
    var search by rememberSaveable(service.serviceCode) { mutableStateOf("") }
    var selectedId by rememberSaveable(service.serviceCode) { mutableStateOf<Long?>(null) }
    // Incremented on every selection, so it changes even when the same vehicle id is picked again,
    // which selectedId alone would not.
    var selectionRequest by rememberSaveable(service.serviceCode) { mutableIntStateOf(0) }
    // Plain remember rather than rememberSaveable, so point details are lost on a configuration
    // change while search and selection survive.
    var pointDetails by remember(service.serviceCode) { mutableStateOf<FleetPointDetails?>(null) }
    val maptilerConfig = remember { store.loadMapTilerConfig() }
    val now by rememberNow()

    val allPositions = fleet
    // Orders by tracking rank, highest first, then by vehicle id ascending, with null ids last
    // through Long.MAX_VALUE; ranks and ids (1,3), (2,null), (2,7) come out as (2,7), (2,null),
    // (1,3).
    val validPositions = allPositions
        .filter { it.hasPosition }
        .sortedWith(compareByDescending<FleetMapPosition> { it.trackingState.rank }.thenBy { it.vehicleId ?: Long.MAX_VALUE })

    val filtered = validPositions
        .filter { vehicle -> vehicle.matches(search) }

    // Looks the id up in all valid positions, not just the filtered ones, so a vehicle hidden by
    // the search stays selected; otherwise it falls back to the first filtered entry, or null when
    // nothing matches.
    val selected = validPositions.firstOrNull { it.vehicleId == selectedId } ?: filtered.firstOrNull()
    // Map cartography is requested only when the MapTiler config carries a key.
    val loadCartography = maptilerConfig.hasKey
    // The trailing Unit gives the lambda the type () -> Unit instead of the assignment's result.
    val dismissVehicle = { selectedId = null; pointDetails = null; Unit }
    // Clears any earlier point details so that a new selection never shows details left over from
    // a different point.
    val selectVehicle = { vehicle: PassengerService ->
        selectedId = vehicle.vehicleId
        selectionRequest++
        pointDetails = null
    }

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
    ) {
        // Wide screens put the list beside the map; narrow ones stack the map above the list.
        if (maxWidth >= 940.dp) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                FleetServiceList(
                    filtered = filtered,
                    validPositions = validPositions,
                    search = search,
                    onSearch = remember(service.serviceCode) { { text: String -> search = text } },
                    selectedId = selectedId,
                    onSelect = remember(service.serviceCode) { { passenger: PassengerService -> selectVehicle(passenger) } },
                    onOpenService = onOpenService,
                    now = now,
                    details = pointDetails,
                    dismissVehicle = dismissVehicle,
                    modifier = Modifier
                        .width(320.dp)
                        .fillMaxHeight()
                )
                FleetMapCanvas(
                    vehicles = validPositions,
                    realSelection = selected,
                    onSelect = selectVehicle,
                    selectionRequest = selectionRequest,
                    onPointSelected = remember(service.serviceCode) { { point: FleetPointDetails -> pointDetails = point } },
                    loadCartography = loadCartography,
                    now = now,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                FleetMapCanvas(
                    vehicles = validPositions,
                    realSelection = selected,
                    onSelect = selectVehicle,
                    selectionRequest = selectionRequest,
                    onPointSelected = remember(service.serviceCode) { { point: FleetPointDetails -> pointDetails = point } },
                    loadCartography = loadCartography,
                    now = now,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                )
                FleetServiceList(
                    filtered = filtered,
                    validPositions = validPositions,
                    search = search,
                    onSearch = remember(service.serviceCode) { { text: String -> search = text } },
                    selectedId = selectedId,
                    onSelect = remember(service.serviceCode) { { passenger: PassengerService -> selectVehicle(passenger) } },
                    onOpenService = onOpenService,
                    now = now,
                    details = pointDetails,
                    dismissVehicle = dismissVehicle,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(0.85f)
                )
            }
        }
    }
}

/**
 * Matches every vehicle when the trimmed query is blank; otherwise a case-insensitive substring
 * over the non-null tokens, so "ab" matches a cabin number of "CAB-12".
 */
private fun FleetMapPosition.matches(search: String): Boolean {
    val query = search.trim()
    if (query.isEmpty()) return true
    return listOfNotNull(
        this.cabinNumber,
        this.copConductor,
        this.routeNeedCode
    ).any { token -> token.contains(query, ignoreCase = true) }
}
