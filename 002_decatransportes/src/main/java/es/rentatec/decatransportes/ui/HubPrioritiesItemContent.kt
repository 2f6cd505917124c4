/*
 * Draws one entry of a lazy list of operations priorities as a clickable card, followed by a
 * divider. The class holds the priority list, the services and the callbacks, and the list calls
 * it with an item index. The card shows a status pill and day, then the title, detail and reasons,
 * then a driver reminder action for service entries, then an open link. Tapping anywhere on the
 * card passes the priority to onOpen. The reminder busy flag is shared by every row, while the
 * reminder availability is looked up for each service id.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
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
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Implements the composable item lambda type directly, so an instance can be handed to the list as
 * its item content. The index must be within items, or the lookup in invoke throws.
 */
internal class HubPrioritiesItemContent(
    private val items: List<OperationsPriority>,
    private val onOpen: (OperationsPriority) -> Unit,
    private val services: List<PassengerService>,
    private val serviceReminderBusy: Boolean,
    private val serviceReminderAvailableAt: Map<Long, Long>,
    private val onRemindDriver: (PassengerService) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
          Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpen(item) }
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                // An urgent priority shows "Urgente" with the danger tone in place of its entity
                // label and the warning tone.
                ErpStatusPill(
                    if (item.urgent) "Urgente" else item.result.entity.label,
                    if (item.urgent) "danger" else "warning"
                )
                // A null day gives an empty label. A day of 5 March renders as "05/03".
                Text(
                    text = item.day?.format(DateTimeFormatter.ofPattern("dd/MM")).orEmpty(),
                    fontSize = 11.sp,
                    color = textMuted
                )
            }
            Text(
                text = item.result.title,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                color = brandNavy,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = item.result.detail,
                fontSize = 11.sp,
                color = textMuted,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Reasons are joined with " · ", so ["late", "no driver"] becomes "late · no driver".
            // Urgent reasons use the red tint.
            Text(
                text = item.reasons.joinToString(" · "),
                fontSize = 12.sp,
                color = if (item.urgent) Color(0xFF9B2C23) else textMuted,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis
            )
            if (item.result.entity == WorkspaceEntity.SERVICE) {
                // The service is matched by id. If none matches, no reminder action is drawn. A
                // service with no availability entry gets 0L.
                services.firstOrNull { it.id == item.result.id }?.let { service ->
                    ServiceDriverReminderAction(
                        service = service,
                        busy = serviceReminderBusy,
                        availableAt = serviceReminderAvailableAt[service.id] ?: 0L,
                        onRemindDriver = onRemindDriver
                    )
                }
            }
            // Locale.ROOT keeps the lowercasing the same on any device locale.
            Text(
                text = "Abrir ${item.result.entity.label.lowercase(Locale.ROOT)} →",
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                color = brandBlueDark
            )
        }
        // The divider sits outside the Column, so it is not part of the clickable area or its
        // padding.
        HorizontalDivider(Modifier.padding(horizontal = 14.dp), color = borderSoft)
    }
}
