package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.tachograph.TachoTechnicalReport
import es.rentatec.decatransportes.tachograph.TachoTechnicalVehicle

// Vehicle header data read from the tachograph file, with placeholders for missing dates.
@Composable
private fun VehicleSection(vehicle: TachoTechnicalVehicle) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Vehículo interpretado", fontWeight = FontWeight.SemiBold, color = brandNavy)
        // The registration line is skipped when the number is blank, even if a nation is set.
        if (vehicle.registrationNumber.isNotBlank()) {
            // An empty suffix is used when the nation is blank, leaving no dangling separator.
            val country = vehicle.registrationNation.takeIf { it.isNotBlank() }?.let { " · país $it" }.orEmpty()
            Text("Matrícula: ${vehicle.registrationNumber}$country", fontSize = 13.sp, color = brandInk)
        }
        if (vehicle.vin.isNotBlank()) {
            Text("Bastidor: ${vehicle.vin}", fontSize = 13.sp, color = brandInk)
        }
        // Blank dates become placeholders, so the period line always renders.
        val start = vehicle.availableFromUtc.ifBlank { "sin fecha inicial" }
        val end = vehicle.availableUntilUtc.ifBlank { "sin fecha final" }
        Text("Periodo disponible (UTC): $start → $end", fontSize = 12.sp, color = brandInk)
        // No activity data is checked here, so this note stops the header period from reading as
        // proof that every activity was downloaded.
        Text("Datos de la cabecera del vehículo. El periodo disponible no acredita que se hayan descargado todas sus actividades.", fontSize = 12.sp, color = textMuted, lineHeight = 18.sp)
    }
}

// Label of the button that shows or hides the verified signature records.
@Composable
private fun RowScope.DetailsToggleText(report: TachoTechnicalReport, details: MutableState<Boolean>) {
    if (details.value) {
        Text("Ocultar registros verificados")
    } else {
        // Shows the size of report.records while the details are hidden.
        Text("Ver detalle de firmas · ${report.records.size}")
    }
}
