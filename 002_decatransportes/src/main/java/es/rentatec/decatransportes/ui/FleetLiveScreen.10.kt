package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.PassengerService
import java.time.Instant

@Composable
private fun fleetServiceListBody(
    detail: FleetPointDetails?,
    services: List<PassengerService>,
    now: Instant,
    onDismissDetail: () -> Unit,
    onSelect: (PassengerService) -> Unit,
    onOpenService: (PassengerService) -> Unit,
    search: String,
    onSearch: (String) -> Unit,
    positions: List<FleetPoint>,
    selectedId: Long?,
) {
    // While a point's details are open they replace the whole list; dismissing them clears detail
    // and brings the list back.
    if (detail != null) {
        // If no service matches the point's serviceSourceId, both actions are passed as null, so
        // the details panel gets no select or open callback.
        val service = services.firstOrNull { it.id == detail.point.serviceSourceId }
        FleetVehicleDetails(detail, now, onDismissDetail, service?.let { s -> { onSelect(s) } }, service?.let { s -> { onOpenService(s) } })
    } else {
        Column(Modifier.padding(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("En carretera", fontWeight = FontWeight.Bold, color = brandNavy, modifier = Modifier.weight(1f))
                // The count uses services as passed in; search is not applied here and is only
                // handed on to the field and the list content.
                Text(services.size.toString(), color = brandBlue, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))
            SearchField(search, onSearch, "Conductor, bus o servicio…", Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            // Weight 1f lets the list take the height left under the header and search field.
            ScrollableLazyColumn(Modifier.weight(1f), padding = 8.dp) {
                fleetServiceListContent(services, search, positions, selectedId, onSelect, now, onOpenService, this)
            }
        }
    }
}

@Composable
fun FleetServiceList(
    services: List<PassengerService>,
    positions: List<FleetPoint>,
    search: String,
    onSearch: (String) -> Unit,
    selectedId: Long?,
    onSelect: (PassengerService) -> Unit,
    onOpenService: (PassengerService) -> Unit,
    now: Instant,
    detail: FleetPointDetails?,
    onDismissDetail: () -> Unit,
    modifier: Modifier,
) {
    fleetServiceListBody(
        detail,
        services,
        now,
        onDismissDetail,
        onSelect,
        onOpenService,
        search,
        onSearch,
        positions,
        selectedId
    )
}
