package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.IncidentStatus
import es.rentatec.decatransportes.util.PassengerReportSnapshot
import es.rentatec.decatransportes.util.PassengerReportTotals

// Metrics grid of the report card. Each cell's content is drawn by
// @Composable private fun ReportMetricCell(metric: Triple<*, *, *>, margin: Boolean, t: PassengerReportTotals, wide: Boolean)
@Composable
private fun BoxWithConstraintsScope.ReportMetricsLayout(
    wide: Boolean,
    metrics: List<Triple<String, String, ImageVector>>,
    t: PassengerReportTotals
) {
    // Wide layouts show four columns; otherwise two when there is room, else one.
    val columns = if (wide) 4 else if (maxWidth >= 520.dp) 2 else 1
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // chunked leaves a shorter last row when the count isn't a multiple of columns, and
        // weight(1f) stretches those cells to fill it. For example, 5 metrics in 2 columns end
        // with one full-width cell.
        metrics.chunked(columns).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Highlighting depends on the exact label "Margen estimado", so renaming that
                // label loses the blue background.
                row.forEach { metric ->
                    val margin = metric.first == "Margen estimado"
                    Surface(
                        Modifier.weight(1f),
                        shape = RoundedCornerShape(14.dp),
                        color = if (margin) softBlue else Color.White,
                        border = BorderStroke(1.dp, borderSoft)
                    ) {
                        ReportMetricCell(metric, margin, t, wide)
                    }
                }
            }
        }
    }
}

@Composable
private fun RowScope.LossesLabel(losses: Int) {
    Text("$losses servicios con margen negativo")
}

@Composable
private fun RowScope.OpenIncidentsLabel(report: PassengerReportSnapshot) {
    // Every status except RESOLVED counts as open.
    val open = report.linkedIncidents.count { it.status != IncidentStatus.RESOLVED }
    Text(
        "$open incidencias abiertas vinculadas"
    )
}
