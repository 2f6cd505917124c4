/*
 * Renders pieces of the passenger report dashboard in Compose. Group totals appear as inline
 * label-value pairs that wrap inside a flow row. Each incident becomes a card made of stacked text
 * lines, with a flow row of recorded values. Both parts use ReportInlineValue for pairs and
 * reportMoney for amounts held in cents.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.util.PassengerReportAnalysis
import es.rentatec.decatransportes.util.PassengerReportGroup
import es.rentatec.decatransportes.util.PassengerReportTotals
import es.rentatec.decatransportes.util.PassengerReportView
import java.util.Locale

/**
 * A fixed Spanish locale makes the lowercased severity label the same on every device, whatever
 * its default locale.
 */
private val reportLocale = Locale("es", "ES")

// Cost, margin and allowance values of a report group; driver and vehicle views also show bus service days.
@Composable
private fun FlowRowScope.ReportGroupDetails(t: PassengerReportTotals, view: PassengerReportView, group: PassengerReportGroup) {
    ReportInlineValue("Coste estimado", reportMoney(t.totalCostCents))
    // The margin is flagged negative only below zero: a null margin counts as 0, so -1 cents is
    // flagged while 0 and null are not.
    ReportInlineValue(
        "Margen estimado",
        reportMoney(t.marginCents),
        negative = (t.marginCents ?: 0L) in Long.MIN_VALUE..-1L
    )
    ReportInlineValue("Dietas", reportMoney(t.allowanceCents))
    // Only the driver and vehicle views add bus service days; other views end after the allowance
    // value.
    if (view == PassengerReportView.DRIVERS || view == PassengerReportView.VEHICLES) {
        ReportInlineValue("Días con autocar", group.busServiceDays.toString())
    }
}

// Card content of a single incident: title, summary line, optional description, values and resolution.
@Composable
private fun ColumnScope.ReportIncidentBody(i: PassengerIncident) {
    // A blank title falls back to the id, so id 17 shows "Incidencia #17".
    Text(
        i.title.ifBlank { "Incidencia #" + i.id },
        color = BrandNavy,
        fontWeight = FontWeight.SemiBold
    )
    // Date, status and lowercased severity are joined with middle dots into one muted summary
    // line.
    Text(
        reportDate(i.date) + " · " + i.status.label + " · Severidad " + i.severity.label.lowercase(reportLocale),
        color = TextMuted,
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 4.dp)
    )
    if (i.description.isNotBlank()) {
        Text(
            i.description,
            color = TextMuted,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 8.dp)
        )
    }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        modifier = Modifier.padding(top = 10.dp)
    ) {
        // The incident cost goes through PassengerReportAnalysis.moneyCents first, so it shares
        // reportMoney's cents formatting with the group totals.
        ReportInlineValue("Coste registrado", reportMoney(PassengerReportAnalysis.moneyCents(i.cost)))
        // Blank plate or driver values are skipped rather than shown as empty pairs.
        if (i.vehiclePlate.isNotBlank()) ReportInlineValue("Vehículo", i.vehiclePlate)
        if (i.driverName.isNotBlank()) ReportInlineValue("Conductor", i.driverName)
    }
    if (i.resolution.isNotBlank()) {
        Text(
            "Resolución: " + i.resolution,
            color = BrandBlueDark,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 9.dp)
        )
    }
}
