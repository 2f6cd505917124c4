/*
 * Draws one passenger service as a row in the dispatch list, as a callable object that a
 * BoxWithConstraints block runs as its content. The scope's maximum width picks one of two
 * layouts. The wide layout shows everything in one row. The compact layout moves the vehicle,
 * driver and status into a second row. Two pieces of state are owned by the caller: `day` is read
 * to flag services from another date, and `showIssues` is both read and flipped to expand the
 * issue list. Tapping the time column, the route column or the Editar button hands the same
 * `service` to `onEdit`.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.util.DispatchIssue
import java.time.LocalDate

/**
 * The caller supplies `issues` and `urgent`, which are separate inputs. `urgent` can be true with
 * an empty `issues` list, and the issues can carry their own urgent flags. Because both `day` and
 * `showIssues` are MutableState, this row recomposes when either one changes.
 */
internal class DispatchServiceContent(
    private val issues: List<DispatchIssue>,
    private val urgent: Boolean,
    private val onEdit: (PassengerService) -> Unit,
    private val service: PassengerService,
    private val day: MutableState<LocalDate>,
    private val showIssues: MutableState<Boolean>
) : @Composable (BoxWithConstraintsScope) -> Unit {
    /**
     * Everything is laid out from the scope's `maxWidth`, so the layout can switch between wide
     * and compact when the parent's constraints change, for example when the window is resized.
     */
    @Composable
    override fun invoke(BoxWithConstraintsScope: BoxWithConstraintsScope) {
        // Narrow layouts move vehicle, driver and status to a second row.
        val compact = BoxWithConstraintsScope.maxWidth < 760.dp
        Column(Modifier.fillMaxWidth()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Time column with a fixed width of 72dp when compact and 86dp when wide, so start
                // times line up from row to row. Tapping it opens the editor.
                Column(
                    Modifier
                        .width(if (compact) 72.dp else 86.dp)
                        .clickable { onEdit(service) }
                ) {
                    Text(
                        service.startTime,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Bold,
                        color = brandNavy,
                        letterSpacing = (-0.3).sp
                    )
                    // Vehicle tasks have no return leg, so they show a fixed label instead of an
                    // arrow followed by `endTime`.
                    Text(
                        if (service.isVehicleTask) "Sin hora de vuelta" else "→ ${service.endTime}",
                        fontSize = 12.sp,
                        color = textMuted
                    )
                    // This compares strings: `service.date` against the ISO text of the selected
                    // LocalDate. The "Desde ayer" label appears on any mismatch between the two
                    // strings.
                    if (service.date != day.value.toString()) {
                        Text("Desde ayer", fontSize = 10.sp, color = brandBlue)
                    }
                }
                // Colours the accent bar in priority order: urgent red, then amber when there are
                // issues, then brand blue. For example, `urgent = true` with no issues still gives
                // red.
                Box(
                    Modifier
                        .width(3.dp)
                        .height(42.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(if (urgent) Color(0xFFB42318) else if (issues.isNotEmpty()) Color(0xFFC48A16) else brandBlue)
                )
                // Takes all width left over after the fixed-width columns and the button. The
                // `ifBlank` fallbacks put placeholder text in place of each missing field.
                Column(Modifier.weight(1f).clickable { onEdit(service) }) {
                    // Compact mode allows the route to wrap to two lines before it is cut off with
                    // an ellipsis; wide mode keeps it to one line.
                    Text(
                        "${service.origin.ifBlank { "Origen pendiente" }} → ${service.destination.ifBlank { "Destino pendiente" }}",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = brandNavy,
                        maxLines = if (compact) 2 else 1,
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 20.sp
                    )
                    Spacer(Modifier.height(4.dp))
                    // With a blank reference the line falls back to `#` plus the id. For example,
                    // id 42 shows "#42".
                    Text(
                        "${service.reference.ifBlank { "#${service.id}" }} · ${service.clientName.ifBlank { "Cliente pendiente" }} · ${service.passengers} viajeros",
                        fontSize = 12.sp,
                        color = textMuted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // In the wide layout the vehicle and driver line sits here. The compact layout
                    // shows the same text in the second row instead.
                    if (!compact) {
                        Text(
                            "${service.vehiclePlate.ifBlank { "Autocar pendiente" }} · ${service.driverName.ifBlank { "Conductor pendiente" }}",
                            fontSize = 12.sp,
                            color = brandInk,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // In the wide layout each known status maps to a pill tone. Any other status value
                // falls through to "neutral".
                if (!compact) Column(horizontalAlignment = Alignment.End) {
                    ErpStatusPill(service.status.label, when (service.status) {
                        PassengerServiceStatus.COMPLETED -> "success"
                        PassengerServiceStatus.IN_PROGRESS -> "info"
                        PassengerServiceStatus.PLANNED -> "warning"
                        PassengerServiceStatus.CANCELLED -> "danger"
                        else -> "neutral"
                    })
                    // Driver progress appears only when `driverMembershipId` is positive.
                    // `driverState` is lowercased before matching, so "RECEIVED" and "received"
                    // give the same text. An unknown or empty state shows "Pendiente de recibir".
                    if (service.driverMembershipId > 0) {
                        Spacer(Modifier.height(5.dp))
                        Text(when (service.driverState.lowercase()) {
                            "completed" -> "Conductor finalizó"
                            "received" -> "Recibido por conductor"
                            "in_progress" -> "Conductor en marcha"
                            else -> "Pendiente de recibir"
                        }, fontSize = 11.sp, color = textMuted)
                    }
                }
                // Third way to reach `onEdit`, alongside the two clickable columns.
                OutlinedButton(
                    onClick = { onEdit(service) },
                    Modifier.heightIn(min = 36.dp),
                    shape = RoundedCornerShape(9.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
                ) {
                    Text("Editar", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // The compact layout's second row repeats the vehicle, driver and progress text that
            // the wide layout puts in the route column and the status column.
            if (compact) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 14.dp, end = 14.dp, bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            "${service.vehiclePlate.ifBlank { "Autocar pendiente" }} · ${service.driverName.ifBlank { "Conductor pendiente" }}",
                            fontSize = 12.sp,
                            color = brandInk,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        if (service.driverMembershipId > 0) Text(when (service.driverState.lowercase()) {
                            "completed" -> "Conductor finalizó"
                            "received" -> "Recibido por conductor"
                            "in_progress" -> "Conductor en marcha"
                            else -> "Pendiente de recibir"
                        }, fontSize = 11.sp, color = textMuted)
                    }
                    Spacer(Modifier.width(7.dp))
                    // Here the pill always uses the "neutral" tone, unlike the status-to-tone
                    // mapping in the wide layout.
                    ErpStatusPill(service.status.label, "neutral")
                }
            }
            // The banner appears only when there are issues. Its tint and wording follow the row's
            // `urgent` flag, not the flags of the individual issues.
            if (issues.isNotEmpty()) {
                HorizontalDivider(color = borderSoft)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(if (urgent) softRed.copy(alpha = 0.55f) else softAmber.copy(alpha = 0.55f))
                        .padding(horizontal = 14.dp, vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        if (urgent) "Revisión prioritaria" else "Preparación pendiente",
                        Modifier.weight(1f),
                        color = if (urgent) MaterialTheme.colorScheme.error else Color(0xFF8A6100),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Flips the caller-owned `showIssues`, so the expanded state outlives
                    // recomposition of this row. The button label shows the issue count, for
                    // example "Ver por qué (3)".
                    TextButton(
                        onClick = { showIssues.value = !showIssues.value },
                        Modifier.heightIn(min = 30.dp),
                        contentPadding = PaddingValues(horizontal = 5.dp, vertical = 0.dp)
                    ) { Text(if (showIssues.value) "Ocultar" else "Ver por qué (${issues.size})", fontSize = 11.sp) }
                }
            }
            // Visibility depends only on `showIssues`, not on whether `issues` is empty. If
            // `showIssues` is true and there are no issues, an empty padded column is drawn.
            if (showIssues.value) Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // Each bullet takes its colour from its own `urgent` flag. As a result, a
                // non-urgent row can still show red issue lines.
                for (issue in issues) Text(
                    "• ${issue.text}",
                    fontSize = 12.sp,
                    color = if (issue.urgent) MaterialTheme.colorScheme.error else textMuted,
                    lineHeight = 18.sp
                )
            }
        }
    }
}
