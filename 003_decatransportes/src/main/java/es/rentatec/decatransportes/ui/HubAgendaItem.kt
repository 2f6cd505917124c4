/*
 * Renders one row of a lazy agenda list of passenger services, picking the service by the index
 * the list passes in. The instance holds the whole list, the selected day and the reminder state.
 * Its invoke draws a times badge, the route, the reference and client text, the resources, a
 * status pill and, for eligible services, a driver reminder prompt and action. Tapping the row
 * hands the service to onOpen, and the reminder action is given onRemindDriver. A divider follows
 * each row.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import java.time.LocalDate

class HubAgendaItem(
    private val items: List<PassengerService>,
    private val onOpen: (PassengerService) -> Unit,
    private val selectedDay: LocalDate,
    private val serviceReminderBusy: Boolean,
    private val serviceReminderAvailableAt: Map<Long, Long>,
    private val onRemindDriver: (PassengerService) -> Unit,
) {
@Composable
operator fun invoke(scope: LazyItemScope, index: Int) {
    // The index must lie in 0 until items.size, otherwise the list lookup throws
    // IndexOutOfBoundsException.
    val service = items[index]

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = remember(onOpen, service) { { onOpen(service) } })
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Surface(shape = RoundedCornerShape(9.dp), color = softBlue) {
            HubAgendaServiceTimes(service, selectedDay)
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(
                "${service.origin} → ${service.destination}",
                color = brandNavy,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank reference falls back to the id, so reference "" with id 42 shows "#42". A
            // blank client name shows "Cliente pendiente".
            Text(
                "${service.reference.ifBlank { "#${service.id}" }} · ${service.clientName.ifBlank { "Cliente pendiente" }}",
                color = textMuted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                service.resourcesLabel,
                color = textMuted,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            ErpStatusPill(
                service.operationalStatusLabel,
                when (service.status) {
                    PassengerServiceStatus.COMPLETED, PassengerServiceStatus.CONFIRMED -> "success"
                    PassengerServiceStatus.IN_PROGRESS -> "info"
                    else -> "warning"
                },
            )
            if (serviceDriverReminderEligible(service)) {
                Text(
                    "Lectura pendiente del conductor",
                    color = brandBlueDark,
                    fontSize = 12.sp,
                )
                ServiceDriverReminderAction(
                    service = service,
                    busy = serviceReminderBusy,
                    availableAtMillis = serviceReminderAvailableAt[service.id] ?: 0L,
                    onRemind = onRemindDriver,
                )
            }
        }
        Text("›", color = textMuted, fontSize = 20.sp)
    }
    // The divider sits outside the Row, so it is not part of the clickable area. It is drawn after
    // each item, including the last.
    HorizontalDivider(Modifier.padding(horizontal = 14.dp), color = borderSoft)
}
}
