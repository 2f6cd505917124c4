package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.isSchoolRoute
import es.rentatec.decatransportes.util.PassengerReportSnapshot

// Overview section of the passenger report: summary pills, the losses and
// incidents buttons, and the notice about allowances without a service.
@Composable
private fun ReportOverview(
    report: PassengerReportSnapshot,
    wide: Boolean,
    onLosses: () -> Unit,
    onIncidents: () -> Unit
) {
    val lines = report.lines
    val missing = report.missingCompanyChecks
    val losses = report.lossCount
    SectionCard {
        Text("Lo que necesita tu atención", color = brandNavy, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        FlowRow(
            horizontalArrangement = if (wide) Arrangement.spacedBy(24.dp) else Arrangement.spacedBy(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // This pill is marked as a warning only when at least one company check is missing.
            ReportPill("$missing sin asignación completa", warning = missing > 0)
            val missingDecaCount = lines.count { it.missingDocument }
            // Using any() flags the warning exactly when missingDecaCount is above zero.
            ReportPill("$missingDecaCount DeCA por revisar", warning = lines.any { it.missingDocument })
            ReportPill("${lines.count { it.taxi }} servicios de taxi")
            ReportPill("${lines.count { isSchoolRoute(it.service) }} tramos escolares")
        }
        FlowRow(
            modifier = Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // The losses button stays disabled while allowance costs are absent, since there is
            // nothing to review. A zero count keeps the generic label rather than showing "(0)".
            TextButton(onClick = onLosses, enabled = report.allowanceCosts != null) {
                Text(if (losses == 0) "Revisar pérdidas" else "Pérdidas ($losses)")
            }
            TextButton(onClick = onIncidents) {
                Text("Incidencias (${report.incidentCount})")
            }
        }
        // The notice appears only when cost data exists and at least one approved allowance has no
        // locatable service. A count of zero hides it.
        report.allowanceCosts?.let { costs ->
            if (costs.unassignedCount > 0L) {
                ReportNotice(
                    "La empresa tiene ${costs.unassignedCount} dietas aprobadas sin servicio localizable (${reportMoney(costs.unassignedCents)}). No se imputan a este periodo."
                )
            }
        }
    }
}
