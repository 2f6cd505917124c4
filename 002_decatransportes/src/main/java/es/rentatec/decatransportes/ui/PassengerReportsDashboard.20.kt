package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.PassengerReportLine

// Value rows for a passenger service report: price, estimated cost, margin, passengers and estimated kilometres.
@Composable
private fun FlowRowScope.reportServiceValues(line: PassengerReportLine, service: PassengerService) {
    ReportInlineValue("Precio", reportMoney(line.priceCents))
    ReportInlineValue("Coste estimado", reportMoney(line.totalCostCents))
    // A missing margin counts as zero, so it is not shown as negative.
    ReportInlineValue("Margen", reportMoney(line.marginCents), (line.marginCents ?: 0L) < 0L)
    // Passengers and estimated kilometres come from the service itself, while the three money
    // values above come from the report line.
    ReportInlineValue("Viajeros", service.passengers.toString())
    ReportInlineValue("KM previstos", reportKm(service.estimatedKm))
}
