package es.rentatec.decatransportes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.util.PassengerReportSnapshot

// Status distribution section: a title, a note, and one bar row per service
// status present in the report.
@Composable
private fun ReportStatusDistribution(report: PassengerReportSnapshot) {
    SectionCard {
        Text("Estado de la actividad", color = BrandNavy, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text("Distribución de los servicios que cumplen los filtros actuales.", color = TextMuted, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
        val grouped = report.lines.groupBy { it.service.status }
        // The map is empty only when the report has no lines, so the loop below then draws nothing
        // and only the empty state shows.
        if (grouped.isEmpty()) ReportEmpty()
        // Iterating the enum entries, not the map, keeps rows in declaration order whatever order
        // the lines arrive in. Statuses with no lines get no row.
        PassengerServiceStatus.entries.filter { grouped.containsKey(it) }.forEach { status ->
            val lines = grouped.getValue(status)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Fixed label and count widths keep every bar starting and ending at the same x.
                Text(status.label, color = BrandNavy, fontSize = 12.sp, modifier = Modifier.width(116.dp))
                // Track for the bar; its fill is count over total lines, so 3 of 12 lines fills a
                // quarter. Every shown status has at least one line, so the total is never zero
                // here.
                Box(
                    Modifier
                        .weight(1f)
                        .height(7.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(SoftBlue)
                ) {
                    // Bar width is this status's share of all report lines.
                    Box(
                        Modifier
                            .fillMaxWidth(lines.size.toFloat() / report.lines.size.coerceAtLeast(1))
                            .fillMaxHeight()
                            .background(if (status == PassengerServiceStatus.CANCELLED) Color(0xFFA0ADB8) else BrandBlue)
                    )
                }
                Text(
                    lines.size.toString(),
                    color = BrandNavy,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.width(42.dp),
                    textAlign = TextAlign.End
                )
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}
