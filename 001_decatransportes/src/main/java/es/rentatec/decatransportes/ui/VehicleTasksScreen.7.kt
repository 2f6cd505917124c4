package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData

// Form body of the vehicle task editor. While nothing is being saved and no earlier
// request is pending it shows the editable fields; otherwise it shows a read-only
// summary, progress and the pending notice. Error messages follow in both cases.
// The form state is owned by the caller.
@Composable
private fun ColumnScope.VehicleTaskEditorContent(
    data: PassengerOpsData,
    drivers: List<DriverAccess>,
    busy: Boolean,
    serverError: String,
    pending: Boolean,
    kinds: LinkedHashMap<String, String>,
    kind: MutableState<String>,
    date: MutableState<String>,
    start: MutableState<String>,
    hasAppointment: MutableState<Boolean>,
    appointment: MutableState<String>,
    origin: MutableState<String>,
    destination: MutableState<String>,
    driver: MutableState<Int>,
    plate: MutableState<String>,
    notes: MutableState<String>,
    error: MutableState<String>
) {
    var kindState by kind
    var dateState by date
    var startState by start
    var hasAppointmentState by hasAppointment
    var appointmentState by appointment
    var originState by origin
    var destinationState by destination
    var driverState by driver
    var plateState by plate
    var notesState by notes
    // This form only reads the error; the caller sets and clears it.
    val errorState by error

    if (!busy && !pending) {
        // Options are the map keys in insertion order. Each label is the mapped value, or empty if
        // the key is missing.
        SimplePicker("Tipo de encargo", kinds.keys.toList(), kindState, { kinds[it].orEmpty() }, { kindState = it })
        ServiceDateField(dateState, { dateState = it }, "Fecha")
        ServiceTimeField(startState, { startState = it }, "Hora de salida")
        Row(verticalAlignment = Alignment.Top) {
            Checkbox(hasAppointmentState, { hasAppointmentState = it })
            Text(
                "Indicar hora de cita",
                modifier = Modifier.padding(top = 12.dp)
            )
        }
        // Unchecking hides the field but keeps the entered appointment time in state.
        if (hasAppointmentState) {
            ServiceTimeField(appointmentState, { appointmentState = it }, "Hora de cita")
        }
        PremiumTextField(originState, { originState = it }, "Origen")
        PremiumTextField(destinationState, { destinationState = it }, "Destino / centro ITV / taller")
        val activeDrivers = drivers.filter { it.active }
        // The choices list only active drivers, but the current selection is looked up among all
        // drivers. A previously assigned inactive driver still shows as selected; an unknown id
        // shows no selection.
        SimplePicker("Conductor", activeDrivers, drivers.firstOrNull { it.membershipId == driverState }, ::driverTimelineName, { driverState = it.membershipId })
        // The current vehicle is matched by plate. If no listed vehicle has that plate, nothing is
        // shown as selected.
        SimplePicker("Vehículo", data.vehicles, data.vehicles.firstOrNull { it.plate == plateState }, { "${it.plate} · ${it.name}" }, { plateState = it.plate })
        PremiumTextField(notesState, { notesState = it }, "Instrucciones para el conductor", singleLine = false)
    } else {
        // An unknown kind gives an empty label rather than the raw key.
        Text("${kinds[kindState] ?: ""} · $dateState ${startState}")
        Text("$originState → $destinationState · $plateState")
        // Busy and pending are independent, so the bar and the notice can show together.
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (pending) Text("Conservamos la solicitud original. Comprueba el resultado antes de crear otro encargo.")
    }
    if (errorState.isNotBlank()) Text(errorState, color = MaterialTheme.colorScheme.error)
    if (serverError.isNotBlank()) Text(serverError, color = MaterialTheme.colorScheme.error)
}
