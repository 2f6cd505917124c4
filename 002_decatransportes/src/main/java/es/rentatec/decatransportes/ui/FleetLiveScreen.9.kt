/*
 * Shows a live fleet map of the active passenger services, filtered by search text, with a details
 * panel for the service or map point the user picks. The map reports picks through callbacks that
 * set a saved selected id and an in-memory `pointDetails`, and the panel appears whenever
 * `pointDetails` is non-null. Closing the panel or opening a service increments
 * `selectionRequest`, which goes back to the map as `deselectRequest`. A one-second clock in
 * `localNow` runs only while the server is connected.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import java.time.Instant
import kotlinx.coroutines.delay

@Composable
internal fun FleetLiveScreen(
    data: PassengerOpsData,
    onOpenService: (PassengerService) -> Unit = {},
    positions: List<FleetLivePosition> = emptyList(),
    serverConnected: Boolean = false,
    loadCartography: Boolean = true,
    connection: FleetLiveConnection = FleetLiveConnection(connected = serverConnected),
    onRetry: () -> Unit = {},
) {
    // These three values use rememberSaveable, so they survive configuration changes.
    // `pointDetails` and `localNow` use plain remember and are lost on recreation.
    var search by rememberSaveable { mutableStateOf("") }
    var selectedId by rememberSaveable { mutableStateOf<Long?>(null) }
    var selectionRequest by rememberSaveable { mutableIntStateOf(0) }
    var pointDetails by remember { mutableStateOf<FleetPointDetails?>(null) }
    var localNow by remember { mutableStateOf(Instant.now()) }
    // The effect restarts whenever `serverConnected` changes. While it is true, the loop ticks
    // until the effect is cancelled. While it is false, `localNow` keeps its last value.
    LaunchedEffect(serverConnected) {
        if (serverConnected) {
            while (true) {
                localNow = Instant.now()
                delay(1_000L)
            }
        }
    }
    // The list is recomputed only when the service list or the search changes. A blank query such
    // as "  " keeps every service.
    val filteredServices = remember(data.activeServices, search) {
        data.activeServices.filter {
            search.isBlank() || it.matchesSearch(search)
        }
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        FleetLiveMap(
            stops = data.stops,
            activeServices = filteredServices,
            selectedServiceId = selectedId,
            livePositions = positions,
            hasRealtimeServer = serverConnected,
            isCartographyLoading = loadCartography,
            connectionStatus = connection,
            onSelectService = { service ->
                selectedId = service?.id
                pointDetails = service?.let { FleetPointDetails.from(it, positions, localNow) }
            },
            onSelectPoint = { point ->
                pointDetails = point
            },
            onDeselect = {
                selectedId = null
                pointDetails = null
            },
            onRetryConnection = onRetry,
            deselectRequest = selectionRequest,
        )
        if (pointDetails != null) {
            // Reading the delegated state into a local val gives the lambdas below one fixed,
            // non-null detail.
            val detailPoint = requireNotNull(pointDetails)
            FleetVehicleDetails(
                detail = detailPoint,
                now = localNow,
                onDismiss = {
                    pointDetails = null
                    selectedId = null
                    selectionRequest++
                },
                onOpenService = {
                    val originalService = detailPoint.originalService
                    if (originalService != null) {
                        onOpenService(originalService)
                        selectedId = originalService.id
                        selectionRequest++
                        pointDetails = null
                    }
                },
                onRefresh = onRetry,
            )
        }

    }
}

// Stable key for service list items.
private val FleetServiceKey: (PassengerService) -> Any = { it.id }

/**
 * The query is matched as a case-insensitive substring of any of the five fields, so "l1" matches
 * line code "L12".
 */
private fun PassengerService.matchesSearch(query: String): Boolean =
    lineCode.contains(query, ignoreCase = true) ||
            lineName.contains(query, ignoreCase = true) ||
            vehicleName.contains(query, ignoreCase = true) ||
            fromStopName.contains(query, ignoreCase = true) ||
            toStopName.contains(query, ignoreCase = true)
