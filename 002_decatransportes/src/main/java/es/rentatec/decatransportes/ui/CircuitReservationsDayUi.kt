/*
 * Draws one card for each circuit rest entry that circuitRestDaysForDay returns for the given day.
 * Each card shows the circuit's name, whether the day is a working day, and the vehicles and
 * drivers held by the circuit. The services that share the entry's groupId supply fallback trip
 * and driver names.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.CircuitReservationView
import es.rentatec.decatransportes.util.circuitRestDaysForDay
import java.time.LocalDate

@Composable
internal fun CircuitReservationsForDay(
    data: PassengerOpsData,
    view: CircuitReservationView,
    day: LocalDate
) {
    circuitRestDaysForDay(data, view, day).forEach { rest ->
        val stages = data.services.filter { it.tripGroupId == rest.groupId }
        // The rest's own name wins, then the first stage with a non-blank tripName, else the group
        // id, e.g. "#42".
        val label =
            rest.tripName.ifBlank { stages.firstOrNull { it.tripName.isNotBlank() }?.tripName ?: "#${rest.groupId}" }
        // Each segment becomes one line, and distinct drops repeats when a resource has several
        // segments.
        val personas = rest.segments.map { seg ->
            if (seg.resourceType == "vehicle") {
                "Autocar ${seg.resourceId}"
            } else {
                // The driver's resourceId is read as a membership id so it can be matched against
                // the stages' driver fields.
                val mid = seg.resourceId.toLongOrNull()
                val svc = stages.firstOrNull {
                    // A secondary driver matches only on stages flagged as team driving.
                    it.driverMembershipId == mid || (it.teamDriving && it.secondaryDriverMembershipId == mid)
                }
                // The name comes from whichever driver slot matched; a blank name or no matching
                // stage falls back to "#<resourceId>".
                val nombre = (if (svc?.driverMembershipId == mid) svc?.driverName else svc?.secondaryDriverName)
                    ?.takeIf { it.isNotBlank() } ?: "#${seg.resourceId}"
                "Conductor $nombre"
            }
        }.distinct()
        // The day falls outside the circuit's working days while the crew is still away
        val inactivo = rest.journeyDays?.let { day.toString() !in it } == true
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 5.dp, vertical = 3.dp),
            shape = RoundedCornerShape(8.dp),
            color = Color(0xFFEAF5F5),
            border = BorderStroke(1.dp, Color(0xFFB9DFDF))
        ) {
            Column(Modifier.padding(8.dp)) {
                Text(
                    "Circuito · $label",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    color = brandNavy
                )
                // The status line switches between the non-working and working wording.
                Text(
                    if (inactivo) "Sin jornada · fuera hasta el regreso" else "En circuito · ocupado hasta el regreso",
                    fontSize = 11.sp,
                    color = brandNavy
                )
                // One muted line per vehicle or driver, in segment order.
                personas.forEach { persona -> Text(persona, fontSize = 10.sp, color = textMuted) }
            }
        }
    }
}
