/*
 * Draws one entry of a lazy list of operations priorities as a padded, rounded card. The class
 * keeps the priority list together with the passenger services, the reminder state and two
 * callbacks. `invoke` picks the priority at the given index and colours the card's fill and border
 * by its urgent flag. It then hands the card's body to `HubPriorityContent`.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.WorkspaceResult
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.util.OperationsPriority

/**
 * One instance can draw every row, because each call to `invoke` differs only in its index.
 */
class HubPriorityItem(
    private val items: List<OperationsPriority>,
    private val onOpen: (WorkspaceResult) -> Unit,
    private val services: List<PassengerService>,
    private val serviceReminderBusy: Boolean,
    private val serviceReminderAvailableAt: Map<Long, Long>,
    private val onRemindDriver: (PassengerService) -> Unit
) {
    // Urgent priorities get a reddish background and border.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // `index` must lie in `0 until items.size`, or this lookup throws
        // `IndexOutOfBoundsException`.
        val priority = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth().padding(
                horizontal = 10.dp,
                vertical = 5.dp
            ), shape = RoundedCornerShape(10.dp), color = if (priority.urgent) {
                // `softRed` at half opacity lets whatever is behind the card show through.
                softRed.copy(alpha = 0.5f)
            } else {
                appBackground
            }, border = BorderStroke(
                width = 1.dp, color = if (priority.urgent) {
                    Color(0xFFF0D3CA)
                } else {
                    borderSoft
                }
            )
        ) {
            // The same services, reminder flags and callbacks are passed to every row, so only the
            // chosen priority differs between cards.
            HubPriorityContent(
                priority,
                services,
                serviceReminderBusy,
                serviceReminderAvailableAt,
                onRemindDriver,
                onOpen
            )
        }
    }
}
