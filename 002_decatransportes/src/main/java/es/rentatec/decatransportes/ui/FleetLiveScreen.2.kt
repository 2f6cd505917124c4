package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import kotlinx.coroutines.delay
import java.time.Instant
import kotlin.comparisons.compareBy

// Main fleet live composable: keeps the screen state, filters and sorts the services,
// and lays out the header, summary, connection panel and map body.
@Composable
fun FleetLiveScreen(
    data: PassengerOpsData,
    onOpenService: (PassengerService) -> Unit,
    positions: List<FleetMapPosition>? = emptyList(),
    serverConnected: Boolean = false,
    loadCartography: Boolean = true,
    connection: FleetLiveConnection = FleetLiveConnection(connected = serverConnected),
    onRetry: (() -> Unit)? = null
) {
    val searchState = remember { mutableStateOf("") }
    var search by searchState
    val selectedIdState = remember { mutableStateOf<Long?>(null) }
    var selectedId by selectedIdState
    // A counter rather than a flag, so picking the same vehicle again, or dismissing, still
    // changes state and registers as a new selection request.
    val selectionRequestState = remember { mutableIntStateOf(0) }
    var selectionRequest by selectionRequestState
    val pointDetailsState = remember { mutableStateOf<FleetPointDetails?>(null) }
    var pointDetails by pointDetailsState
    // Remembered once without keys; these lambdas stay valid because they write through the
    // remembered state holders, not captured values.
    val selectVehicle = remember { { id: Long ->
        selectedId = id
        selectionRequest += 1
    } }
    val dismissVehicle = remember { {
        selectedId = null
        selectionRequest += 1
        pointDetails = null
    } }
    var localNow by remember { mutableStateOf(Instant.now()) }
    // Local clock ticks every second so position ages and freshness stay current.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            localNow = Instant.now()
        }
    }
    val now = connection.referenceTime(localNow)
    // Only services not completed or cancelled, and either IN_PROGRESS or with driver state
    // "in_progress". Occupied services sort first (false before true), then by driver name or id,
    // then by updatedAt as text.
    val active = data.services
        .filterNot { it.status == PassengerServiceStatus.COMPLETED || it.status == PassengerServiceStatus.CANCELLED }
        .filter { it.status == PassengerServiceStatus.IN_PROGRESS || it.driverState == "in_progress" }
        .sortedWith(
            compareBy<PassengerService>(
                { !it.occupied },
                { it.driverName ?: it.driverId.orEmpty() },
                { it.updatedAt.orEmpty() }
            )
        )
    // Positions come from all active services, not the search result, so the map pins and summary
    // counts ignore the search text.
    val validPositions = resolveFleetPositions(active, positions, now)
    val filtered = active.filter { service ->
        val query = search.trim()
        // A blank or whitespace-only query keeps every active service.
        query.isBlank() ||
            listOf(service.driverName, service.vehiclePlate, service.reference, service.origin, service.destination)
                .any { it.contains(query, ignoreCase = true) }
    }
    // Becomes null when the chosen service has no valid position or is no longer active, while
    // selectedId keeps its value.
    val selected = validPositions.firstOrNull { it.serviceSourceId == selectedId }

    Column(Modifier.fillMaxSize()) {
        PageHeader(
            "Mapa de flota",
            "Todos los vehículos con posición recibida. Pulsa un autobús para consultar dirección y matrícula."
        )
        Spacer(Modifier.height(8.dp))
        CompactSummaryStrip(
            listOf(
                "En servicio" to active.size.toString(),
                "Con posición" to validPositions.size.toString(),
                "GPS reciente" to validPositions.count { it.fresh(now) }.toString()
            )
        )
        val connectionInk = if (connection.connected) BrandBlueDark else Color(0xFF79510A)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = if (connection.connected) SoftBlue else SoftAmber
        ) { connectionHeader(connection, connectionInk, onRetry) }
        Spacer(Modifier.height(10.dp))
        // weight(1f) gives the map body whatever height is left after the header, summary and
        // connection panel.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            fleetBody(
                filtered = filtered,
                validPositions = validPositions,
                onOpenService = onOpenService,
                now = now,
                dismissVehicle = dismissVehicle,
                selected = selected,
                selectVehicle = selectVehicle,
                loadCartography = loadCartography,
                searchState = searchState,
                selectedIdState = selectedIdState,
                pointDetailsState = pointDetailsState,
                selectionRequestState = selectionRequestState,
                scope = this
            )
        }
    }
}
