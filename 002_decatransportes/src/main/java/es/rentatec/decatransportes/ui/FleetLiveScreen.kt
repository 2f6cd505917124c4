/*
 * Shows a live fleet map screen. Active passenger services are filtered and sorted, their GPS
 * fixes are matched to them and reduced to the newest fix per service, and the result is shown as
 * a searchable list beside or below a raster tile map with pins, labels and a details card.
 * FleetLiveScreen owns the search, selection and detail state and passes the MutableState holders
 * down, so the list, the map and the details panel read and write the same values. Selecting a
 * vehicle increments a request counter; the map then recentres and starts a street-address lookup,
 * and reports the result back through onDetail for the list's details panel. Tiles are fetched in
 * parallel for the visible area and cached in state, keyed by zoom, wrapped column and row.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.lazy.LazyListScope
import org.jetbrains.skia.Image
import es.rentatec.decatransportes.util.OsmTileStore
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.FleetLocationSnapshot
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.util.FleetMapProjection
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.comparisons.compareBy
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Maps a compass heading in degrees to one of eight Spanish direction words, each covering a
 * 45-degree sector centred on its bearing; adding 22.5 before dividing puts the sector edges
 * halfway between directions. Null, NaN, infinite or out-of-range headings return null.
 */
internal fun fleetHeadingLabel(heading: Double?): String? {
    val value = heading?.takeIf { it.isFinite() && it in 0.0..360.0 } ?: return null
    val directions = arrayOf("norte", "noreste", "este", "sureste", "sur", "suroeste", "oeste", "noroeste")
    // Example: 100.0 gives (100 + 22.5) / 45 = 2.72, so index 2, "este"; 350.0 gives 372.5 / 45 =
    // 8.27, and 8 % 8 = 0 is "norte". 360.0 first becomes 0 through % 360.0 and also yields
    // "norte".
    return directions[(((value % 360.0 + 22.5) / 45.0).toInt()) % directions.size]
}

// An address looked up for one fix still applies if it belongs to the same service, driver and
// vehicle and the position moved at most 100 m.
internal fun fleetAddressAppliesToFix(lookedUp: FleetMapPosition?, current: FleetMapPosition?): Boolean {
    // Identity must match before distance is considered: a different service, driver membership or
    // plate never reuses an address, however close. A null on either side returns false.
    if (lookedUp == null || current == null || lookedUp.serviceSourceId != current.serviceSourceId ||
        lookedUp.driverMembershipId != current.driverMembershipId || lookedUp.vehiclePlate != current.vehiclePlate
    ) return false
    // Flat-earth approximation: degree differences are scaled to metres by 111 320, and longitude
    // is also scaled by the cosine of the current latitude because meridians converge. Example:
    // 0.0009° of latitude apart gives about 100.19 m, squared about 10 038, which is over 10 000,
    // so the result is false.
    val deltaLat = (lookedUp.latitude - current.latitude) * 111_320.0
    val deltaLon = (lookedUp.longitude - current.longitude) * 111_320.0 * cos(Math.toRadians(current.latitude))
    // Squared distances are compared so that no square root is needed.
    return deltaLat * deltaLat + deltaLon * deltaLon <= 100.0 * 100.0
}

/**
 * Keeps only the fixes for which usable(now) is true and that belong to an active service with the
 * same id and driver membership and the same plate (plates compared trimmed and ignoring case).
 * Then it keeps the latest fix per service by recordedAt. groupBy keeps insertion order, so the
 * result lists services in the order their first fix appears in positions. An empty positions list
 * or no active services gives an empty list.
 */
internal fun resolveFleetPositions(
    active: List<PassengerService>,
    positions: List<FleetMapPosition>,
    now: Instant,
): List<FleetMapPosition> = positions
    .filter { position ->
        position.usable(now) && active.any {
            // A fix whose driver or plate differs from the service's current values is dropped
            // even when the service id matches.
            it.id == position.serviceSourceId &&
                it.driverMembershipId == position.driverMembershipId &&
                it.vehiclePlate.trim().equals(position.vehiclePlate.trim(), ignoreCase = true)
        }
    }
    .groupBy { it.serviceSourceId }
    .map { (_, rows) -> rows.maxBy { it.recordedAt } }

/**
 * Converts each snapshot row one to one, renaming driverName to driverLabel and capturedAt to
 * recordedAt; no filtering happens here, because resolveFleetPositions does it.
 */
internal fun fleetMapPositions(snapshot: FleetLocationSnapshot): List<FleetMapPosition> = snapshot.positions.map {
    FleetMapPosition(
        serviceSourceId = it.serviceSourceId,
        driverMembershipId = it.driverMembershipId,
        driverLabel = it.driverName,
        vehiclePlate = it.vehiclePlate,
        latitude = it.latitude,
        longitude = it.longitude,
        recordedAt = it.capturedAt,
        heading = it.heading,
    )
}

/**
 * Returns true only for a DecaApiException with status 401 or 403; any other throwable, including
 * API errors with other statuses, returns false.
 */
fun pauseFleetPolling(failure: Throwable): Boolean = failure is DecaApiException && failure.status in setOf(401, 403)

/**
 * Status checks come before the code check, so a 503 that also carries code invalid_fleet_response
 * gets the 503 text. Anything that matches no branch, such as a network exception, gets the
 * generic automatic-retry message.
 */
fun fleetLocationFailureMessage(failure: Throwable): String = when {
    failure is DecaApiException && failure.status == 401 -> "La sesión no tiene acceso al GPS. Revisa tu acceso y pulsa Reintentar."
    failure is DecaApiException && failure.status == 403 -> "Tu cuenta no tiene permiso para consultar el GPS de esta empresa."
    failure is DecaApiException && failure.status == 404 -> "El GPS todavía no está publicado en el servidor."
    failure is DecaApiException && failure.status == 503 -> "El GPS necesita la migración del servidor o está temporalmente indisponible."
    failure is DecaApiException && failure.code == "invalid_fleet_response" -> "El servidor devolvió datos GPS incompatibles. Se conserva la última consulta válida."
    else -> "No se pudo actualizar el GPS. Se volverá a intentar automáticamente."
}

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
    // Each piece of state is kept both as an explicit holder and as a delegated var, because the
    // holders themselves are passed to fleetBody so the children can write search, selection and
    // detail directly.
    val searchState = remember { mutableStateOf("") }
    var search by searchState
    val selectedIdState = remember { mutableStateOf<Long?>(null) }
    var selectedId by selectedIdState
    // selectionRequest is a counter rather than a flag: every tap increments it, so the map's
    // effect keyed on it runs again even when the same vehicle id is selected twice.
    val selectionRequestState = remember { mutableIntStateOf(0) }
    var selectionRequest by selectionRequestState
    val pointDetailsState = remember { mutableStateOf<FleetPointDetails?>(null) }
    var pointDetails by pointDetailsState
    // Both callbacks are remembered once; they write through the delegated vars backed by the
    // stable holders, so the closures stay valid across recompositions.
    val selectVehicle = remember { { id: Long ->
        selectedId = id
        selectionRequest += 1
    } }
    // Dismissing also increments the request, so the map's selection effect runs with a null
    // selection and clears its own detail and address state.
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
    // Every age check below uses this reference time from connection.referenceTime, given the
    // local one-second tick, rather than calling Instant.now() again.
    val now = connection.referenceTime(localNow)
    // A service is active when it is neither completed nor cancelled and is either IN_PROGRESS or
    // has driverState "in_progress". Sorting puts assigned services first (false sorts before true
    // for !assigned), then orders by driver name, or by the membership id as text when the name is
    // blank, then by updatedAt with null treated as an empty string.
    val active = data.services
        .filterNot { it.status == PassengerServiceStatus.COMPLETED || it.status == PassengerServiceStatus.CANCELLED }
        .filter { it.status == PassengerServiceStatus.IN_PROGRESS || it.driverState == "in_progress" }
        .sortedWith(
            compareBy<PassengerService>(
                { !it.assigned },
                { it.driverName.ifBlank { it.driverMembershipId.toString() } },
                { it.updatedAt.orEmpty() }
            )
        )
    // Positions are resolved against all active services, not the searched subset, so the map and
    // the counters ignore the search box; only the list is narrowed by it.
    val validPositions = resolveFleetPositions(active, positions.orEmpty(), now)
    // A blank query keeps every service; otherwise a case-insensitive substring match in the
    // driver, plate, reference, origin or destination keeps it.
    val filtered = active.filter { service ->
        val query = search.trim()
        query.isBlank() ||
            listOf(service.driverName, service.vehiclePlate, service.reference, service.origin, service.destination)
                .any { it.contains(query, ignoreCase = true) }
    }
    // The selection resolves only while its service still has a valid fix. If that fix drops out,
    // selected becomes null, although selectedId is kept.
    val selected = validPositions.firstOrNull { it.serviceSourceId == selectedId }

    Column(Modifier.fillMaxSize()) {
        PageHeader(
            "Mapa de flota",
            "Todos los vehículos con posición recibida. Pulsa un autobús para consultar dirección y matrícula."
        )
        Spacer(Modifier.height(8.dp))
        // Three counters: active services, services with a valid fix, and fixes that are fresh at
        // the reference time.
        CompactSummaryStrip(
            listOf(
                "En servicio" to active.size.toString(),
                "Con posición" to validPositions.size.toString(),
                "GPS reciente" to validPositions.count { it.fresh(now) }.toString()
            )
        )
        val connectionInk = if (connection.connected) BrandBlueDark else Color(0xFF79510A)
        // The panel background switches between blue and amber depending on connection.connected,
        // and its text colour follows the same choice.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = if (connection.connected) SoftBlue else SoftAmber
        ) { ConnectionStatus(connection, connectionInk, onRetry) }
        Spacer(Modifier.height(10.dp))
        // weight(1f) gives the body all the height left below the header rows; BoxWithConstraints
        // exposes maxWidth for the layout choice in fleetBody.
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

