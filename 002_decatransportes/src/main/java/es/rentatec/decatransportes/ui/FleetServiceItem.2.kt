package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.PassengerService
import java.time.Instant

// One card per service; the card of the selected service is highlighted.
internal fun LazyListScope.fleetServiceItems(
    services: List<PassengerService>,
    positions: List<FleetMapPosition>,
    selectedId: Long?,
    onSelect: (Long?) -> Unit,
    now: Instant,
    onOpenService: ((PassengerService) -> Unit)?
) {
    // If several positions share a service id, only the first in the list is shown on that card.
    items(services) { service ->
        val position = positions.firstOrNull { it.serviceSourceId == service.id }
        // A null selectedId never equals a service id, so no card is highlighted.
        val selected = selectedId == service.id
        // The click lambda is remembered per onSelect and service, so it is rebuilt only when
        // either changes.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onSelect, service) { { onSelect(service.id) } }),
            shape = RoundedCornerShape(12.dp),
            color = if (selected) softBlue else Color.White,
            border = BorderStroke(1.dp, if (selected) brandBlue else borderSoft)
        ) {
            // position is null when no fix matches this service.
            FleetServiceCard(service, position, now, onOpenService)
        }
    }
}
