package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.PassengerReportLine
import es.rentatec.decatransportes.util.PassengerReportTotals

// Section card content of the cost breakdown: one tile per cost part, then per-service and per-km ratios.
@Composable
private fun ColumnScope.CostBreakdown(parts: List<Pair<String, Long?>>, wide: Boolean, t: PassengerReportTotals) {
    Text("De dónde sale el resultado", color = BrandNavy, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    Text("Desglose de costes de los servicios seleccionados.", color = TextMuted, fontSize = 12.sp)
    Spacer(Modifier.height(12.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        parts.forEach { (label, value) ->
            Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFF7F9FC), modifier = Modifier.width(if (wide) 195.dp else 210.dp)) {
                Column(Modifier.padding(12.dp)) {
                    Text(label, color = TextMuted, fontSize = 11.sp)
                    Text(reportMoney(value), color = BrandNavy, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
    }
    HorizontalDivider(Modifier.padding(vertical = 14.dp), color = BorderSoft)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Guarded so an empty selection shows the dash instead of dividing by zero; the average is
        // whole cents, e.g. 10000 over 3 services shows 3333.
        Text("Precio medio / servicio: " + if (t.count > 0) reportMoney(t.priceCents / t.count) else "—", color = TextMuted, fontSize = 12.sp)
        // A zero or negative estimated distance shows the dash. The ratio is cut to whole cents by
        // toLong(), e.g. 12000 cents over 7 km gives 1714.
        Text("Precio / km previsto: " + if (t.estimatedKm > 0) reportMoney((t.priceCents / t.estimatedKm).toLong()) else "—", color = TextMuted, fontSize = 12.sp)
        // A null total cost shows the dash rather than a cost-per-km figure.
        Text("Coste / km previsto: " + if (t.estimatedKm > 0 && t.totalCostCents != null) reportMoney((t.totalCostCents!! / t.estimatedKm).toLong()) else "—", color = TextMuted, fontSize = 12.sp)
    }
}

/**
 * Pill order: status, vehicle, driver, document.
 */
@Composable
private fun FlowRowScope.ServiceRowPills(s: PassengerService, line: PassengerReportLine) {
    ReportPill(s.status.label)
    // A blank plate reads "Sin vehículo"; the taxi mark shares this pill rather than getting its
    // own.
    ReportPill("${s.vehiclePlate.ifBlank { "Sin vehículo" }}${if (line.taxi) " · Taxi" else ""}")
    ReportPill(s.driverLabel)
    // A missing document is flagged with the warning style.
    ReportPill(line.documentLabel, warning = line.missingDocument)
}
