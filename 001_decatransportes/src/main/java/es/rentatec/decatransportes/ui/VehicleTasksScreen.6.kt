package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerVehicle
import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONObject

@Composable
private fun VehicleTaskEditor(
    kinds: LinkedHashMap<String, String>,
    drivers: List<DriverAccess>,
    vehicles: List<PassengerVehicle>,
    requestKey: String,
    pending: Boolean,
    onRetry: () -> Unit,
    onSave: (JSONObject) -> Unit,
    onDismiss: () -> Unit
) {
    // Recomputed on each recomposition, but rememberSaveable uses it only as the initial value, so
    // a restored dialog keeps its earlier date.
    val todayText = LocalDate.now().toString()
    // The first key in the map's insertion order is the default. An empty map leaves the kind as
    // "", which is still sent because it is never validated.
    var kind by rememberSaveable { mutableStateOf(kinds.keys.firstOrNull().orEmpty()) }
    var date by rememberSaveable { mutableStateOf(todayText) }
    var start by rememberSaveable { mutableStateOf("07:00") }
    var hasAppointment by rememberSaveable { mutableStateOf(false) }
    var appointment by rememberSaveable { mutableStateOf("07:30") }
    var origin by rememberSaveable { mutableStateOf("Base") }
    var destination by rememberSaveable { mutableStateOf("") }
    var driver by rememberSaveable { mutableStateOf(0L) }
    var plate by rememberSaveable { mutableStateOf("") }
    var notes by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf("") }

    // Selections are kept by id and plate, so if the lists no longer contain them, the selector
    // shows nothing selected while the stored value remains.
    val selectedDriver = drivers.firstOrNull { it.membershipId == driver }
    val selectedVehicle = vehicles.firstOrNull { it.plate == plate }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                // While a create is pending, the button retries it instead of building a new one.
                if (pending) {
                    onRetry()
                } else {
                    // The checks run in order and only the first failing one is shown, so a later
                    // problem surfaces only after the earlier one is corrected.
                    val problem = when {
                        // Both values are parsed in one block, so a bad date or a bad start time
                        // gives the same message. The parsers take ISO text only, such as
                        // "2024-05-03" and "07:00", and surrounding spaces make them fail.
                        runCatching {
                            LocalDate.parse(date)
                            LocalTime.parse(start)
                        }.isFailure -> "Revisa la fecha y la hora de salida."
                        hasAppointment && runCatching { LocalTime.parse(appointment) }.isFailure -> "Revisa la hora de la cita."
                        origin.isBlank() || destination.isBlank() -> "Indica el origen y el destino del encargo."
                        // 0L is the initial "no driver chosen" value, so any non-positive id
                        // counts as unselected.
                        driver <= 0L || plate.isBlank() -> "Selecciona conductor y vehículo."
                        // Lengths are measured after trimming, the same text that is sent.
                        origin.trim().length > 250 || destination.trim().length > 250 || notes.trim().length > 2000 ->
                            "Reduce el texto: origen y destino admiten 250 caracteres y las notas 2000."
                        else -> null
                    }
                    if (problem != null) {
                        error = problem
                    } else {
                        onSave(JSONObject().put("action", "create").put("request_key", requestKey).put("record", JSONObject()
                            .put("task_kind", kind)
                            .put("date", date)
                            .put("start_time", start)
                            .put("appointment_time", if (hasAppointment) appointment else "")
                            .put("origin", origin.trim())
                            .put("destination", destination.trim())
                            .put("driver_membership_id", driver)
                            .put("vehicle_plate", plate)
                            .put("notes", notes.trim())))
                    }
                }
            }) {
                Text(if (pending) "Reintentar" else "Guardar")
            }
        },
        text = {
            Column {
                OptionSelector(
                    label = "Tipo de encargo",
                    options = kinds.keys.toList(),
                    selected = kind,
                    optionLabel = { kinds[it] ?: "" },
                    onSelect = { kind = it }
                )
                OutlinedTextField(value = date, onValueChange = { date = it }, label = { Text("Fecha") })
                OutlinedTextField(value = start, onValueChange = { start = it }, label = { Text("Hora de salida") })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = hasAppointment, onCheckedChange = { hasAppointment = it })
                    Text("Con cita")
                }
                if (hasAppointment) {
                    OutlinedTextField(value = appointment, onValueChange = { appointment = it }, label = { Text("Hora de la cita") })
                }
                OutlinedTextField(value = origin, onValueChange = { origin = it }, label = { Text("Origen") })
                OutlinedTextField(value = destination, onValueChange = { destination = it }, label = { Text("Destino") })
                OptionSelector(
                    label = "Conductor",
                    options = drivers,
                    selected = selectedDriver,
                    optionLabel = { it.driverName },
                    onSelect = { driver = it.membershipId }
                )
                OptionSelector(
                    label = "Vehículo",
                    options = vehicles,
                    selected = selectedVehicle,
                    optionLabel = { "${it.plate} · ${it.internalName}" },
                    onSelect = { plate = it.plate }
                )
                OutlinedTextField(value = notes, onValueChange = { notes = it }, label = { Text("Notas") })
                if (error.isNotEmpty()) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    )
}
