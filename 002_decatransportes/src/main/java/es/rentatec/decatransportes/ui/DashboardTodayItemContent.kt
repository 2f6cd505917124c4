/*
 * Renders one row of a lazy dashboard list for a passenger service picked by position from a fixed
 * list. The owner of the list calls invoke once per visible index, and tapping the row passes that
 * service to the onGo callback. Each row shows a time column, a status bar, a route and detail
 * column and a status pill, with a divider drawn under it. Blank fields are replaced with Spanish
 * placeholder texts.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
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
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus

/**
 * Holds the list and tap handler so that each item only needs an index; the list must not shrink
 * below any index still being requested.
 */
internal class DashboardTodayItemContent(
    private val items: List<PassengerService>,
    private val onGo: (PassengerService) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index is outside items, so the caller's item count
        // must come from this same list.
        val service = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 83.dp)
                .clickable(onClick = { onGo(service) })
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.width(62.dp)) {
                Text(service.startTime, color = brandBlueDark, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // Vehicle tasks show a fixed no-return label in place of the end time.
                Text(if (service.isVehicleTask) "Sin vuelta prevista" else service.endTime, color = textMuted, fontSize = 12.sp)
            }
            Box(
                modifier = Modifier
                    .width(2.dp)
                    .height(36.dp)
                    .background(if (service.status == PassengerServiceStatus.IN_PROGRESS) brandBlue else borderSoft)
            )
            Spacer(modifier = Modifier.width(13.dp))
            // The weight makes this column take all width left over by the fixed columns and the
            // pill, so the single-line ellipsis texts shrink first.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "${service.origin} → ${service.destination}",
                    color = brandNavy,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Spacer(modifier = Modifier.height(3.dp))
                Text(
                    service.clientName.ifBlank {
                        // Used only when clientName is blank: a vehicle task shows its details
                        // after an internal-task prefix, and any other service shows that the
                        // client is pending.
                        if (service.isVehicleTask) "Encargo interno · ${service.details}" else "Cliente pendiente"
                    },
                    color = textMuted,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Joins plate and driver with a middle dot; a blank plate gives "Autocar pendiente
                // · " followed by the driver label.
                Text(
                    listOf(
                        service.vehiclePlate.ifBlank { "Autocar pendiente" },
                        service.driverLabel
                    ).joinToString(" · "),
                    color = textMuted,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            ErpStatusPill(service.status.label, statusTone(service.status))
        }
        // Drawn inside the item but after the Row, so every row, including the last one, ends with
        // an inset divider that is not part of the clickable area.
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = borderSoft)
    }
}
