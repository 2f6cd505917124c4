/*
 * Builds the Compose cards for one allowance entry and one monthly service, plus the pill badge
 * that shows a request's state. AllowanceEntryCard reads an entry and the surrounding
 * AllowanceSnapshot, shows text lines chosen by the entry's fields, and passes a tap back through
 * onKey. It uses RequestStateBadge for its status pill. ServiceCard works alone on an
 * AllowanceMonthlyService, using the arrow separator declared at the end. All three share the two
 * private text colours.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Shared by both cards: the ink colour is for main lines and the muted colour is for secondary
 * lines.
 */
private val DietasInk = Color(0xFF14283F)
private val DietasMuted = Color(0xFF5D6F82)

@Composable
private fun AllowanceEntryCard(
    entry: AllowanceEntry,
    data: AllowanceSnapshot,
    selectedDriverId: Long?,
    onKey: (String) -> Unit,
) {
    // With no driver selected, the card is in own mode. The third line then shows the driver name,
    // falling back to the snapshot's requester, instead of the line number.
    val ownMode = selectedDriverId == null
    Row(
        modifier = Modifier.padding(11.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(3.dp), modifier = Modifier.weight(1f)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    shortDisplayDate(allowanceDayLabel(entry)),
                    color = DietasInk,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // A blank status is passed as "pending", so it gets the same PENDIENTE pill as an
                // explicit pending entry.
                RequestStateBadge(if (entry.status.isBlank() || entry.status == "pending") "pending" else entry.status)
            }
            // Each blank part gets its own fallback: a blank location with typeId 4 and a blank
            // typeName reads "Sin zona · Tipo #4".
            Text(entry.location.ifBlank { "Sin zona" } + " · " + entry.typeName.ifBlank { "Tipo #${entry.typeId}" }, color = DietasInk)
            Text(
                if (ownMode) {
                    "${entry.driver.ifBlank { data.requester } } · Pts ${entry.points.ifBlank { "0" }}"
                } else {
                    "Pts ${entry.points.ifBlank { "0" }} · Línea ${entry.line.ifBlank { "-" }}"
                },
                color = DietasMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            entry.requestedAt.takeIf { it.isNotBlank() }?.let {
                Text("Enviada: ${shortDisplayDate(it)}", color = DietasMuted, style = MaterialTheme.typography.bodySmall)
            }
            // This line appears only when reviewedAt is non-blank. The verb comes from status:
            // "approved" gives Aprobada, "rejected" gives Rechazada, and any other value gives
            // Revisada. A blank reviewer name falls back to "por el gestor".
            entry.reviewedAt.takeIf { it.isNotBlank() }?.let { reviewedAt ->
                val reviewer = entry.reviewedByName.takeIf { it.isNotBlank() }?.let { "por $it" } ?: "por el gestor"
                Text(
                    "${if (entry.status == "approved") "Aprobada" else if (entry.status == "rejected") "Rechazada" else "Revisada"} $reviewer · ${shortDisplayDate(reviewedAt)}",
                    color = DietasMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The reason is shown only when both conditions hold: a rejected entry with an empty
            // reason shows no line.
            if (entry.status == "rejected" && entry.reason.isNotBlank()) {
                Text("Motivo del rechazo: ${entry.reason}", color = Color(0xFFB42318), style = MaterialTheme.typography.bodySmall)
            }
        }
        // The decision button appears only when a driver is selected, the snapshot allows
        // deciding, and the entry is blank or pending. The icon follows entry.state rather than
        // status: state "approved" shows a green check, and anything else shows a hollow circle.
        // Tapping sends entry.key to onKey.
        val canDecide = selectedDriverId != null && data.canDecide && (entry.status.isBlank() || entry.status == "pending")
        if (canDecide) {
            IconButton(onClick = { onKey(entry.key) }, modifier = Modifier.size(34.dp)) {
                if (entry.state == "approved") Icon(Icons.Default.Check, "Aprobar solicitud", tint = Color(0xFF1F9D55))
                else Text("○", color = DietasMuted, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun ServiceCard(service: AllowanceMonthlyService) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(3.dp), modifier = Modifier.weight(1f)) {
            Text(
                text = buildString {
                    // start falls back to date when blank. The end part, with its arrow separator,
                    // is appended only if end is non-blank, so a service with no end shows a
                    // single date.
                    append(shortDisplayDate(service.start.ifBlank { service.date }))
                    if (service.end.isNotBlank()) append(" ${CompanyTextPrimary} ${shortDisplayDate(service.end)}")
                },
                color = DietasInk,
                fontWeight = FontWeight.SemiBold,
            )
            // Falls back through point, then title, then "Servicio #id". Long text is capped at
            // two lines with an ellipsis.
            Text(
                service.point.ifBlank { service.title.ifBlank { "Servicio #${service.id}" } },
                color = DietasMuted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text("Servicio original #${service.id}", color = DietasMuted, style = MaterialTheme.typography.bodySmall)
        }
        // Only the exact status "in_progress" gets the blue EN MARCHA pill. Every other value,
        // including blank, shows the grey FINALIZADO pill.
        Surface(shape = RoundedCornerShape(999.dp), color = if (service.status == "in_progress") Color(0xFFEFF6FF) else Color(0xFFF5EFEF)) {
            Text(
                text = if (service.status == "in_progress") "EN MARCHA" else "FINALIZADO",
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                color = if (service.status == "in_progress") Color(0xFF2563EB) else Color(0xFF6B7280),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun RequestStateBadge(status: String) {
    // Only "approved" and "rejected" have their own label and colours. Any other string, including
    // blank, falls through to PENDIENTE.
    val (label, color, bg) = when (status) {
        "approved" -> Triple("APROBADA", Color(0xFF1F9D55), Color(0xFFEFFAF3))
        "rejected" -> Triple("RECHAZADA", Color(0xFFB42318), Color(0xFFFEF3F2))
        else -> Triple("PENDIENTE", Color(0xFFB45309), Color(0xFFFFF7ED))
    }
    Surface(shape = RoundedCornerShape(999.dp), color = bg) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = color,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Separator placed between a service's start and end dates in ServiceCard.
 */
private val CompanyTextPrimary = "→"
