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

private val DietasInk = Color(0xFF14283F)
private val DietasMuted = Color(0xFF5D6F82)

@Composable
private fun ColumnScope.AllowancesCompanyPanelContent(
    selectedName: String,
    data: AllowanceSnapshot,
    shownEntries: List<AllowanceEntry>,
    selectedDriverId: Long?,
    month: YearMonth,
    detailTab: String,
    serviceOffset: Int,
    isBusy: Boolean,
    selectedFilter: String,
    entryLimit: Int,
    onEntryLimitChange: (Int) -> Unit,
    onFilterChange: (String) -> Unit,
    onTabChange: (String) -> Unit,
    onKey: (String) -> Unit,
    onServiceOffset: (Int) -> Unit,
    onNextServices: (Int) -> Unit,
) {
    Text(
        text = when {
            selectedDriverId == null -> "Solicitudes del equipo"
            // A blank name falls back to the driver id, so the title is never empty.
            selectedName.isBlank() -> "Conductor #$selectedDriverId"
            else -> selectedName
        },
        color = DietasInk,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        text = if (selectedDriverId == null) {
            "Selecciona un conductor para consultar sus servicios."
        } else {
            "Dietas y servicios de ${month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale("es", "ES")))}."
        },
        color = DietasMuted,
        style = MaterialTheme.typography.bodySmall,
    )

    if (selectedDriverId != null) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilterChip(
                selected = detailTab == "dietas",
                onClick = { onTabChange("dietas") },
                label = { DietasLabel() },
            )
            FilterChip(
                selected = detailTab == "servicios",
                onClick = { onTabChange("servicios") },
                label = { ServiciosLabel() },
            )
        }
    }

    // This requires a selected driver as well as the tab. With no driver, a leftover "servicios"
    // tab still falls through to the request list.
    if (detailTab == "servicios" && selectedDriverId != null) {
        Text(
            text = "Servicios en marcha o finalizados según la asignación y fechas disponibles. Las dietas conservan el servicio original aunque se reasigne.",
            color = DietasMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        // A services version below 1 means the snapshot carries no services list. Only a message
        // is shown then, with no cards or paging buttons.
        if (data.servicesVersion < 1) {
            Text("El listado de servicios necesita la actualización del servidor.", color = DietasMuted)
        } else {
            if (data.services.isEmpty()) {
                Text("No hay servicios en marcha o finalizados para este periodo.", color = DietasMuted)
            }
            data.services.forEach { service ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFFF6F9FB),
                ) {
                    ServiceCard(service)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Example: an offset of 150 steps back to 50, and an offset of 40 steps back to 0.
                if (serviceOffset > 0) {
                    // Step back one page of 100 services, never below the first one
                    OutlinedButton(onClick = { onServiceOffset((serviceOffset - 100).coerceAtLeast(0)) }, enabled = !isBusy) {
                        PreviousServicesLabel()
                    }
                }
                if (data.servicesMore) {
                    // The current offset is passed unchanged. The callback decides the next
                    // offset, and the button appears only while the snapshot reports more
                    // services.
                    OutlinedButton(onClick = { onNextServices(serviceOffset) }, enabled = !isBusy) {
                        MoreServicesLabel()
                    }
                }
            }
        }
        // The services tab replaces the request list entirely, so the filter chips, the request
        // count and the entry cards below are never drawn in that mode.
        return
    }

    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        listOf(
            "all" to "Todas",
            "pending" to "Pendientes",
            "approved" to "Aprobadas",
            "rejected" to "Rechazadas",
        ).forEach { (value, label) ->
            FilterChip(
                selected = selectedFilter == value,
                onClick = {
                    onFilterChange(value)
                    onEntryLimitChange(40)
                },
                label = { FilterChipText(label) },
            )
        }
    }

    // The count is the full filtered size, not the number currently drawn under entryLimit.
    Text(
        text = "${shownEntries.size} ${if (shownEntries.size == 1) "solicitud" else "solicitudes"} · fecha de la dieta",
        color = DietasMuted,
        style = MaterialTheme.typography.bodySmall,
    )
    if (shownEntries.isEmpty()) {
        Text("No hay solicitudes para esta selección.", color = DietasMuted)
    }
    shownEntries.take(entryLimit).forEach { entry ->
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = Color(0xFFF6F9FB),
        ) {
            AllowanceEntryCard(entry = entry, data = data, selectedDriverId = selectedDriverId, onKey = onKey)
        }
    }
    // Example: with 95 entries and a limit of 40, the button raises the limit to 80 and then 120.
    // At 120 the list shows all 95 and the button disappears.
    if (shownEntries.size > entryLimit) {
        OutlinedButton(onClick = { onEntryLimitChange(entryLimit + 40) }, enabled = !isBusy) {
            MoreEntriesLabel()
        }
    }
}

