/*
 * Shows a dialog form that builds one driver task and hands back a copy of PassengerOpsData with
 * that task appended to serviceAssignments. Each form field lives in remembered local state, so
 * values survive recomposition while the dialog stays open. The save lambda only calls onSave when
 * writable is true and pending is false. While busy or pending, the editable fields give way to a
 * read-only summary of the entered values. Local and server error texts show below in every mode.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import kotlinx.datetime.Clock

@Composable
fun VehicleTaskEditor(
    data: PassengerOpsData,
    drivers: List<DriverAccess>,
    busy: Boolean,
    writable: Boolean,
    pending: Boolean,
    serverError: String,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    onSave: (PassengerOpsData) -> Unit
) {
    val kinds = driverTaskKinds()
    // Taken once at first composition, so the task id "task-<millis>" stays the same across
    // recompositions of this dialog.
    val created = remember { Clock.System.now().toEpochMilliseconds() }
    // kinds.keys.first() throws on an empty map, so driverTaskKinds() must return at least one
    // entry.
    var kind by remember { mutableStateOf(kinds.keys.first()) }
    var serviceDate by remember { mutableStateOf(PassengerOpsModel.currentServiceDate()) }
    var startTime by remember { mutableStateOf(PassengerOpsModel.currentServiceTime()) }
    var hasAppointmentTime by remember { mutableStateOf(false) }
    // Seeded from startTime only at first composition; later edits to the departure time do not
    // move it.
    var appointmentTime by remember { mutableStateOf(startTime) }
    var origin by remember { mutableStateOf("") }
    var destination by remember { mutableStateOf("") }
    // Uses the first active driver's membershipId when it is positive; with no active driver, or
    // an id of 0 or less, it falls back to 0L.
    var driverMembershipId by remember { mutableLongStateOf(drivers.firstOrNull { it.active }?.membershipId?.takeIf { it > 0L } ?: 0L) }
    // Defaults to the first vehicle's plate, or an empty string when data has no vehicles.
    var plate by remember { mutableStateOf(data.vehicles.firstOrNull()?.plate.orEmpty()) }
    var notes by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // The lambda after onDismiss creates the task; it does nothing while the dialog is read-only
    // or a request is pending.
    PremiumFormDialog("Encargo de conductor", "Crea mantenimientos o traslados para autobuses de la empresa.", onDismiss, {
        // Only serviceAssignments changes: the existing list plus the new task. Every other
        // property keeps data's value.
        if (writable && !pending) onSave(
            data.copy(
                serviceAssignments = data.serviceAssignments + DriverTaskAssignment(
                    id = "task-$created",
                    title = kinds.getValue(kind),
                    kind = kind,
                    serviceDate = serviceDate,
                    time = startTime,
                    appointmentTime = if (hasAppointmentTime) appointmentTime else "",
                    origin = origin.trim(),
                    destination = destination.trim(),
                    driverMembershipId = driverMembershipId,
                    plate = plate,
                    notes = notes.trim()
                )
            )
        )
    }) {
        // The summary repeats the entered values so the user can see which request is in flight.
        if (busy || pending) {
            Text("${kinds[kind] ?: ""} · $serviceDate $startTime"); Text("$origin → $destination · $plate")
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (pending) Text("Conservamos la solicitud original. Comprueba el resultado antes de crear otro encargo.")
        } else {
            SimplePicker("Tipo de encargo", kinds.keys.toList(), kind, { kinds[it] ?: "" }) { kind = it }
            ServiceDateField(serviceDate, { serviceDate = it }, "Fecha")
            ServiceTimeField(startTime, { startTime = it }, "Hora de salida")
            Row(verticalAlignment = Alignment.Top) { Checkbox(checked = hasAppointmentTime, onCheckedChange = { hasAppointmentTime = it }); Text("Indicar hora de cita", modifier = Modifier.padding(top = 12.dp)) }
            if (hasAppointmentTime) ServiceTimeField(appointmentTime, { appointmentTime = it }, "Hora de cita")
            PremiumTextField(origin, { origin = it }, "Origen")
            PremiumTextField(destination, { destination = it }, "Destino / centro ITV / taller")
            // Only active drivers are offered, but the selection is looked up among all drivers;
            // an id of 0L matches none, so nothing shows as selected.
            SimplePicker("Conductor", drivers.filter(DriverAccess::active), drivers.firstOrNull { it.membershipId == driverMembershipId }, { it.name }) { driverMembershipId = it.membershipId }
            // An empty plate, or one no vehicle has, leaves the picker with no selection.
            SimplePicker("Vehículo", data.vehicles, data.vehicles.firstOrNull { it.plate == plate }, { it.plate }) { plate = it.plate }
            PremiumTextField(notes, { notes = it }, "Instrucciones para el conductor", singleLine = false)
        }
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        // serverError comes from the caller and shows separately from the local error text.
        if (serverError.isNotBlank()) Text(serverError, color = MaterialTheme.colorScheme.error)
    }
}