// List and map: side by side from 940 dp wide, otherwise the map above the list.
@Composable
private fun fleetBody(
    filtered: List<PassengerService>,
    validPositions: List<FleetMapPosition>,
    onOpenService: (PassengerService) -> Unit,
    now: Instant,
    dismissVehicle: () -> Unit,
    selected: FleetMapPosition?,
    selectVehicle: (Long) -> Unit,
    loadCartography: Boolean,
    searchState: MutableState<String>,
    selectedIdState: MutableState<Long?>,
    pointDetailsState: MutableState<FleetPointDetails?>,
    selectionRequestState: MutableIntState,
    scope: BoxWithConstraintsScope,
) {
    // The list and the map are composable lambdas so the same content can be placed in either
    // layout with a different modifier. They read the holders' values when called, so state
    // changes recompose them.
    val list = @Composable { modifier: Modifier ->
        FleetServiceList(
            services = filtered,
            positions = validPositions,
            search = searchState.value,
            onSearch = { searchState.value = it },
            selectedId = selectedIdState.value,
            onSelect = { selectVehicle(it.id) },
            onOpenService = onOpenService,
            now = now,
            detail = pointDetailsState.value,
            onDismissDetail = dismissVehicle,
            modifier = modifier,
        )
    }
    // The map selects vehicles by id and pushes details back through onDetail into
    // pointDetailsState; while that is non-null, the list shows the details panel in place of the
    // service cards.
    val map = @Composable { modifier: Modifier ->
        FleetRasterMapCanvas(
            points = validPositions,
            selected = selected,
            onSelect = selectVehicle,
            selectionRequest = selectionRequestState.intValue,
            onDetail = { pointDetailsState.value = it },
            loadCartography = loadCartography,
            now = now,
            modifier = modifier,
        )
    }
    // At exactly 940 dp the side-by-side layout is already used; the list is fixed at 320 dp and
    // the map takes the remaining width.
    if (scope.maxWidth >= 940.dp) {
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            list(Modifier.width(320.dp).fillMaxHeight())
            map(Modifier.weight(1f).fillMaxHeight())
        }
    } else {
        // When stacked, the map and the list share the height in a ratio of 1 to 0.85.
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            map(Modifier.fillMaxWidth().weight(1f))
            list(Modifier.fillMaxWidth().weight(0.85f))
        }
    }
}

// One map tile from the tile store, decoded; null when it can't be had or read.
private suspend fun loadFleetTile(zoom: Int, x: Int, y: Int): ImageBitmap? =
    OsmTileStore.tile(zoom, x, y)?.let { bytes ->
        runCatching { Image.makeFromEncoded(bytes).use { it.toComposeImageBitmap() } }.getOrNull()
    }

// Details panel of one fleet vehicle: its badge, driver, plate, position and actions.
@Composable
private fun FleetVehicleDetails(
    detail: FleetPointDetails,
    now: Instant,
    onDismiss: () -> Unit,
    onRefresh: (() -> Unit)?,
    onOpenService: (() -> Unit)?,
) {
    // The fix time is shown in the device's default zone as hours, minutes and seconds, with no
    // date.
    val point = detail.point
    val timeLabel = point.recordedAt
        .atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("HH:mm:ss"))
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge turns grey once the fix is no longer fresh at the reference time.
            FleetBusBadge(
                modifier = Modifier.size(42.dp),
                fresh = point.fresh(now),
            )
            Spacer(modifier = Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    point.driverLabel.ifBlank { "Conductor" },
                    color = BrandNavy,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(point.vehiclePlate, color = TextMuted, fontSize = 12.sp)
            }
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.height(28.dp),
                contentPadding = PaddingValues(4.dp),
            ) { Text("×", fontSize = 18.sp) }
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = SoftBlue,
        ) {
            FleetVehicleAddress(detail)
        }

        // Locale.ROOT keeps a dot as the decimal separator whatever the device locale is, so the
        // coordinates read the same everywhere.
        Text(
            String.format(Locale.ROOT, "GPS %.6f, %.6f", point.latitude, point.longitude),
            color = TextMuted,
            fontSize = 11.sp,
        )
        // The heading part is only shown when a heading label is available.
        val headingSuffix = fleetHeadingLabel(point.heading)?.let { " · Rumbo $it" } ?: ""
        Text(
            "Posición de las $timeLabel$headingSuffix",
            color = TextMuted,
            fontSize = 11.sp,
        )
        // The refresh and open actions appear only when fleetServiceListContent found a matching
        // service in its list; otherwise it passes null and both are hidden.
        if (onRefresh != null) {
            TextButton(onClick = onRefresh) {
                Text("↻ Actualizar posición")
            }
        }
        if (onOpenService != null) {
            Button(onClick = onOpenService, modifier = Modifier.fillMaxWidth()) {
                Text("Abrir servicio")
            }
        }
    }
}

/**
 * Shows the connection title with an optional retry button. The second line shows the polling
 * interval and the last successful update time when connected, and connection.message otherwise.
 */