@Composable
private fun AllowanceEntryCard(
    entry: AllowanceEntry,
    data: AllowanceSnapshot,
    selectedDriverId: Long?,
    onKey: (String) -> Unit,
) {
    // With no driver selected the card lists the team's requests, so it shows the driver name,
    // falling back to the requester, instead of the line.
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
                // A blank status counts as pending, matching the rule in canDecide below.
                RequestStateBadge(if (entry.status.isBlank() || entry.status == "pending") "pending" else entry.status)
            }
            Text(entry.location.ifBlank { "Sin zona" } + " · " + entry.typeName.ifBlank { "Tipo #${entry.typeId}" }, color = DietasInk)
            Text(
                if (ownMode) {
                    "${entry.driverName.ifBlank { data.requester } } · Pts ${entry.points.ifBlank { "0" }}"
                } else {
                    "Pts ${entry.points.ifBlank { "0" }} · Línea ${entry.line.ifBlank { "-" }}"
                },
                color = DietasMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            entry.requestedAt.takeIf { it.isNotBlank() }?.let {
                Text("Enviada: ${shortDisplayDate(it)}", color = DietasMuted, style = MaterialTheme.typography.bodySmall)
            }
            entry.reviewedAt.takeIf { it.isNotBlank() }?.let { reviewedAt ->
                val reviewer = entry.reviewedByName.takeIf { it.isNotBlank() }?.let { "por $it" } ?: "por el gestor"
                Text(
                    "${if (entry.status == "approved") "Aprobada" else if (entry.status == "rejected") "Rechazada" else "Revisada"} $reviewer · ${shortDisplayDate(reviewedAt)}",
                    color = DietasMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (entry.status == "rejected" && entry.rejectionReason.isNotBlank()) {
                Text("Motivo del rechazo: ${entry.rejectionReason}", color = Color(0xFFB42318), style = MaterialTheme.typography.bodySmall)
            }
        }
        // Deciding is offered only when a driver is selected, the snapshot allows it and the
        // request is still pending or has no status.
        val canDecide = selectedDriverId != null && data.canDecide && (entry.status.isBlank() || entry.status == "pending")
        if (canDecide) {
            IconButton(onClick = { onKey(entry.key) }, modifier = Modifier.size(34.dp)) {
                // The icon follows entry.state, which is separate from entry.status. The status
                // gates the button, and the state picks a check mark or an empty circle.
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
                    // The start falls back to the source date. The arrow and end are added only
                    // when an end is present.
                    append(shortDisplayDate(service.startAt.ifBlank { service.sourceDate }))
                    if (service.endAt.isNotBlank()) append(" ${CompanyTextPrimary} ${shortDisplayDate(service.endAt)}")
                },
                color = DietasInk,
                fontWeight = FontWeight.SemiBold,
            )
            // The text falls back from point to title to the service id, so it is never blank.
            Text(
                service.point.ifBlank { service.title.ifBlank { "Servicio #${service.id}" } },
                color = DietasMuted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text("Servicio original #${service.id}", color = DietasMuted, style = MaterialTheme.typography.bodySmall)
        }
        // Any state other than "in_progress", including a blank one, is drawn as finished.
        Surface(shape = RoundedCornerShape(999.dp), color = if (service.state == "in_progress") Color(0xFFEFF6FF) else Color(0xFFF5EFEF)) {
            Text(
                text = if (service.state == "in_progress") "EN MARCHA" else "FINALIZADO",
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                color = if (service.state == "in_progress") Color(0xFF2563EB) else Color(0xFF6B7280),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun RequestStateBadge(status: String) {
    // Unknown or blank statuses are shown as pending.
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

private val CompanyTextPrimary = "→"
