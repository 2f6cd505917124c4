/*
 * Builds a vehicle-task creation dialog and the action buttons that open it and refresh the data.
 * The editor keeps every form field in remembered Compose state, checks the fields in a fixed
 * order when confirmed, and passes a JSONObject payload to onSave. While an earlier save is
 * unconfirmed (pending), every input is disabled and the confirm button calls onRetry instead of
 * validating again. The actions row shares the error and creating flags with its caller: the
 * new-task button clears error and sets creating, and both buttons stay disabled while busy or
 * while a pending operation exists.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import java.time.LocalDate
import java.util.UUID
import org.json.JSONObject

/**
 * Dialog form for a new vehicle task. When validation passes it sends a payload that always
 * contains ends_at and location, filled from either the appointment fields or the origin field.
 * While busy, a spinner replaces every field. When pending, a warning card shows serverError, or a
 * default message if that is null.
 */
@Composable
private fun VehicleTaskEditor(data: PassengerOpsData, drivers: List<DriverAccess>, busy: Boolean, writable: Boolean, pending: Boolean, serverError: String?, onDismiss: () -> Unit, onRetry: () -> Unit, onSave: (JSONObject) -> Unit) {
    val kind = remember { mutableStateOf("itv") }
    val date = remember { mutableStateOf(LocalDate.now().toString()) }
    val start = remember { mutableStateOf("09:00") }
    val hasAppointment = remember { mutableStateOf(false) }
    val appointment = remember { mutableStateOf("10:00") }
    val origin = remember { mutableStateOf("") }
    val destination = remember { mutableStateOf("") }
    // 0 means no driver selected yet
    val driverId = remember { mutableStateOf(0L) }
    val plate = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // This is remembered once per dialog instance, so every save or resend from the same dialog
    // carries the same request_id.
    val operationId = remember { UUID.randomUUID().toString() }
    // Insertion order fixes the dropdown order. Keys are what gets sent as kind, and values are
    // the labels shown to the user.
    val kinds = linkedMapOf(
        "itv" to "ITV",
        "workshop" to "Taller",
        "transfer" to "Traslado del vehículo",
        "other" to "Otro encargo"
    )
    PremiumFormDialog(
        title = "Nuevo encargo de vehículo",
        subtitle = "Salida y cita · sin hora de vuelta",
        badge = "Sin DeCA",
        confirmText = if (pending) "Comprobar operación" else "Asignar al conductor",
        confirmEnabled = !busy && (pending || writable),
        onConfirm = {
            if (pending) onRetry() else when {
                date.value.isBlank() || start.value.isBlank() -> error.value = "Indica fecha y hora de salida."
                hasAppointment.value && appointment.value.isBlank() -> error.value = "Indica la hora de la cita o elimina esa hora."
                !hasAppointment.value && origin.value.isBlank() -> error.value = "Indica el origen del traslado."
                // 0 is the initial "none selected" value, and real driver ids are expected to be
                // positive.
                driverId.value <= 0L -> error.value = "Selecciona el conductor."
                hasAppointment.value && destination.value.isBlank() -> error.value = "Indica el destino de la cita."
                else -> onSave(JSONObject().apply {
                    put("request_id", operationId)
                    put("kind", kind.value)
                    put("operation_date", date.value)
                    put("starts_at", start.value)
                    put("has_appointment", hasAppointment.value)
                    // A workshop appointment at 10:00 sends ends_at "10:00" and location =
                    // destination. Without an appointment, ends_at is "" and location = origin.
                    if (hasAppointment.value) {
                        put("ends_at", appointment.value)
                        put("location", destination.value.trim())
                    } else {
                        put("ends_at", "")
                        put("location", origin.value.trim())
                    }
                    put("driver_id", driverId.value)
                    // The plate is already normalised on each keystroke, and the same
                    // normalisation is applied here.
                    put("license_plate", plate.value.trim().uppercase())
                    put("notes", notes.value.trim())
                })
            }
        },
        onDismiss = onDismiss,
        note = "La disponibilidad se comprueba al asignar. El encargo se mantiene pendiente de finalizar, sin inventar una hora de regreso."
    ) {
        if (busy) {
            CircularProgressIndicator(Modifier.size(24.dp))
        } else {
            if (pending) {
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer), modifier = Modifier.fillMaxWidth()) {
                    Text(serverError ?: "No podemos confirmar si el encargo llegó al servidor. Revisa la operación y, si no aparece, podrás volver a intentarlo.", modifier = Modifier.padding(12.dp), fontWeight = FontWeight.Bold)
                }
            }
            // If kind holds an unknown key, the label falls back to "Otro encargo". A picked label
            // is mapped back to its key by matching values, which depends on the labels being
            // unique.
            Dropdown("Tipo", kinds.getOrElse(kind.value) { "Otro encargo" }, kinds.values, enabled = !pending) {
                kind.value = kinds.entries.first { entry -> entry.value == it }.key
                // The appointment checkbox only appears for workshop tasks. Clearing it here stops
                // hidden appointment state from keeping the destination field visible and from
                // being saved for other kinds.
                if (kind.value != "workshop") {
                    hasAppointment.value = false
                    appointment.value = ""
                }
            }
            StrictDateField("Fecha", date.value, enabled = !pending) { date.value = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                StrictTimeField("Salida *", start.value, enabled = !pending, modifier = Modifier.weight(1f)) { start.value = it }
                // This hint changes with the appointment state. While pending, it always shows the
                // arrival wording.
                Text(if (hasAppointment.value && !pending) "Hora de vuelta desconocida" else "La vuelta se registrará al llegar", modifier = Modifier.weight(1f).padding(top = 58.dp), style = MaterialTheme.typography.labelMedium)
            }
            if (kind.value == "workshop") {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Checkbox(checked = hasAppointment.value, onCheckedChange = { hasAppointment.value = it }, enabled = !pending)
                    Text("Tiene cita concreta", fontWeight = FontWeight.Bold)
                }
            }
            // The appointment state decides which location field appears, and validation and the
            // payload use the same switch.
            if (hasAppointment.value) {
                StrictTimeField("Cita", appointment.value, enabled = !pending) { appointment.value = it }
                OutlinedTextField(destination.value, { destination.value = it }, label = { Text("Taller o destino *") }, enabled = !pending, modifier = Modifier.fillMaxWidth())
            } else {
                OutlinedTextField(origin.value, { origin.value = it }, label = { Text("Desde dónde se traslada *") }, enabled = !pending, modifier = Modifier.fillMaxWidth())
            }
            // The current label is looked up by id, so driverId 0 shows the placeholder. A
            // selection picks the first driver whose label matches, so if two drivers share a
            // label, the first one's id is used.
            Dropdown("Conductor *", drivers.associate { it.id to passengerServiceDriverLabel(it) }.getOrElse(driverId.value) { "Selecciona conductor" }, drivers.map { passengerServiceDriverLabel(it) }, enabled = !pending) { selected ->
                driverId.value = drivers.first { passengerServiceDriverLabel(it) == selected }.id
            }
            // Trimming and uppercasing on every change removes leading and trailing spaces as they
            // are typed.
            OutlinedTextField(plate.value, { plate.value = it.trim().uppercase() }, label = { Text("Matrícula") }, enabled = !pending, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(notes.value, { notes.value = it }, label = { Text("Observaciones") }, enabled = !pending, minLines = 2, maxLines = 4, modifier = Modifier.fillMaxWidth())
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The refresh and new-task buttons for the vehicle-tasks screen. Both stay disabled while busy or
 * while a pending operation is unresolved, and the new-task button also requires writable. Opening
 * the editor clears any earlier error first.
 */
@Composable
private fun androidx.compose.foundation.layout.FlowRowScope.VehicleTasksActions(onRefresh: () -> Unit, pending: JSONObject?, error: MutableState<String>, creating: MutableState<Boolean>, writable: Boolean, busy: MutableState<Boolean>) {
    OutlinedButton(onClick = onRefresh, enabled = !busy.value && pending == null) { Icon(Icons.Default.Refresh, null); Text("Actualizar datos") }
    Button(onClick = { error.value = ""; creating.value = true }, enabled = writable && !busy.value && pending == null) { Icon(Icons.Default.Add, null); Text("Nuevo encargo") }
}

/**
 * Returns the service's id. It can be passed as a key selector or as a function reference.
 */
private fun passengerServiceId(it: PassengerService) = it.id
