/*
 * Renders one passenger service as a compact card body: optional warning and tag lines, a time
 * row, the route, the client, the resources, a circuit line and the operational status, stacked in
 * one column. The class is itself a composable function type, so the constructor captures the
 * flags and the service, and the instance can be passed wherever composable content is expected.
 * Calling invoke then draws the column. The three flags are decided by the caller. Here they only
 * show or hide lines, or change a colour.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text

import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.isSchoolRoute

/**
 * A null onCollaboratorSheet hides the collaborator menu entirely. Otherwise the menu's action
 * passes this same service back to the callback.
 */
internal class PassengerServiceRowContent(
    private val seventhDay: Boolean,
    private val taxi: Boolean,
    private val attention: Boolean,
    private val service: PassengerService,
    private val onCollaboratorSheet: ((PassengerService) -> Unit)?,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Column(modifier = Modifier.padding(7.dp)) {
            if (seventhDay) {
                Text(
                    "7.º día · Revisar descanso",
                    color = Color(0xFFB42318),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            if (taxi) {
                Text(
                    "TAXI",
                    color = brandNavy,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
            // This line appears only when both attention and taxi are true. Attention without taxi
            // still changes the colour of the resources line further down.
            if (attention && taxi) {
                Text(
                    "Revisar",
                    color = Color(0xFFB42318),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the start time all width left over in the row, so the end text
                // and the menu sit at the right edge.
                Text(
                    service.startTime,
                    modifier = Modifier.weight(1f),
                    color = brandBlue,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                // Vehicle tasks show fixed text here instead of endTime.
                Text(
                    if (service.isVehicleTask) {
                        "Sin vuelta prevista"
                    } else {
                        service.endTime
                    },
                    color = textMuted,
                    fontSize = 11.sp,
                )
                // The menu is drawn only for non-vehicle tasks that also have a non-null callback.
                // Either condition alone is not enough.
                if (!service.isVehicleTask) {
                    onCollaboratorSheet?.let { open ->
                        CollaboratorServiceMenu(service) {
                            open(service)
                        }
                    }
                }
            }
            if (isSchoolRoute(service)) {
                Text(
                    "Escolar",
                    color = Color(0xFF166534),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Text(
                "${service.origin} → ${service.destination}",
                color = brandNavy,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // Falls back to reference when clientName is null, empty or only whitespace, so a name
            // of "  " shows the reference instead.
            Text(
                service.clientName?.takeIf { it.isNotBlank() } ?: service.reference,
                color = textMuted,
                fontSize = 10.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The colour switches on attention regardless of taxi.
            Text(
                service.resourcesLabel,
                color = if (attention) Color(0xFF916600) else textMuted,
                fontSize = 10.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (service.isCircuitStage) {
                // A blank tripName falls back to reference, the same way the client line does.
                Text(
                    "Circuito · ${service.tripName.ifBlank { service.reference }}",
                    color = brandBlue,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The status label is drawn on every card as the last line, whatever the flags are.
            Text(
                service.operationalStatusLabel,
                color = brandBlue,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
