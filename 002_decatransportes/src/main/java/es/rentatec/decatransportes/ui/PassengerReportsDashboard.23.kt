package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.PassengerReportAnalysis
import es.rentatec.decatransportes.util.PassengerReportLine

// Content of the service detail dialog: the trip, vehicle, costs, documents and incidents.
@Composable
private fun ColumnScope.ReportServiceDetailContent(
    service: PassengerService,
    line: PassengerReportLine
) {
    Text(
        service.clientName.ifBlank { "Sin cliente" },
        color = brandNavy,
        fontWeight = FontWeight.Bold,
        fontSize = 18.sp
    )
    if (service.clientTaxId.isNotBlank()) {
        ReportDetailPair("NIF / CIF del cliente", service.clientTaxId)
    }
    ReportDetailPair("Trayecto", "${service.origin} → ${service.destination}")
    ReportDetailPair("Horario previsto", "${service.startTime} — ${service.endTime}")
    ReportDetailPair(
        "Vehículo",
        "${service.vehiclePlate.ifBlank { "Pendiente" }}${if (line.taxi) " · Taxi" else ""}"
    )
    ReportDetailPair("Conductor / equipo", service.driverLabel)
    // Blank parts are dropped before joining, so a contact with only a phone shows just the phone,
    // not a leading separator.
    ReportDetailPair(
        "Contacto",
        listOf(service.contactName, service.contactPhone).filter(String::isNotBlank)
            .joinToString(" · ").ifBlank { "Sin contacto" }
    )
    ReportDetailPair("Viajeros / distancia", "${service.passengers} viajeros · ${reportKm(service.estimatedKm)} previstos")
    // A zero or negative mileage is treated as not recorded and the row is hidden.
    if (service.finalMileageKm > 0) {
        ReportDetailPair("Kilometraje final registrado", "${service.finalMileageKm}")
    }
    if (service.details.isNotBlank()) {
        ReportDetailPair("Detalle", service.details)
    }
    if (service.intermediateStops.isNotBlank()) {
        ReportDetailPair("Paradas", service.intermediateStops)
    }
    // A tripGroupId above zero marks a grouped trip. The name falls back to "#id", and the day
    // counter appears only for trips longer than one day.
    if (service.tripGroupId > 0L) {
        ReportDetailPair(
            "Grupo / circuito",
            "${service.tripName.ifBlank { "#${service.tripGroupId}" }}" +
                if (service.tripTotalDays > 1) " · día ${service.tripDay}/${service.tripTotalDays}" else ""
        )
    }

    HorizontalDivider(color = borderSoft)
    Text("Desglose económico", color = brandNavy, fontWeight = FontWeight.Bold)
    // Amounts from line are already in cents, while the service's own cost fields go through
    // moneyCents first, so every row reaches reportMoney in the same unit. The row order fixes the
    // order shown.
    listOf(
        "Precio acordado" to line.priceCents,
        "Combustible" to PassengerReportAnalysis.moneyCents(service.fuelCost),
        "Peajes" to PassengerReportAnalysis.moneyCents(service.tollCost),
        "Parking" to PassengerReportAnalysis.moneyCents(service.parkingCost),
        "Conductor · coste manual" to PassengerReportAnalysis.moneyCents(service.driverCost),
        "Otros costes" to PassengerReportAnalysis.moneyCents(service.otherCost),
        "Incidencias vinculadas" to line.incidentCostCents,
        "Dietas aprobadas" to line.allowanceCents,
        "Coste total estimado" to line.totalCostCents,
        "Margen estimado" to line.marginCents
    ).forEach { (label, cents) ->
        ReportDetailPair(label, reportMoney(cents))
    }
    // This flag only records that cash collection was requested, so the label says it does not
    // confirm payment.
    ReportDetailPair("Cobro en mano solicitado", if (service.collectCash) "Sí · no confirma que se haya cobrado" else "No")

    HorizontalDivider(color = borderSoft)
    Text("Documentación y seguimiento", color = brandNavy, fontWeight = FontWeight.Bold)
    ReportDetailPair("DeCA", line.documentLabel)
    // Several driver states share one label. An unknown state is shown as it is, and a blank one
    // shows "Sin datos".
    ReportDetailPair(
        "Estado del conductor",
        when (service.driverState) {
            "pending" -> "Pendiente de recepción"
            "seen", "received" -> "Recibido"
            "started", "in_progress" -> "En curso"
            "finished", "completed" -> "Finalizado"
            else -> service.driverState.ifBlank { "Sin datos" }
        }
    )
    if (service.driverSeenAt.isNotBlank()) {
        ReportDetailPair("Recibido", service.driverSeenAt)
    }
    if (service.driverStartedAt.isNotBlank()) {
        ReportDetailPair("Inicio registrado", service.driverStartedAt)
    }
    if (service.driverFinishedAt.isNotBlank()) {
        ReportDetailPair("Fin registrado", service.driverFinishedAt)
    }
    if (service.notes.isNotBlank()) {
        ReportDetailPair("Observaciones", service.notes)
    }
    if (line.incidents.isNotEmpty()) {
        HorizontalDivider(color = borderSoft)
        Text("Incidencias vinculadas", color = brandNavy, fontWeight = FontWeight.Bold)
        line.incidents.forEach { incident ->
            ReportDetailPair(
                "${incident.title} · ${reportDate(incident.date)}",
                "${incident.status.label} · ${reportMoney(PassengerReportAnalysis.moneyCents(incident.cost))}"
            )
        }
    }
}
