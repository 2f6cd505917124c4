package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.PassengerService
import org.json.JSONObject

// Body shown before confirming a finish, delete or cancel action on a task:
// the task summary, what the chosen action does, and the error and status messages.
@Composable
private fun VehicleTaskDetailsContent(
    task: PassengerService,
    action: String,
    pending: JSONObject?,
    stillCurrent: Boolean,
    matchingPending: Boolean,
    error: MutableState<String>,
    staleAction: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("${task.details} · ${task.date} ${task.startTime} · ${task.vehiclePlate}")
        Text("${task.driverName} · ${task.origin} → ${task.destination}")
        // Any action other than "finish" or "delete" gets the cancel text.
        Text(
            when (action) {
                "finish" -> "Confirma solo si el encargo ha terminado. Se registrará que lo finalizó la oficina; no se añadirá kilometraje."
                "delete" -> "Se eliminará este encargo cancelado de los listados de la empresa y del conductor. Se conserva su registro interno."
                else -> "Se cancelará este encargo si el conductor todavía no lo ha iniciado. Se avisará al conductor de que ya no debe realizarlo. Después podrás eliminarlo del listado."
            }
        )
        // A blank or whitespace-only error hides the error line.
        if (error.value.isNotBlank()) {
            Text(error.value, color = MaterialTheme.colorScheme.error)
        }
        // The refresh hint appears only while no operation is pending, and then only if the action
        // was marked stale or the task is no longer current; a pending operation always hides it.
        if (pending == null && (staleAction.value || !stillCurrent)) {
            Text(
                "Cierra esta ventana y pulsa Actualizar para revisar el estado del encargo.",
                color = MaterialTheme.colorScheme.error
            )
        }
        // This is checked on its own, so it can appear together with the error line.
        if (matchingPending) {
            Text("La respuesta no está confirmada. Comprueba la operación guardada.")
        }
    }
}
