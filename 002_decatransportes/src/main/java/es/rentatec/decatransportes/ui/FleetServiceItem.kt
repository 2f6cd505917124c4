/*
 * Builds the fleet panel's service cards for a Compose lazy list. fleetServiceItems emits one
 * clickable card per service, finds that service's map position by matching serviceSourceId to the
 * service id, and hands both to FleetServiceItem, which shows the driver, plate, reference, route
 * and age of the last position. Selection is held by the caller: a card only reports clicks
 * through onSelect and takes its colors from selectedId. One shared now instant drives every
 * freshness and age check.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.PassengerService
import java.time.Duration
import java.time.Instant

/**
 * Blank driver name or plate fall back to placeholder text, so the rows never render empty.
 */
@Composable
fun FleetServiceItem(service: PassengerService, point: FleetMapPosition?, now: Instant, onOpenService: (PassengerService) -> Unit) {
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A missing position counts as not fresh, the same as a stale one.
            FleetBusBadge(Modifier.size(36.dp), point?.fresh(now) == true)
            Spacer(Modifier.width(9.dp))
            Column(Modifier.weight(1f)) {
                Text(service.driverName.ifBlank { "Conductor asignado" }, color = BrandNavy, fontWeight = FontWeight.SemiBold, maxLines = 2)
                Text(service.vehiclePlate.ifBlank { "Sin matrícula" }, color = TextMuted, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(8.dp)); Text(service.reference, color = BrandBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text("${service.origin} → ${service.destination}", fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Age of the last received position in seconds, never negative
        Spacer(Modifier.height(5.dp)); val age = point?.let { Duration.between(it.recordedAt, now).seconds.coerceAtLeast(0L) }
        // Null is tested first so later branches can use point. A stale age is shown in whole
        // minutes by integer division, so 150 seconds shows as 2 min.
        Text(when { point == null -> "Sin posición recibida"; point.fresh(now) -> "Posición hace ${age}s"; else -> "Última posición hace ${(age ?: 0L) / 60} min" }, color = if (point?.fresh(now) == true) BrandBlue else TextMuted, fontSize = 11.sp)
        // Zero content padding lines the button text up with the card text, while heightIn keeps a
        // 36dp touch height.
        TextButton(onClick = { onOpenService(service) }, modifier = Modifier.heightIn(min = 36.dp), contentPadding = PaddingValues(0.dp)) { Text("Ver servicio completo") }
    }
}

// One card per service; the card of the selected service is highlighted.
internal fun LazyListScope.fleetServiceItems(
    services: List<PassengerService>,
    positions: List<FleetMapPosition>,
    selectedId: Long?,
    onSelect: (Long?) -> Unit,
    now: Instant,
    onOpenService: ((PassengerService) -> Unit)?
) {
    // Positions are scanned once per service, and if two share a serviceSourceId the first one
    // wins.
    items(services) { service ->
        val position = positions.firstOrNull { it.serviceSourceId == service.id }
        // A null selectedId highlights no card.
        val selected = selectedId == service.id
        // The click lambda is remembered per onSelect and service, so it is only rebuilt when one
        // of them changes.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onSelect, service) { { onSelect(service.id) } }),
            shape = RoundedCornerShape(12.dp),
            color = if (selected) softBlue else Color.White,
            border = BorderStroke(1.dp, if (selected) brandBlue else borderSoft)
        ) {
            // A null onOpenService becomes a no-op, so the button still shows but does nothing.
            FleetServiceItem(service, position, now, onOpenService ?: {})
        }
    }
}
