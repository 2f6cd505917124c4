package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import java.time.LocalDate
import java.util.UUID
import org.json.JSONObject

@Composable
private fun VehicleTaskEditor(
    data: PassengerOpsData,
    drivers: List<DriverAccess>,
    busy: Boolean,
    writable: Boolean,
    pending: Boolean,
    serverError: String,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    onSave: (JSONObject) -> Unit,
) {
    var kind by remember { mutableStateOf("itv") }
    // ISO year-month-day text. Date and times are sent as typed, untrimmed, while the text fields
    // below are trimmed.
    var date by remember { mutableStateOf(LocalDate.now().toString()) }
    var start by remember { mutableStateOf("09:00") }
    var hasAppointment by remember { mutableStateOf(false) }
    var appointment by remember { mutableStateOf("10:00") }
    var origin by remember { mutableStateOf("") }
    var destination by remember { mutableStateOf("") }
    // 0 marks that no driver is chosen. It is sent as driver_id unless a radio button sets an id.
    var driver by remember { mutableStateOf(0L) }
    var plate by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // Stable key so a retried submission is recognised as the same request
    val requestKey = remember { UUID.randomUUID().toString() }
    // Insertion order fixes the order of the radio buttons, and "itv" matches the initial kind.
    val kinds = linkedMapOf(
        "itv" to "ITV",
        "workshop" to "Taller",
        "transfer" to "Traslado del vehículo",
        "other" to "Otro encargo",
    )
    // The confirm lambda is keyed only on pending, the callbacks and requestKey. It reads the
    // field states when clicked, so edits to the fields need no new lambda.
    PremiumFormDialog(
        "Nuevo encargo de vehículo",
        "Salida y cita · sin hora de vuelta",
        "Sin DeCA",
        if (pending) "Comprobar operación" else "Asignar al conductor",
        !busy && (pending || writable),
        remember(pending, onRetry, onSave, requestKey) {
            {
                // While an operation is pending, confirming retries it instead of sending a new
                // payload. The fields are disabled then, so the values shown are the ones already
                // sent.
                if (pending) {
                    onRetry()
                } else {
                    error = ""
                    onSave(
                        JSONObject()
                            .put("request_key", requestKey)
                            .put("kind", kind)
                            .put("date", date)
                            .put("start", start)
                            .put("appointment", if (hasAppointment) appointment else JSONObject.NULL)
                            .put("origin", origin.trim())
                            .put("destination", destination.trim())
                            .put("driver_id", driver)
                            .put("plate", plate.trim())
                            .put("notes", notes.trim()),
                    )
                }
            }
        },
        onDismiss,
        "La disponibilidad se comprueba al asignar. El encargo se mantiene pendiente de finalizar, sin inventar una hora de regreso.",
    ) {
        val enabled = !busy && !pending
        kinds.forEach { (key, label) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = kind == key, onClick = { kind = key }, enabled = enabled)
                Text(label)
            }
        }
        OutlinedTextField(value = date, onValueChange = { date = it }, enabled = enabled, label = { Text("Fecha") })
        OutlinedTextField(value = start, onValueChange = { start = it }, enabled = enabled, label = { Text("Salida") })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = hasAppointment, onCheckedChange = { hasAppointment = it }, enabled = enabled)
            Text("Cita")
        }
        if (hasAppointment) {
            OutlinedTextField(
                value = appointment,
                onValueChange = { appointment = it },
                enabled = enabled,
                label = { Text("Hora de la cita") },
            )
        }
        OutlinedTextField(value = origin, onValueChange = { origin = it }, enabled = enabled, label = { Text("Origen") })
        OutlinedTextField(
            value = destination,
            onValueChange = { destination = it },
            enabled = enabled,
            label = { Text("Destino") },
        )
        drivers.forEach { access ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = driver == access.id, onClick = { driver = access.id }, enabled = enabled)
                Text(access.name)
            }
        }
        OutlinedTextField(value = plate, onValueChange = { plate = it }, enabled = enabled, label = { Text("Matrícula") })
        OutlinedTextField(value = notes, onValueChange = { notes = it }, enabled = enabled, label = { Text("Notas") })
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        if (serverError.isNotBlank()) Text(serverError, color = MaterialTheme.colorScheme.error)
    }
}

@Composable
internal fun FlowRowScope.vehicleTasksScreenLambda31(
    onRefresh: () -> Unit,
    pending: JSONObject?,
    errorState: MutableState<String>,
    creatingState: MutableState<Boolean>,
    writable: Boolean,
    busyState: MutableState<Boolean>,
) {
    // Refresh and create are both blocked while an operation is unresolved.
    OutlinedButton(onClick = onRefresh, enabled = !busyState.value && pending == null) {
        Text("Actualizar")
    }
    // Reopening the dialog clears the previous error first.
    val onCreate = remember(errorState, creatingState) { { errorState.value = ""; creatingState.value = true } }
    Button(onClick = onCreate, enabled = writable && !busyState.value && pending == null) {
        Text("Nuevo encargo")
    }
}

internal fun vehicleTasksScreenLambda32(service: PassengerService): Any = service.id
