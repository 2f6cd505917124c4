/*
 * Renders one row of a lazy incidents list by index, looking up the incident's service in
 * PassengerOpsData and, when needed, its driver among the driver accesses. The row never edits or
 * deletes anything itself; tapping only writes the chosen incident into the shared editing or
 * deleting MutableState for whatever observes them to act on. The wide flag adds a vehicle/driver
 * column and a cost column, and puts the description instead of the plate in the summary line.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.IncidentSeverity
import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.model.PassengerOpsData

/** One row of the incidents list; tapping the row or "Gestionar" opens the incident for editing. */
class PassengerIncidentItem(
    private val items: List<PassengerIncident>,
    private val data: PassengerOpsData,
    private val drivers: List<DriverAccess>,
    private val editing: MutableState<PassengerIncident?>,
    private val wide: Boolean,
    private val deleting: MutableState<PassengerIncident?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                // Throws if index is outside items, so the caller must pass indices within items'
                // size.
                val item = items[index]
                val service = data.services.firstOrNull { it.id == item.serviceId }
                // The stored driverName wins; only when it is blank is the driver looked up by
                // membership id, and a missing match yields an empty string, later shown as "Sin
                // conductor".
                val driver = item.driverName.ifBlank { drivers.firstOrNull { it.membershipId == item.driverMembershipId }?.driverName.orEmpty() }
                // Keyed on item so the same lambda survives recompositions until the row shows a
                // different incident.
                val openEdit = remember(item) { { editing.value = item } }
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 49.dp).clickable(onClick = openEdit),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Falls back to the raw date string when localDate yields null.
                    OpsCell(localDate(item.date)?.format(dateDisplay) ?: item.date, Modifier.width(78.dp), true)
                    Column(Modifier.weight(1.7f).padding(horizontal = 7.dp, vertical = 5.dp)) {
                        Text(item.title, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold, color = brandNavy)
                        // Only an explicit false means the incident cannot continue; null is
                        // treated as able. Otherwise blank parts are dropped before joining, so a
                        // mobile incident with reference "S-12" and plate "1234ABC" on a narrow
                        // screen reads "Desde móvil · S-12 · 1234ABC" with no stray separators.
                        Text(
                            if (item.canContinue == false) "NO puede continuar" else listOf(if (item.source.equals("mobile", true)) "Desde m\u00F3vil" else "", service?.reference.orEmpty(), if (wide) item.description else item.vehiclePlate).filter { it.isNotBlank() }.joinToString(" \u00B7 "),
                            fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, color = if (item.canContinue == false) Color(0xFFB42318) else textMuted
                        )
                    }
                    if (wide) Column(Modifier.weight(1f).padding(horizontal = 7.dp)) {
                        Text(item.vehiclePlate.ifBlank { "Sin autocar" }, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, color = brandNavy)
                        Text(driver.ifBlank { "Sin conductor" }, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, color = textMuted)
                    }
                    // HIGH and CRITICAL share the red colour, MEDIUM is amber and any other
                    // severity is muted.
                    Text(
                        item.severity.label,
                        Modifier.width(72.dp).padding(horizontal = 7.dp),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        color = when (item.severity) { IncidentSeverity.HIGH, IncidentSeverity.CRITICAL -> Color(0xFFB42318); IncidentSeverity.MEDIUM -> Color(0xFF916600); else -> textMuted }
                    )
                    OpsCell(item.status.label, Modifier.width(103.dp), true)
                    if (wide) OpsCell(money(item.cost), Modifier.width(76.dp), true)
                    Row(Modifier.width(116.dp), verticalAlignment = Alignment.Top) {
                        // Same action as tapping the row.
                        OpsRowAction("Gestionar", remember(item) { { editing.value = item } })
                        OpsRowAction("Borrar", remember(item) { { deleting.value = item } }, true)
                    }
                }
                HorizontalDivider(color = borderSoft)
            }
}
