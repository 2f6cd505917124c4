package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.PassengerReportLine

@Composable
private fun reportServiceRowContent(service: PassengerService, wide: Boolean, line: PassengerReportLine) {
    Column(Modifier.padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Weight takes the leftover width so the header text wraps instead of pushing the "Ver
            // detalle" link off the right edge.
            Column(Modifier.weight(1f)) {
                val reference = service.reference
                // Whitespace-only references count as missing, so the id is shown instead.
                val sequence = if (reference.isBlank()) "Servicio #${service.id}" else reference
                Text("$sequence · ${reportDate(service.date)} · ${service.startTime}–${service.endTime}", fontWeight = FontWeight.Bold, fontSize = 13.sp, color = brandNavy)
                Text(service.clientName.ifBlank { "Sin cliente" }, Modifier.padding(top = 3.dp), fontSize = 12.sp, color = textMuted)
            }
            Spacer(Modifier.width(8.dp))
            Text("Ver detalle ›", fontWeight = FontWeight.SemiBold, fontSize = 12.sp, color = brandBlue)
        }
        Text("${service.origin} → ${service.destination}", Modifier.padding(top = 10.dp), fontWeight = FontWeight.Medium, fontSize = 14.sp, color = brandNavy)
        FlowRow(Modifier.padding(top = 9.dp), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            reportServiceRowFirstFlow(service, line)
        }
        HorizontalDivider(Modifier.padding(vertical = 11.dp), color = borderSoft)
        // FlowRow wraps items onto new lines, so narrow layouts use a smaller horizontal gap.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(if (wide) 28.dp else 16.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            reportServiceRowSecondFlow(line, service)
        }
    }
}
