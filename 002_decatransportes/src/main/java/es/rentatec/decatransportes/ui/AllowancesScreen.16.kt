package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Approved, pending and rejected metrics: side by side on wide screens, stacked otherwise.
@Composable
private fun BoxWithConstraintsScope.AllowancesCompanyContent(approved: Long, scopeEntries: List<AllowanceEntry>, pending: Long, rejected: Long) {
    // Statuses are matched as exact lowercase strings, so an entry with any other status is
    // counted under none of the three metrics.
    if (maxWidth >= 650.dp) {
        // Equal weights give each metric a third of the row.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The label is singular only when exactly one entry matches, so zero reads "0
            // registros aprobados". The amount shown comes from approved, not from this count.
            AllowanceMetric(
                "Aprobado",
                approved,
                "${scopeEntries.count { it.status == "approved" }} ${if (scopeEntries.count { it.status == "approved" } == 1) "registro aprobado" else "registros aprobados"}",
                Modifier.weight(1f)
            )
            // Pending wording has no singular form, so any count reads "N por revisar".
            AllowanceMetric("Pendiente", pending, "${scopeEntries.count { it.status == "pending" }} por revisar", Modifier.weight(1f))
            AllowanceMetric(
                "Rechazado",
                rejected,
                "${scopeEntries.count { it.status == "rejected" }} ${if (scopeEntries.count { it.status == "rejected" } == 1) "registro rechazado" else "registros rechazados"}",
                Modifier.weight(1f)
            )
        }
    } else {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            AllowanceMetric(
                "Aprobado",
                approved,
                "${scopeEntries.count { it.status == "approved" }} ${if (scopeEntries.count { it.status == "approved" } == 1) "registro aprobado" else "registros aprobados"}",
                Modifier.fillMaxWidth()
            )
            AllowanceMetric("Pendiente", pending, "${scopeEntries.count { it.status == "pending" }} por revisar", Modifier.fillMaxWidth())
            AllowanceMetric(
                "Rechazado",
                rejected,
                "${scopeEntries.count { it.status == "rejected" }} ${if (scopeEntries.count { it.status == "rejected" } == 1) "registro rechazado" else "registros rechazados"}",
                Modifier.fillMaxWidth()
            )
        }
    }
}
