/*
 * Draws one passenger service as a compact column card with optional taxi and review flags, a time
 * row, the route, client, vehicle and driver details, circuit info and the status label.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import es.rentatec.decatransportes.model.PassengerService

@Composable
private fun PassengerServiceRow(
    service: PassengerService,
    taxi: Boolean,
    attention: Boolean
) {
    Column(
        modifier = Modifier.padding(7.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (taxi) Text("TAXI", color = brandNavy, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
        // The review flag needs both attention and taxi; attention without taxi only recolours the
        // vehicle line below.
        if (attention && taxi) Text("Revisar", color = Color(0xFFB42318), fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The weight of 1f lets the start time take all spare width, so the end text sits
            // against the right edge.
            Text(service.startTime, color = brandBlue, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
            // Vehicle tasks show fixed text here instead of endTime.
            Text(if (service.isVehicleTask) "Sin vuelta prevista" else service.endTime, color = textMuted, fontSize = 11.sp)
        }
        Text("${service.origin} → ${service.destination}", color = brandNavy, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // A blank clientName falls back to the reference, so a client of " " with reference "R-12"
        // shows "R-12".
        Text(service.clientName.ifBlank { service.reference }, color = textMuted, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A blank plate becomes "Sin autocar", while driverLabel is shown unchanged.
        Text("${service.vehiclePlate.ifBlank { "Sin autocar" }} · ${service.driverLabel}", color = if (attention) Color(0xFF916600) else textMuted, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Circuit stages get an extra line naming the trip, which also falls back to the reference
        // when tripName is blank.
        if (service.isCircuitStage) Text("Circuito · ${service.tripName.ifBlank { service.reference }}", color = brandBlue, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        Text(service.status.label, color = brandBlue, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}
