/*
 * Draws the body of a fleet card for a vehicle or a trailer. The two content classes are
 * composable functions of a ColumnScope, so either can be passed where a card expects its body;
 * each maps its item to a title, labelled lines and an active flag for the shared private body.
 * Edit stores the item in the MutableState the caller passed, and the block button hands the item
 * to the toggle callback.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.TruckTrailer
import es.rentatec.decatransportes.model.TruckVehicle

/** Body of a vehicle card: plate, type, authorization, notes, and the edit and block actions. */
class FleetVehicleCardContent(
    private val vehicle: TruckVehicle,
    private val onToggleVehicle: (Any?) -> Any?,
    private val busy: Boolean,
    private val editVehicleDelegate: MutableState<Any?>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // A vehicle shows up to three labelled lines; the body drops those whose value is blank.
        FleetCardBody(
            title = vehicle.displayName,
            lines = listOf("Tipo" to vehicle.vehicleType, "Autorización" to vehicle.transportAuthorization, "Notas" to vehicle.notes),
            active = vehicle.active,
            busy = busy,
            onEdit = { editVehicleDelegate.value = vehicle },
            onToggle = { onToggleVehicle(vehicle) }
        )
    }
}

/** Body of a trailer's card. */
class FleetTrailerCardContent(
    private val trailer: TruckTrailer,
    private val onToggleTrailer: (Any?) -> Any?,
    private val busy: Boolean,
    private val editTrailerDelegate: MutableState<Any?>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // A trailer has only its notes, so one with blank notes shows just its name, state and
        // buttons.
        FleetCardBody(
            title = trailer.displayName,
            lines = listOf("Notas" to trailer.notes),
            active = trailer.active,
            busy = busy,
            onEdit = { editTrailerDelegate.value = trailer },
            onToggle = { onToggleTrailer(trailer) }
        )
    }
}

/** Body of a blocked trailer's card, in the list of blocked trailers: the same body as an active one. */
typealias FleetTrailerAltCardContent = FleetTrailerCardContent

@Composable
private fun FleetCardBody(
    title: String,
    lines: List<Pair<String, String>>,
    active: Boolean,
    busy: Boolean,
    onEdit: () -> Unit,
    onToggle: () -> Unit
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The weight lets the name take the free width and pushes the state label to the right
            // end.
            Text(title, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(
                if (active) "Activo" else "Bloqueado",
                color = if (active) VultorGreen else alertRed,
                style = MaterialTheme.typography.labelLarge
            )
        }
        // For example, a vehicle with type and authorization but blank notes shows two lines.
        lines.filter { it.second.isNotBlank() }.forEach { (label, value) -> Text("$label: $value") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onEdit, enabled = !busy) { Text("Editar") }
            // Both buttons are disabled while busy; this one reads «Bloquear» on an active item
            // and «Desbloquear» on a blocked one.
            OutlinedButton(onClick = onToggle, enabled = !busy) { Text(if (active) "Bloquear" else "Desbloquear") }
        }
    }
}
