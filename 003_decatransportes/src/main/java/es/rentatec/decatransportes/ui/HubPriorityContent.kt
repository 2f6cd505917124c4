/*
 * Renders one operations priority as a tappable card. It shows a status pill with the date, the
 * result's title and detail, the priority's reasons, and a closing "Abrir …" link, and tapping
 * anywhere on the card passes the priority's result to onOpen. When the result is a service, the
 * matching service from the list and its reminder time from the map feed a driver reminder action
 * inside the card.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.OperationsPriority
import es.rentatec.decatransportes.util.WorkspaceEntity
import es.rentatec.decatransportes.util.WorkspaceResult
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
internal fun HubPriorityContent(
    priority: OperationsPriority,
    services: List<PassengerService>,
    serviceReminderBusy: Boolean,
    serviceReminderAvailableAt: Map<Long, Long>,
    onRemindDriver: (PassengerService) -> Unit,
    onOpen: (WorkspaceResult) -> Unit,
) {
    // The clickable modifier comes before padding, so the 12dp padding also responds to taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpen(priority.result) }
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // An urgent priority shows "Urgente" in the danger tone. Any other priority shows its
            // entity label in the warning tone.
            ErpStatusPill(
                text = if (priority.urgent) "Urgente" else priority.result.entity.label,
                tone = if (priority.urgent) "danger" else "warning",
            )
            // A null day gives empty text. Otherwise the day prints as day/month without a year,
            // so 5 March shows as "05/03".
            Text(priority.day?.format(DateTimeFormatter.ofPattern("dd/MM")).orEmpty(), color = textMuted, fontSize = 11.sp)
        }
        Text(priority.result.title, color = brandNavy, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(priority.result.detail, color = textMuted, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Reasons are joined with a middle dot, so ["a", "b"] becomes "a · b", and an empty list
        // gives empty text.
        Text(priority.reasons.joinToString(" · "), color = if (priority.urgent) Color(0xFF9B2C23) else textMuted, fontSize = 12.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
        if (priority.result.entity == WorkspaceEntity.SERVICE) {
            // The first service whose id matches the result id is used, and no reminder action is
            // drawn if none matches. A service with no entry in the map gets an available time of
            // 0L.
            services.firstOrNull { it.id == priority.result.id }?.let { service ->
                ServiceDriverReminderAction(
                    service = service,
                    busy = serviceReminderBusy,
                    availableAtMillis = serviceReminderAvailableAt[service.id] ?: 0L,
                    onRemind = onRemindDriver,
                )
            }
        }
        // Locale.ROOT keeps the lowercased label the same whatever the device locale is.
        Text("Abrir ${priority.result.entity.label.lowercase(Locale.ROOT)} →", color = brandBlueDark, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}
