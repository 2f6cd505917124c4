/*
 * Draws one row of an agenda list of passenger services inside a lazy list, taking the service at
 * the given index from the held list. Tapping anywhere on the row passes that service to onOpen.
 * When serviceDriverReminderEligible accepts the service, the row also shows a reminder action
 * that reads the shared busy flag and that service's entry in the availability map, and sends its
 * clicks to onRemindDriver. A divider follows each row.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.util.OperationsHubEngine
import java.time.LocalDate

/**
 * Holds the data and callbacks that every row reads, so each Item call only needs an index.
 */
private class HubAgendaItemContent(
    private val items: List<es.rentatec.decatransportes.model.PassengerService>,
    private val onOpen: (es.rentatec.decatransportes.model.PassengerService) -> Unit,
    private val selectedDay: LocalDate,
    private val serviceReminderBusy: Boolean,
    private val serviceReminderAvailableAt: Map<Long, Long>,
    private val onRemindDriver: (es.rentatec.decatransportes.model.PassengerService) -> Unit
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // The index must lie within items, since List indexing throws for an out-of-range value.
        val service = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpen(service) }
                .padding(14.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Column(Modifier.width(62.dp)) {
                // A blank start time is shown as a dash so the fixed-width time column keeps its
                // first line.
                Text(service.startTime.ifBlank { "—" }, color = brandBlueDark, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // Vehicle tasks show no return. For other services, if the service date resolves
                // to a day before selectedDay, such as a service dated the 3rd viewed on the 4th,
                // the row shows "Continúa". If the date resolves to null, the == true check fails
                // and the end time is shown.
                Text(
                    if (service.isVehicleTask()) "Sin vuelta prevista"
                    else if (OperationsHubEngine.day(service.date)?.isBefore(selectedDay) == true) "Continúa" else service.endTime,
                    color = textMuted,
                    fontSize = 11.sp
                )
            }
            // Weight 1f gives this column whatever width is left beside the 62dp time column and
            // the arrow.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text("${service.origin} → ${service.destination}", color = brandNavy, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 2)
                // A blank reference falls back to the id, so id 42 shows "#42".
                Text("${service.reference.ifBlank { "#${service.id}" }} · ${service.clientName.ifBlank { "Cliente pendiente" }}", color = textMuted, fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text(
                    "${service.vehiclePlate.ifBlank { "Autocar pendiente" }} · ${service.driverName.ifBlank { "Conductor pendiente" }}",
                    color = textMuted,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                // Completed and confirmed map to "success", in progress maps to "info", and any
                // other status maps to "warning".
                ErpStatusPill(service.status.label, when (service.status) {
                    es.rentatec.decatransportes.model.PassengerServiceStatus.COMPLETED -> "success"
                    es.rentatec.decatransportes.model.PassengerServiceStatus.CONFIRMED -> "success"
                    es.rentatec.decatransportes.model.PassengerServiceStatus.IN_PROGRESS -> "info"
                    else -> "warning"
                })
                if (serviceDriverReminderEligible(service)) {
                    Text("Lectura pendiente del conductor", color = brandBlueDark, fontSize = 12.sp)
                    ServiceDriverReminderAction(
                        service,
                        serviceReminderBusy,
                        serviceReminderAvailableAt[service.id] ?: 0L,
                        onRemindDriver
                    )
                }
            }
            Text("›", color = textMuted, fontSize = 20.sp)
        }
        // The divider's 14dp horizontal inset matches the row padding.
        HorizontalDivider(Modifier.padding(horizontal = 14.dp), color = borderSoft)
    }
}