@Composable
private fun ConnectionStatus(
    connection: FleetLiveConnection,
    connectionInk: Color,
    onRetry: (() -> Unit)?,
) {
    Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title wording comes from FleetLiveConnection.title, which is told whether a
            // retry callback exists.
            val title = connection.title(onRetry != null)
            Text(title, color = connectionInk, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            if (onRetry != null) {
                // The button stays disabled while connection.loading is true.
                TextButton(
                    onClick = onRetry,
                    enabled = !connection.loading,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                    modifier = Modifier.height(28.dp),
                ) { Text("Reintentar", color = connectionInk, fontSize = 11.sp) }
            }
        }
        // When lastSuccessAt is null, the " · Actualizado" suffix is left out and only the polling
        // interval is shown.
        val last = connection.lastSuccessAt?.atZone(ZoneId.systemDefault())
            ?.format(DateTimeFormatter.ofPattern("HH:mm:ss"))
        Text(
            if (connection.connected) "Consulta cada 15 s${last?.let { " · Actualizado $it" }.orEmpty()}" else connection.message,
            color = connectionInk,
            fontSize = 11.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Shows one address line. Loading takes precedence over a known street, and a lookup that no
 * longer applies (addressNeedsRefresh) is shown differently from having no address at all.
 */
@Composable
private fun FleetVehicleAddress(detail: FleetPointDetails) {
    Column(
        modifier = Modifier.padding(12.dp),
    ) {
        Text(
            "DIRECCIÓN APROXIMADA",
            color = BrandBlueDark,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(5.dp))
        Text(
            when {
                detail.loading -> "Consultando dirección…"
                detail.street != null -> detail.street
                detail.addressNeedsRefresh ->
                    "Dirección pendiente de actualizar. Pulsa Actualizar dirección."
                else -> "Dirección no disponible. Consulta las coordenadas GPS."
            },
            color = BrandNavy,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * The hint line suggests another search when the query isn't blank; otherwise it says services
 * appear once a driver starts one.
 */
@Composable
private fun LazyItemScope.FleetServiceEmptyState(search: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
    ) {
        Text(
            "Sin servicios en curso",
            color = BrandNavy,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )

        Text(
            if (search.isBlank()) {
                "Aparecerán cuando un conductor inicie el servicio."
            } else {
                "Prueba otra búsqueda."
            },
            color = TextMuted,
            fontSize = 11.sp,
        )
    }
}

/**
 * Pixel distance, on each axis separately, within which markers are merged into one cluster.
 */
private const val FLEET_CLUSTER_SIZE = 42

/**
 * White bordered card that hands all of its content to fleetServiceListContent.
 */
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

/**
 * Bus icon on a rounded background, blue when fresh and neutral when stale; the padding keeps the
 * drawing 6 dp inside that background.
 */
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
        drawBusBadge(fresh)
    }
}

/**
 * Greedy clustering: markers are visited in service-id order, and each joins the first existing
 * group whose first member (the anchor) lies within thresholdPixels on both x and y; otherwise it
 * starts a new group. Anchors never move, so two members can be farther apart than the threshold.
 * Example with threshold 42: A(0,0), B(40,0) and C(80,0) → B joins A, and C, 80 px from anchor A,
 * starts its own group. Each result keeps its anchor's x and y.
 */
internal fun fleetClusterMarkers(
    projected: List<FleetMarkerPlacement>,
    selectedServiceId: Long?,
    thresholdPixels: Int = FLEET_CLUSTER_SIZE
): List<FleetMarkerPlacement> {
    val grouped = mutableListOf<MutableList<FleetMarkerPlacement>>()
    // Sorting by id makes the grouping independent of the order of the input list, as long as the
    // ids are distinct.
    projected.sortedBy { it.point.serviceSourceId }.forEach { marker ->
        val group = grouped.firstOrNull { candidates ->
            val anchor = candidates.first()
            abs(marker.x - anchor.x) <= thresholdPixels && abs(marker.y - anchor.y) <= thresholdPixels
        }
        if (group == null) grouped += mutableListOf(marker) else group += marker
    }
    return grouped.map { points ->
        val entries = points.map(FleetMarkerPlacement::point)
        // A cluster shows the selected service when it is a member, otherwise its lowest-id
        // member; members keeps all of them so taps can cycle through them.
        val represented = entries.firstOrNull { it.serviceSourceId == selectedServiceId } ?: entries.first()
        // copy keeps the anchor's screen coordinates and any other fields of the first placement.
        points.first().copy(
            point = represented,
            members = entries
        )
    }
}

/**
 * Computes a centre, zoom and scale that fit all valid fixes inside the viewport with padding on
 * every side. It returns null when no fix is valid or the viewport has no area. Positions are
 * handled in normalised world units (0 to 1) by dividing zoom-0 pixel coordinates by 256.
 */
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

    // Longitudes are wrapped into one world width, normalised to world fractions and sorted, so
    // the gap search below can walk neighbours.
    val xs = valid.map { FleetMapProjection.wrapX(FleetMapProjection.worldX(it.longitude, 0), 0) / 256.0 }
        .sorted()
    // The widest empty gap between wrapped longitudes marks where the covered span begins.
    var bestGap = -1.0
    var bestStart = xs.first()
    // The wrap-around gap from the last value to the first value plus one is included. Example: xs
    // = [0.1, 0.95] gives gaps 0.85 and 0.15; the best gap, 0.85, ends at 0.95, so minX = 0.95 and
    // widthFraction = 0.15, a span across the antimeridian. A single fix gives a gap of 1 and
    // width 0.
    xs.indices.forEach { index ->
        val next = if (index == xs.lastIndex) xs.first() + 1.0 else xs[index + 1]
        if (next - xs[index] > bestGap) {
            bestGap = next - xs[index]
            // % 1.0 folds the start back into [0, 1) when the best gap is the wrap-around one.
            bestStart = next % 1.0
        }
    }
    val minX = bestStart
    // The covered span is the complement of the largest empty gap.
    val widthFraction = (1.0 - bestGap).coerceIn(0.0, 1.0)
    val ys = valid.map { FleetMapProjection.worldY(it.latitude, 0) / 256.0 }
    val minY = ys.min()
    val maxY = ys.max()
    val heightFraction = maxY - minY
    // Padding is taken from both sides, but at least 20% of each viewport dimension stays
    // available, so very small views still get a fit.
    val availableWidth = (width - padding * 2).coerceAtLeast(width * 0.2)
    val availableHeight = (height - padding * 2).coerceAtLeast(height * 0.2)
    // When every fix sits on the same spot there is no span to fit, so a fixed zoom of 14 is used.
    val zoom = if (widthFraction < 1e-10 && heightFraction < 1e-10) {
        14
    } else {
        (17 downTo 0).firstOrNull { candidate ->
            widthFraction * FleetMapProjection.worldSize(candidate) <= availableWidth &&
                heightFraction * FleetMapProjection.worldSize(candidate) <= availableHeight
        } ?: 0
    }
    val world = FleetMapProjection.worldSize(zoom)
    // When the chosen zoom fits, both ratios are at least 1, so fill is 1. It drops below 1 only
    // when even zoom 0 is too large, shrinking the world until the span fits. A zero fraction
    // contributes 1.
    val fill = min(
        1.0,
        min(
            if (widthFraction > 0.0) availableWidth / (widthFraction * world) else 1.0,
            if (heightFraction > 0.0) availableHeight / (heightFraction * world) else 1.0
        )
    )
    // The centre is the midpoint of the y range and of the x span, converted back to degrees
    // through zoom-0 pixels.
    return FleetOverview(
        FleetMapProjection.latitude((minY + maxY) / 2.0 * 256.0, 0),
        FleetMapProjection.longitude((minX + widthFraction / 2.0) * 256.0, 0),
        zoom,
        fill
    )
}

/**
 * Reads a Photon reverse-geocoding GeoJSON body and returns the label of the nearest Point feature
 * within 250 m that has a street name. It returns null when no feature qualifies or features is
 * missing. Malformed JSON makes the JSONObject constructor throw JSONException, which isn't caught
 * here.
 */
fun fleetAddressFromPhoton(
    body: String,
    latitude: Double,
    longitude: Double
): String? {
    // optString returns an empty string for missing keys, so every property read through this
    // helper is non-null and trimmed.
    fun JSONObject.text(key: String): String = optString(key).trim()

    val features = JSONObject(body).optJSONArray("features") ?: return null
    return (0 until features.length())
        .mapNotNull { index ->
            val feature = features.optJSONObject(index) ?: return@mapNotNull null
            val geometry = feature.optJSONObject("geometry") ?: return@mapNotNull null
            if (geometry.optString("type") != "Point") return@mapNotNull null
            val coordinates = geometry.optJSONArray("coordinates") ?: return@mapNotNull null
            // GeoJSON stores coordinates as longitude first, then latitude; a non-numeric entry
            // drops the feature.
            val itemLongitude = (coordinates.opt(0) as? Number)?.toDouble()
                ?: return@mapNotNull null
            val itemLatitude = (coordinates.opt(1) as? Number)?.toDouble()
                ?: return@mapNotNull null
            if (!FleetMapProjection.validFix(itemLatitude, itemLongitude)) {
                return@mapNotNull null
            }
            // Haversine distance in metres; 12 742 000 m is the Earth's mean diameter.
            val deltaLat = Math.toRadians(itemLatitude - latitude)
            val deltaLon = Math.toRadians(itemLongitude - longitude)
            val haversine = sin(deltaLat / 2).pow(2) +
                cos(Math.toRadians(latitude)) * cos(Math.toRadians(itemLatitude)) *
                sin(deltaLon / 2).pow(2)
            // atan2 of √a and √(1−a) gives half the central angle, so multiplying by the diameter
            // equals radius × angle. Clamping to [0, 1] keeps rounding from pushing a outside the
            // range sqrt accepts.
            val distance = 12_742_000 * atan2(
                sqrt(haversine.coerceIn(0.0, 1.0)),
                sqrt((1 - haversine).coerceIn(0.0, 1.0))
            )
            // Candidates more than 250 m from the fix are dropped.
            if (distance > 250.0) return@mapNotNull null
            val properties = feature.optJSONObject("properties") ?: return@mapNotNull null
            val directStreet = properties.text("street")
            // The street property is preferred; for a highway feature with no street, the
            // feature's own name serves as the street; any other feature without a street is
            // skipped.
            val streetName = when {
                directStreet.isNotBlank() -> directStreet
                properties.text("osm_key") == "highway" -> properties.text("name")
                else -> ""
            }
            if (streetName.isBlank()) return@mapNotNull null
            // Example: street "Calle Mayor", housenumber "5", postcode "28013", blank city,
            // locality "Villa" and country "España" give "Calle Mayor 5, 28013 Villa, España".
            val street = listOf(
                streetName,
                properties.text("housenumber")
            ).filter { it.isNotBlank() }.joinToString(" ")
            // The city falls back to locality, then to district.
            val city = properties.text("city").ifBlank { properties.text("locality") }
                .ifBlank { properties.text("district") }
            val area = listOf(
                properties.text("postcode"),
                city
            ).filter { it.isNotBlank() }.joinToString(" ")
            val label = listOf(
                street,
                area,
                properties.text("country")
            ).filter { it.isNotBlank() }
                .distinct()
                .joinToString(", ")
            // Each candidate is paired with its distance so minByOrNull picks the nearest; on a
            // tie the first in array order wins.
            distance to label
        }
        .minByOrNull { it.first }
        ?.second
}

// Edge length in pixels of a map tile drawn at its own zoom level.
private const val FLEET_TILE_SIZE_PX = 256

/**
 * Owns the map's camera (centre, integer zoom and fractional scale), the viewport size, the tile
 * cache and the selected-detail state. Drawing goes to FleetRasterMapCanvasContent, which receives
 * the state holders so that gestures and buttons can write them. The camera starts at zoom 5 with
 * overview on, so the first nonzero viewport triggers a fit to all points.
 */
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
    val centerLatitudeState = remember { mutableStateOf(40.15) }
    var centerLatitude by centerLatitudeState
    val centerLongitudeState = remember { mutableStateOf(-3.60) }
    var centerLongitude by centerLongitudeState
    val zoomState = remember { mutableIntStateOf(5) }
    var zoom by zoomState
    val mapScaleState = remember { mutableStateOf(1.0) }
    var mapScale by mapScaleState
    val overviewState = remember { mutableStateOf(true) }
    var overview by overviewState
    val viewportState = remember { mutableStateOf(IntSize.Zero) }
    var viewport by viewportState
    // Tile cache keyed by tileKey strings; each loading pass evicts entries that are no longer
    // visible.
    val tilesState = remember { mutableStateOf(mapOf<String, ImageBitmap>()) }
    var tiles by tilesState
    val tilesLoadingState = remember { mutableStateOf(false) }
    var tilesLoading by tilesLoadingState
    val tilesUnavailableState = remember { mutableStateOf(false) }
    var tilesUnavailable by tilesUnavailableState
    // The offline notice's retry button increments this counter, which reruns tile loading for the
    // same keys.
    val tileRetryState = remember { mutableIntStateOf(0) }
    var tileRetry by tileRetryState
    val selectedDetailState = remember { mutableStateOf<FleetMapPosition?>(null) }
    var selectedDetail by selectedDetailState
    // detailStreet holds the looked-up address and detailStreetPoint the fix it was requested for;
    // keeping both lets the address be withheld once the vehicle has moved more than 100 m.
    var detailStreet by remember { mutableStateOf<String?>(null) }
    val detailStreetPointState = remember { mutableStateOf<FleetMapPosition?>(null) }
    var detailStreetPoint by detailStreetPointState
    var detailStreetLoading by remember { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current
    val density = LocalDensity.current
    // Pixel sizes derived from density: the edge padding for overview fitting, the pin tap target,
    // and the label size and gap used in label placement.
    val edgeInset = with(density) { 48.dp.toPx().toDouble() }
    val pinTargetPx = with(density) { 44.dp.roundToPx() }
    val labelWidthPx = with(density) { 120.dp.roundToPx() }
    val labelHeightPx = with(density) { 24.dp.roundToPx() }
    val labelGapPx = with(density) { 5.dp.roundToPx() }
    // Refits whenever the points, viewport or padding change while overview is on. Zoom buttons
    // and selections turn overview off, after which live updates no longer move the camera.
    LaunchedEffect(points, viewport, overview, edgeInset) {
        if (!overview) return@LaunchedEffect
        // A null result (no valid fixes or an empty viewport) leaves the camera unchanged.
        fleetOverview(points, viewport, edgeInset)?.let { target ->
            centerLatitude = target.latitude
            centerLongitude = target.longitude
            zoom = target.zoom
            mapScale = target.scale
        }
    }
    // Keyed on the request counter rather than on selected, so tapping the same vehicle again
    // still recentres and starts a new address lookup. A new request cancels the lookup of the
    // previous run.
    LaunchedEffect(selectionRequest) {
        val requested = selected
        selectedDetail = requested
        detailStreet = null
        detailStreetPoint = requested
        detailStreetLoading = requested != null && loadCartography
        if (requested != null) {
            overview = false
            centerLatitude = requested.latitude
            centerLongitude = requested.longitude
            // Zooms in to at least 13 but never zooms out, and resets the fractional scale to 1.
            zoom = maxOf(zoom, 13)
            mapScale = 1.0
        }
        if (requested != null && loadCartography) {
            try {
                // The address is stored only while selectedDetail still equals (==) the requested
                // fix; if another selection or a removal happened meanwhile, the result is
                // discarded.
                val street = FleetStreetLookup.address(requested.latitude, requested.longitude)
                if (selectedDetail == requested) detailStreet = street
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                if (selectedDetail == requested) detailStreet = null
            } finally {
                // The loading flag is cleared on success and on failure, but only while the same
                // fix is still selected.
                if (selectedDetail == requested) detailStreetLoading = false
            }
        }
    }
    // Service points can be replaced while detail is open; do not retain stale live data.
    val pointIdentities = points.map {
        Triple(it.serviceSourceId, it.driverMembershipId, it.vehiclePlate)
    }
    // Drops the open detail when its vehicle no longer has a fix among the points.
    LaunchedEffect(pointIdentities) {
        val current = selectedDetail ?: return@LaunchedEffect
        val stillVisible = points.any {
            it.serviceSourceId == current.serviceSourceId &&
                it.driverMembershipId == current.driverMembershipId &&
                it.vehiclePlate == current.vehiclePlate
        }
        if (!stillVisible) selectedDetail = null
    }
    // The detail is re-resolved to the newest fix with the same identity, so the card follows the
    // vehicle as it moves.
    val currentSelectedDetail = selectedDetail?.let { current ->
        points.firstOrNull {
            it.serviceSourceId == current.serviceSourceId &&
                it.driverMembershipId == current.driverMembershipId &&
                it.vehiclePlate == current.vehiclePlate
        }
    }
    // The address applies only while the current fix is within 100 m of the fix it was looked up
    // for. Beyond that, the street and the spinner are hidden, and since detailStreetPoint is
    // still set, the needs-refresh flag becomes true.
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
        // The fourth argument marks an address that was requested but no longer applies to this
        // fix.
        onDetail(currentSelectedDetail?.let {
            FleetPointDetails(
                it,
                displayedStreet,
                displayedStreetLoading,
                detailStreetPoint != null && !hasCurrentStreetAddress,
            )
        })
    }

    // The camera centre in scaled pixel space: world pixels at the integer zoom, multiplied by
    // mapScale.
    val pixelCenterX = FleetMapProjection.worldX(centerLongitude, zoom) * mapScale
    val pixelCenterY = FleetMapProjection.worldY(centerLatitude, zoom) * mapScale
    val selectedId = selected?.serviceSourceId
    // Projection, clustering and label layout are cached until the camera, points, selection,
    // viewport or label sizes change.
    val markerPlacementsBase = remember(
        points, selectedId, pixelCenterX, pixelCenterY, zoom, mapScale, viewport,
        pinTargetPx, labelWidthPx, labelHeightPx, labelGapPx,
    ) {
        val clampedViewport = viewport

        fun scaledX(longitude: Double): Double = FleetMapProjection.worldX(longitude, zoom) * mapScale
        fun scaledY(latitude: Double): Double = FleetMapProjection.worldY(latitude, zoom) * mapScale

        val mapped = points.mapNotNull { position ->
            var x = scaledX(position.longitude) - pixelCenterX
            // Wraps x into one world width around the centre, so a point across the antimeridian
            // is drawn on the near side. Example: world 1024 px, centre at 1000 and point at 10
            // give x = −990 < −512; adding 1024 puts it 34 px right of centre.
            val wrappedHalf = FleetMapProjection.worldSize(zoom) * mapScale / 2.0
            if (x > wrappedHalf) x -= wrappedHalf * 2.0
            if (x < -wrappedHalf) x += wrappedHalf * 2.0
            val screenX = (clampedViewport.width / 2.0 + x).roundToInt()
            val screenY = (clampedViewport.height / 2.0 + scaledY(position.latitude) - pixelCenterY).roundToInt()
            // Points outside the viewport (edges inclusive) are dropped before clustering, so
            // clusters form only among visible markers.
            if (screenX !in 0..clampedViewport.width || screenY !in 0..clampedViewport.height) return@mapNotNull null
            FleetMarkerPlacement(position, screenX, screenY)
        }
        val markers = fleetClusterMarkers(mapped, selectedId)
        val occupied = mutableListOf<FleetLabelBounds>()
        val labelPositions = mutableMapOf<Long, Pair<Int, Int>>()
        // Each pin's tap box is pinTargetPx wide, with the point at its bottom centre, matching
        // pinOffset.
        val pinTouchBounds = markers.associate { marker ->
            val pinLeft = marker.x - pinTargetPx / 2
            val pinTop = marker.y - pinTargetPx
            marker.point.serviceSourceId to
                FleetLabelBounds(pinLeft, pinTop, marker.x + pinTargetPx / 2, marker.y)
        }
        fun isSelected(marker: FleetMarkerPlacement): Boolean = marker.point.serviceSourceId == selected?.serviceSourceId

        // The selected marker is placed first and ignores collisions, so its label shows whenever
        // it fits the viewport. The others are placed greedily and skipped if they overlap an
        // earlier label or another pin's tap box.
        for (marker in markers.sortedByDescending(::isSelected)) {
            // No labels at all when the viewport is narrower than one label plus an 8 px margin.
            if (clampedViewport.width < labelWidthPx + 8) continue
            // The label is centred over the pin but clamped 4 px inside the viewport horizontally.
            // Example: viewport 400, label 120 and marker x 20 give 20 − 60 = −40, clamped to 4.
            val labelX = (marker.x - labelWidthPx / 2).coerceIn(4, clampedViewport.width - labelWidthPx - 4)
            val labelY = marker.y - pinTargetPx - labelGapPx - labelHeightPx
            // Vertically the label sits above the pin by the gap, and it is skipped if it would
            // leave the 4 px margin at the top or bottom.
            if (labelY < 4 || labelY + labelHeightPx > clampedViewport.height - 4) continue
            val bounds = FleetLabelBounds(
                left = labelX,
                top = labelY,
                right = labelX + labelWidthPx,
                bottom = labelY + labelHeightPx,
            )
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

        // Sorted ascending by selection, so the selected marker comes last and is drawn on top.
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
    // rasterScale is 1 at zoom 3 and above and halves for each level below. Example: zoom 1 gives
    // 2^(1−3) = 0.25, so each zoom-3 tile is drawn at 64 px times mapScale.
    val rasterScale = 2.0.pow(zoom - rasterZoom)
    val tileDrawSize = FLEET_TILE_SIZE_PX * rasterScale * mapScale

    val visibleTiles = remember(pixelCenterX, pixelCenterY, tileDrawSize, tileZoom, viewport) {
        val clampedViewport = viewport
        // Tile offsets are relative to the viewport's top-left corner.
        val left = pixelCenterX - clampedViewport.width / 2.0
        val top = pixelCenterY - clampedViewport.height / 2.0
        // The column range may go negative or past the world width because tileKey wraps columns;
        // rows are clamped to 0..2^zoom−1 because the world doesn't repeat vertically.
        val firstX = floor(left / tileDrawSize).toInt()
        // Subtracting 1 keeps the last index on the last visible pixel rather than the one just
        // beyond it.
        val lastX = floor((left + clampedViewport.width - 1) / tileDrawSize).toInt()
        val firstY = floor(top / tileDrawSize).toInt().coerceAtLeast(0)
        val lastY = floor((top + clampedViewport.height - 1) / tileDrawSize).toInt()
            .coerceAtMost((1 shl tileZoom) - 1)
        buildList {
            for (y in firstY..lastY) {
                for (x in firstX..lastX) {
                    add(VisibleTile(x = x, y = y, left = (x * tileDrawSize - left).toFloat(), top = (y * tileDrawSize - top).toFloat()))
                }
            }
        }
    }

    // Keys are wrapped and distinct, so the effect reruns only when this key set, the zoom, the
    // cartography switch or the retry counter changes.
    val tileKeys = visibleTiles.map { tileKey(tileZoom, it) }.distinct()
    LaunchedEffect(tileKeys, tileZoom, loadCartography, tileRetry) {
        if (!loadCartography || viewport == IntSize.Zero) return@LaunchedEffect
        // Debounce: if the keys change within 250 ms this run is cancelled before loading
        // anything, so quick drags and zooms don't fetch every intermediate view.
        delay(250)
        tilesLoading = true
        tilesUnavailable = false
        val activeKeys = visibleTiles.map { tileKey(tileZoom, it) }.toSet()
        // Tiles no longer visible are evicted before new ones are loaded.
        tiles = tiles.filterKeys { it in activeKeys }
        try {
            coroutineScope {
                // Only tiles missing from the cache are fetched, each in its own async coroutine;
                // tiles that fail to load are left out.
                val missing = visibleTiles.filter { tileKey(tileZoom, it) !in tiles }
                val loaded = missing.map { tile ->
                    async {
                        loadFleetTile(tileZoom, tile.x, tile.y)?.let {
                            tileKey(tileZoom, tile) to it
                        }
                    }
                }.awaitAll().filterNotNull()
                tiles = tiles + loaded
                // The offline flag is set only when something was missing and nothing loaded; a
                // partial success keeps the map online.
                if (missing.isNotEmpty() && loaded.isEmpty()) tilesUnavailable = true
                loaded
            }
        } finally {
            // Runs on cancellation too, so the progress bar never stays on after a debounced or
            // replaced run.
            tilesLoading = false
        }
    }

    // Clipping and the border round the whole map area, markers included.
    Surface(
        modifier = modifier.clip(RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, borderSoft),
    ) {
        FleetRasterMapCanvasContent(
            points,
            overviewState,
            detailDelegate = selectedDetailState,
            mapScaleDelegate = mapScaleState,
            zoomDelegate = zoomState,
            visible = visibleTiles,
            tileZoom = tileZoom,
            tileEdge = tileDrawSize,
            markers = markerDraw,
            currentDetail = currentSelectedDetail,
            viewportDelegate = viewportState,
            longitudeDelegate = centerLongitudeState,
            latitudeDelegate = centerLatitudeState,
            tilesDelegate = tilesState,
            selected = selected,
            onSelect = onSelect,
            now = now,
            pinTarget = pinTargetPx,
            currentStreetLoading = displayedStreetLoading,
            currentStreet = displayedStreet,
            addressCurrent = hasCurrentStreetAddress,
            streetPointDelegate = detailStreetPointState,
            unavailableDelegate = tilesUnavailableState,
            retryDelegate = tileRetryState,
            loadingDelegate = tilesLoadingState,
            uriHandler = uriHandler,
        )
    }
}

/**
 * Shows either the details panel for the vehicle reported by the map, or the title, the search
 * field and the scrolling service list.
 */
@Composable
private fun fleetServiceListContent(
    detail: FleetPointDetails?,
    services: List<PassengerService>,
    now: Instant,
    onDismissDetail: () -> Unit,
    onSelect: (PassengerService) -> Unit,
    onOpenService: (PassengerService) -> Unit,
    search: String,
    onSearch: (String) -> Unit,
    positions: List<FleetMapPosition>,
    selectedId: Long?,
) {
    if (detail != null) {
        // The service is looked up in the searched list; if the search hides it, the refresh and
        // open actions are left out.
        val service = services.firstOrNull { it.id == detail.point.serviceSourceId }
        // Refresh selects the same service again, which increments selectionRequest and so
        // restarts the map's address lookup.
        FleetVehicleDetails(detail, now, onDismissDetail, service?.let { s -> { onSelect(s) } }, service?.let { s -> { onOpenService(s) } })
    } else {
        Column(Modifier.padding(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("En carretera", fontWeight = FontWeight.Bold, color = brandNavy, modifier = Modifier.weight(1f))
                Text(services.size.toString(), color = brandBlue, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))
            SearchField(search, onSearch, "Conductor, bus o servicio…", Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            // Inside the lazy column, the overload taking a LazyListScope adds the items.
            ScrollableLazyColumn(Modifier.weight(1f), padding = 8.dp) {
                fleetServiceListContent(services, search, positions, selectedId, onSelect, now, onOpenService, this)
            }
        }
    }
}

// Fills the list: an empty-state row when no service is on the road, then one card per service.
private fun fleetServiceListContent(
    services: List<PassengerService>,
    search: String,
    positions: List<FleetMapPosition>,
    selectedId: Long?,
    onSelect: (PassengerService) -> Unit,
    now: Instant,
    onOpenService: (PassengerService) -> Unit,
    scope: LazyListScope,
) {
    if (services.isEmpty()) scope.item { FleetServiceEmptyState(search) }
    // Item taps come back as ids and are resolved against this list; an id with no match is
    // ignored.
    scope.fleetServiceItems(services, positions, selectedId, { id -> services.firstOrNull { it.id == id }?.let(onSelect) }, now, onOpenService)
}

/** Dibuja el icono del autobús: azul de marca si la posición es reciente, gris si no. */
private fun DrawScope.drawBusBadge(fresh: Boolean) {
    val color = if (fresh) BrandBlue else TextMuted
    val w = size.width
    val h = size.height
    // All shapes are fractions of the canvas size, so the icon scales with the badge: body,
    // windscreen, two white circles and two short legs below.
    drawRoundRect(
        color = color,
        topLeft = Offset(w * 0.13f, h * 0.05f),
        size = Size(w * 0.74f, h * 0.77f),
        cornerRadius = CornerRadius(3f)
    )
    drawRoundRect( // ventanilla frontal
        color = Color.White,
        topLeft = Offset(w * 0.23f, h * 0.18f),
        size = Size(w * 0.54f, h * 0.30f),
        cornerRadius = CornerRadius(2f)
    )
    drawCircle(Color.White, radius = w * 0.06f, center = Offset(w * 0.29f, h * 0.66f))
    drawCircle(Color.White, radius = w * 0.06f, center = Offset(w * 0.71f, h * 0.66f))
    drawLine(color, Offset(w * 0.27f, h * 0.79f), Offset(w * 0.27f, h * 0.94f), 3f)
    drawLine(color, Offset(w * 0.73f, h * 0.79f), Offset(w * 0.73f, h * 0.94f), 3f)
}

/** Texto de una propiedad de Photon, sin caracteres de control y con 160 caracteres como máximo. */
private fun fleetAddressText(properties: JSONObject, key: String): String =
    (properties.opt(key) as? String).orEmpty().filterNot { it.isISOControl() }.trim().take(160)

@Composable
private fun RowScope.ZoomButtonLabel(text: String) {
    Text(text, fontSize = 18.sp)
}

/**
 * Accessibility label: a positive step zooms in; zero or a negative step reads as zooming out.
 */
private fun SemanticsPropertyReceiver.describeZoomStep(step: Int) {
    contentDescription = if (step > 0) "Acercar mapa" else "Alejar mapa"
}

/**
 * Every zoom button leaves overview mode and resets the fractional scale before stepping the
 * integer zoom, clamped to 0..17, the same range fleetOverview uses.
 */
private fun applyZoomStep(
    step: Int,
    overview: MutableState<Boolean>,
    mapScale: MutableState<Double>,
    zoom: MutableIntState
) {
    overview.value = false
    mapScale.value = 1.0
    zoom.intValue = (zoom.intValue + step).coerceIn(0, 17)
}

/**
 * Called from onSizeChanged; writing the viewport state triggers the overview refit and, through
 * the viewport check, tile loading.
 */
private fun onRasterMapSized(
    viewport: MutableState<IntSize>,
    size: IntSize
) = updateViewport(viewport = viewport, size = size)

private fun updateViewport(viewport: MutableState<IntSize>, size: IntSize) {
    viewport.value = size
}

private fun tilesOf(tiles: MutableState<Map<String, ImageBitmap>>): Map<String, ImageBitmap> = tiles.value

private fun rasterMapDescription(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription =
        "Mapa de todos los vehículos. Pulsa un autobús para consultar dirección y matrícula."
}

/**
 * Draws cached tiles at their viewport offsets; tiles not yet loaded are skipped, leaving the
 * map's background colour showing.
 */
private fun DrawScope.drawTiles(
    visible: List<VisibleTile>,
    tiles: MutableState<Map<String, ImageBitmap>>,
    tileZoom: Int,
    tileEdge: Double
) {
    for (tile in visible) {
        val bitmap = tilesOf(tiles)[tileKey(tileZoom, tile)] ?: continue
        // Round the tile bounds outward to whole pixels, at least one pixel wide and high.
        val left = floor(tile.left).toInt()
        val top = floor(tile.top).toInt()
        // Example: left 10.4 and edge 64.5 give left 10 and right ceil(74.9) = 75, a width of 65;
        // rounding outward means neighbouring tiles touch or overlap rather than leave a gap.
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

/**
 * A missing coordinate maps to 0, but the caller draws a label only when both labelX and labelY
 * are set.
 */
private fun labelOffset(
    marker: FleetMarkerPlacement,
    density: Density
): IntOffset = IntOffset(marker.labelX ?: 0, marker.labelY ?: 0)

/**
 * Used with clearAndSetSemantics so labels add nothing for accessibility; the pin carries the
 * description instead.
 */
private fun clearSemantics(semantics: SemanticsPropertyReceiver) = Unit

// Places the pin so its bottom centre sits on the marker point.
private fun pinOffset(marker: FleetMarkerPlacement, pinTarget: Int, density: Density): IntOffset =
    IntOffset(marker.x - pinTarget / 2, marker.y - pinTarget)

/**
 * Builds the pin's accessibility text: for clusters, the bus count and a hint to cycle first, then
 * driver and plate, then the direction when a heading is rendered, then a prompt. Example: a
 * single pin heading 90 reads "<driver>, matrícula <plate>, rumbo este. Consultar dirección
 * completa."
 */
private fun markerDescription(marker: FleetMarkerPlacement, point: FleetMapPosition, visualHeading: Double?, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = buildString {
        if (marker.members.size > 1) {
            append("${marker.members.size} autobuses juntos. ")
            append("Pulsa para recorrer los conductores. ")
        }
        append(point.driverLabel)
        append(", matrícula ")
        append(point.vehiclePlate)
        visualHeading?.let { heading ->
            fleetHeadingLabel(heading)?.let { append(", rumbo ").append(it) }
        }
        append(". Consultar dirección completa.")
    }
}

/**
 * Downward triangle spanning the whole canvas, tip at the bottom centre, forming the pin's
 * pointer.
 */
private fun DrawScope.drawMarkerPointer(ink: Color) {
    val tip = Path().apply {
        moveTo(0f, 0f)
        lineTo(size.width, 0f)
        lineTo(size.width / 2f, size.height)
        close()
    }
    drawPath(path = tip, color = ink)
}

/**
 * White bus body with ink windscreen and wheels, the inverse colouring of drawBusBadge, so it
 * reads against the pin's coloured square.
 */
private fun DrawScope.drawMarkerBadge(ink: Color) {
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

@Composable
private fun inkArrowCanvas(ink: Color) {
    // Fills the 36 dp pin square less 7 dp padding on each side.
    Canvas(modifier = Modifier.fillMaxSize().padding(7.dp)) { drawMarkerBadge(ink) }
}

// Upward arrow with a notched base, filling the whole canvas.
private fun drawArrow(canvas: DrawScope) {
    val w = canvas.size.width
    val h = canvas.size.height
    val path = Path().apply {
        moveTo(w / 2f, 0f)
        lineTo(w, h)
        lineTo(w / 2f, h * 0.7f)
        lineTo(0f, h)
        close()
    }
    // The fill colour matches the cluster count badge.
    canvas.drawPath(path, color = Color(0xFFFFDA70))
}

@Composable
private fun memberCountBadge(marker: FleetMarkerPlacement) {
    Box(contentAlignment = Alignment.Center) {
        Text(
            text = "${marker.members.size}",
            color = BrandNavy,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * A single marker shows its driver; a selected cluster shows the represented driver plus the
 * count; other clusters show only the count. Example: 3 members, not chosen → "3 autobuses".
 */
@Composable
private fun driverLabelBox(marker: FleetMarkerPlacement, point: FleetMapPosition, chosen: Boolean) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier.fillMaxSize().padding(horizontal = 6.dp),
    ) {
        val name =
            if (marker.members.size == 1)
                point.driverLabel.ifBlank { "Conductor" }
            else if (chosen)
                "${point.driverLabel.ifBlank { "Conductor" }} · ${marker.members.size}"
            else "${marker.members.size} autobuses"
        Text(
            text = name,
            color = BrandNavy,
            fontSize = 10.sp,
            fontWeight = if (chosen) FontWeight.Bold else FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * The map's three overlays (the details column, the offline row and the attribution); the
 * caller's layout places each one.
 */
@Composable
private fun fleetMapDetailCard(
    shownPoint: FleetMapPosition,
    currentStreetLoading: Boolean,
    currentStreet: String?,
    addressCurrent: Boolean,
    streetPointState: MutableState<FleetMapPosition?>,
) {
    // streetPoint is read to tell an address that no longer applies (requested, but for a fix
    // since moved) from none at all.
    val streetPoint by streetPointState
    // Height is capped at 165 dp and the content scrolls beyond that.
    Column(
        modifier = Modifier
            .heightIn(max = 165.dp)
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = "${shownPoint.driverLabel.ifBlank { "Conductor" }} · ${shownPoint.vehiclePlate}",
            color = brandNavy,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "DIRECCIÓN APROXIMADA",
            color = brandBlueDark,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
        // Without a resolved street, tell apart a stale lookup from no address at all
        Text(
            text = if (currentStreetLoading) {
                "Consultando dirección…"
            } else {
                currentStreet
                    ?: if (streetPoint != null && !addressCurrent) {
                        "Dirección pendiente de actualizar. Consulta el GPS en la ficha."
                    } else {
                        "Dirección no disponible. Consulta el GPS en la ficha."
                    }
            },
            color = brandNavy,
            fontSize = 12.sp,
        )
        // The heading line appears only when fleetHeadingLabel accepts the heading.
        fleetHeadingLabel(shownPoint.heading)?.let { heading ->
            Text(
                text = "Rumbo $heading",
                color = textMuted,
                fontSize = 11.sp,
            )
        }
    }
}

@Composable
private fun fleetMapOfflineNotice(retry: MutableIntState) {
    Row(modifier = Modifier.padding(horizontal = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "Cartografía sin conexión",
            color = textMuted,
            fontSize = 11.sp,
        )
        // Retrying increments the counter that keys the tile-loading effect, forcing another pass
        // over the same tiles.
        TextButton(
            onClick = { retry.intValue += 1 },
            content = { Text("Reintentar") },
        )
    }
}

@Composable
private fun fleetMapAttribution(uriHandler: UriHandler) {
    Text(
        text = "© OpenStreetMap contributors · Photon",
        modifier = Modifier
            .clickable { uriHandler.openUri("https://www.openstreetmap.org/copyright") }
            .padding(5.dp),
        color = brandNavy,
        fontSize = 10.sp,
    )
}

/**
 * Stacks the map layers inside the BoxWithConstraints, later ones on top: the tile canvas, then
 * each marker's label and pin in list order, then the detail card, offline notice, progress bar
 * and attribution, aligned to the box's edges. maxWidth from the scope limits the detail card's
 * width.
 */
@Composable
private fun BoxWithConstraintsScope.fleetRasterMapCanvasContent(
    visible: List<VisibleTile>,
    tileZoom: Int,
    tileEdge: Double,
    markers: List<FleetMarkerPlacement>,
    currentDetail: FleetMapPosition?,
    viewport: MutableState<IntSize>,
    zoom: MutableIntState,
    mapScale: MutableState<Double>,
    overview: MutableState<Boolean>,
    longitude: MutableState<Double>,
    latitude: MutableState<Double>,
    tiles: MutableState<Map<String, ImageBitmap>>,
    selected: FleetMapPosition?,
    onSelect: (Long) -> Unit,
    now: Instant,
    pinTarget: Int,
    currentStreetLoading: Boolean,
    currentStreet: String?,
    addressCurrent: Boolean,
    streetPoint: MutableState<FleetMapPosition?>,
    unavailable: MutableState<Boolean>,
    detail: MutableState<FleetMapPosition?>,
    retry: MutableIntState,
    loading: MutableState<Boolean>,
    uriHandler: UriHandler,
) {
// pointerInput is keyed on zoom and scale, so the drag handler restarts with current values
// whenever either changes.
Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged { onRasterMapSized(viewport, it) }
                    .semantics(mergeDescendants = false) { rasterMapDescription(this) }
                    .pointerInput(zoom.intValue, mapScale.value, block = fleetMapDragHandler(overview, longitude, zoom, mapScale, latitude)),
            ) { drawTiles(visible, tiles, tileZoom, tileEdge) }
            markers.forEach { marker ->
                val point = marker.point
                // chosen marks the marker whose represented point is the selected service. Cycling
                // example: members [4, 7, 9] with 7 selected → index 1 → selects 9; with no member
                // selected, indexOf returns −1 and 4 is selected.
                val chosen = selected?.serviceSourceId == point.serviceSourceId
                // Tapping a grouped marker selects the member after the current selection.
                val selectNext: () -> Unit = {
                    val ids = marker.members.map(FleetMapPosition::serviceSourceId)
                    val index = ids.indexOf(selected?.serviceSourceId)
                    onSelect(ids[(index + 1) % ids.size])
                }
                // The heading arrow is shown only for single markers or the selected one.
                val renderedHeading = point.heading?.takeIf { heading -> (marker.members.size == 1 || chosen) && fleetHeadingLabel(heading) != null }
                // Selected pins are navy, fresh ones blue and stale ones muted.
                val markerColor = when {
                    chosen -> brandNavy
                    point.fresh(now) -> brandBlue
                    else -> textMuted
                }
                // Labels are drawn only for markers that got a label position during placement.
                if (marker.labelX != null && marker.labelY != null) {
                    Surface(
                        modifier = Modifier
                            .offset { labelOffset(marker, this) }
                            .width(120.dp)
                            .height(24.dp)
                            .clickable(role = Role.Button, onClick = selectNext)
                            .clearAndSetSemantics { clearSemantics(this) },
                        shape = RoundedCornerShape(8.dp),
                        color = if (chosen) softBlue else Color.White.copy(alpha = 0.96f),
                        border = BorderStroke(1.dp, if (chosen) brandBlue else borderSoft),
                        shadowElevation = if (chosen) 6.dp else 2.dp,
                    ) { driverLabelBox(marker, point, chosen) }
                }
                // 44 dp matches the 44 dp pinTargetPx used for the offsets and tap boxes.
                val uprightMarkerSize = 44.dp
                Box(
                    modifier = Modifier
                        .offset { pinOffset(marker, pinTarget, this) }
                        .size(uprightMarkerSize)
                        .semantics { markerDescription(marker, point, renderedHeading, this) }
                        .clickable(role = Role.Button, onClick = selectNext),
                    contentAlignment = Alignment.Center,
                ) {
                    Canvas(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .size(14.dp, 10.dp),
                    ) { drawMarkerPointer(markerColor) }
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 2.dp)
                            .size(36.dp),
                        shape = RoundedCornerShape(11.dp),
                        color = markerColor,
                        border = BorderStroke(2.dp, Color.White),
                        shadowElevation = if (chosen) 8.dp else 5.dp,
                    ) { inkArrowCanvas(markerColor) }
                    // The arrow is rotated clockwise by the heading in degrees; at 0 it points up.
                    renderedHeading?.let { heading ->
                        Canvas(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(top = 1.dp, end = 1.dp)
                                .size(13.dp)
                                .rotate(heading.toFloat()),
                        ) { drawArrow(this) }
                    }
                    // Clusters get a count badge in the pin's top-left corner.
                    if (marker.members.size > 1)
                        Surface(
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .size(19.dp),
                            shape = RoundedCornerShape(50),
                            color = Color(0xFFFFDA70),
                            border = BorderStroke(1.dp, Color.White),
                            shadowElevation = 3.dp,
                        ) { memberCountBadge(marker) }
                }
            }
            // The card is as wide as the box minus 24 dp of margins, at most 360 dp.
            currentDetail?.let { point ->
                Surface(
                    modifier = Modifier.align(Alignment.BottomStart).padding(start = 12.dp, bottom = 28.dp).width(minOf(maxWidth - 24.dp, 360.dp)),
                    color = Color.White.copy(alpha = 0.97f),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, borderSoft),
                    shadowElevation = 8.dp,
                ) {
                    fleetMapDetailCard(point, currentStreetLoading, currentStreet, addressCurrent, streetPoint)
                }
            }
            // The offline notice is hidden while a detail is selected, because both are anchored
            // bottom-start.
            if (unavailable.value && detail.value == null)
                Surface(
                    modifier = Modifier.align(Alignment.BottomStart).padding(horizontal = 8.dp, vertical = 30.dp),
                    shape = RoundedCornerShape(10.dp),
                    color = Color.White,
                ) { fleetMapOfflineNotice(retry) }
            // A thin progress bar runs along the top edge while tiles load.
            if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth().height(3.dp).align(Alignment.TopCenter))
            Surface(
                modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp),
                shape = RoundedCornerShape(4.dp),
                color = Color.White.copy(alpha = 0.97f),
            ) { fleetMapAttribution(uriHandler) }
}

// Wraps the tile column into [0, 2^zoom) so that tiles repeat across the antimeridian.
private fun tileKey(zoom: Int, tile: VisibleTile): String {
    val limit = 1 shl zoom
    // Example at zoom 3, limit 8: x = −1 gives (−1 % 8 + 8) % 8 = 7, and x = 9 gives 1. The double
    // modulo is needed because Kotlin's % keeps the sign of the dividend.
    return "$zoom/${(tile.x % limit + limit) % limit}/${tile.y}"
}

// Columna del mapa: cabecera (40 dp) con el conteo de vehículos, el botón de vista general
// y los botones de zoom +/−; debajo, el mapa ocupa el resto del alto (weight 1f).
@Composable
private fun FleetRasterMapCanvasContent(
  points: List<FleetMapPosition>,
  overviewDelegate: MutableState<Boolean>,
  detailDelegate: MutableState<FleetMapPosition?>,
  mapScaleDelegate: MutableState<Double>,
  zoomDelegate: MutableIntState,
  visible: List<VisibleTile>,
  tileZoom: Int,
  tileEdge: Double,
  markers: List<FleetMarkerPlacement>,
  currentDetail: FleetMapPosition?,
  viewportDelegate: MutableState<IntSize>,
  longitudeDelegate: MutableState<Double>,
  latitudeDelegate: MutableState<Double>,
  tilesDelegate: MutableState<Map<String, ImageBitmap>>,
  selected: FleetMapPosition?,
  onSelect: (Long) -> Unit,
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
            // The count covers all valid positions, not the clustered markers or only those in
            // view.
            val s = if (points.isEmpty()) "Sin posiciones" else "${points.size} vehículos"
            Text(
                s,
                Modifier.weight(1f),
                color = BrandNavy,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
            // Turns overview back on and clears the detail; the overview effect then refits to all
            // points, and the detail report effect sends null to the list.
            TextButton(
                onClick = {
                    overviewDelegate.value = true
                    detailDelegate.value = null
                },
                Modifier.height(32.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                content = { Text("Mapa de paradas") },
            )
            // Both buttons go through applyZoomStep with steps +1 and −1.
            listOf("+" to 1, "−" to -1).forEach { (label, delta) ->
                FilledTonalButton(
                    onClick = {
                        applyZoomStep(delta, overviewDelegate, mapScaleDelegate, zoomDelegate)
                    },
                    Modifier
                        .size(32.dp)
                        .semantics { describeZoomStep(delta) },
                    contentPadding = PaddingValues(0.dp),
                    content = { Text(label, fontWeight = FontWeight.ExtraBold, fontSize = 16.sp) },
                )
            }
        }
        // The map area takes the rest of the column and is clipped, so tiles and markers beyond
        // its bounds aren't drawn over the header; the plain background shows wherever no tile is
        // drawn.
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .clipToBounds()
                .background(Color(0xFFE9EFF0)),
        ) {
            // Called in the BoxWithConstraints scope, so the content can size tiles and markers
            // from the box's measured constraints.
            fleetRasterMapCanvasContent(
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
            )
        }
    }
}
