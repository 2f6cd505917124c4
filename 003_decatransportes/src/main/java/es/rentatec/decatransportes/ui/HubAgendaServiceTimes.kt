/*
 * Renders the time column of one agenda entry: a bold start time above a smaller muted line. The
 * column widens from 78 to 108 dp when font scale exceeds 1.4. The lower line depends on the kind
 * of service, on its date relative to the selected day, or on its end time.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.OperationsHubEngine

import java.time.LocalDate

/**
 * The lower line is chosen in order. Vehicle tasks get a fixed label. Otherwise, if
 * OperationsHubEngine.day gives a day before selectedDay, it shows "Continúa". If that call
 * returns null, or the day is not earlier, it shows endTime. Example: a service dated the 3rd,
 * viewed on the 4th, shows "Continúa".
 */
@Composable
internal fun HubAgendaServiceTimes(service: PassengerService, selectedDay: LocalDate) {
    // Wider column when the user has a large font scale
    Column(Modifier.width(if (LocalDensity.current.fontScale > 1.4f) 108.dp else 78.dp).padding(horizontal = 9.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A blank or whitespace-only startTime shows an em dash instead.
        Text(service.startTime.ifBlank { "—" }, color = brandBlueDark, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // A service that started before the selected day is shown as continuing
        Text(
            if (service.isVehicleTask) "Sin vuelta prevista" else OperationsHubEngine.day(service.date)?.takeIf { it.isBefore(selectedDay) }?.let { "Continúa" } ?: service.endTime,
            color = textMuted,
            fontSize = 11.sp
        )
    }
}
