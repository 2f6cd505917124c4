/*
 * Renders the body of a confirmation dialog for a passenger task. It shows two summary lines from
 * the task and an explanation chosen by the action. Up to three warnings follow, driven by the
 * error text, the stale flag, the pending operation and the current and matching flags. The dialog
 * only reads state, even where it receives MutableState. Each helper reads or assigns the wrapped
 * value directly, so a write notifies Compose and recomposes every reader.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import org.json.JSONObject

// Content of the confirmation dialog for cancelling or deleting a passenger task, and the read and
// write helpers for the screen's delegated state values.

@Composable
private fun VehicleTasksDialogContent(task: PassengerService, action: String, pending: JSONObject?, stillCurrent: Boolean, matchingPending: Boolean, error: MutableState<String>, staleAction: MutableState<Boolean>) {
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text("${task.details} · ${task.date} ${task.startTime} · ${task.vehiclePlate}")
    Text("${task.driverName} · ${task.origin} → ${task.destination}")
    // Only the exact string "delete" selects the removal text; any other action, whatever its
    // value, falls through to the cancellation text.
    Text(if (action == "delete") "Se eliminará este encargo cancelado de los listados de la empresa y del conductor. Se conserva su registro interno." else "Se cancelará este encargo si el conductor todavía no lo ha iniciado. Se avisará al conductor de que ya no debe realizarlo. Después podrás eliminarlo del listado.")
    // An empty or whitespace-only error hides this line.
    if (error.readError().isNotBlank()) Text(error.readError(), color = MaterialTheme.colorScheme.error)
    // Shown only when no pending operation exists; then either flag is enough, so stillCurrent
    // false with staleAction false still shows it.
    if (pending == null && (staleAction.readStaleAction() || !stillCurrent)) Text("Cierra esta ventana y pulsa Actualizar para revisar el estado del encargo.", color = MaterialTheme.colorScheme.error)
    if (matchingPending) Text("La respuesta no está confirmada. Comprueba la operación guardada.")
  }
}

private fun MutableState<Boolean>.readCreating(): Boolean = value

private fun MutableState<Boolean>.writeCreating(value: Boolean) { this.value = value }

private fun MutableState<PassengerService?>.readCancelling(): PassengerService? = value

internal fun MutableState<PassengerService?>.writeCancelling(value: PassengerService?) { this.value = value }

private fun MutableState<PassengerService?>.readDeleting(): PassengerService? = value

internal fun MutableState<PassengerService?>.writeDeleting(value: PassengerService?) { this.value = value }

private fun MutableState<Boolean>.readStaleAction(): Boolean = value

internal fun MutableState<Boolean>.writeStaleAction(value: Boolean) { this.value = value }


internal fun MutableState<Boolean>.readBusy(): Boolean = value

private fun MutableState<Boolean>.writeBusy(value: Boolean) { this.value = value }

private fun MutableState<String>.readError(): String = value

internal fun MutableState<String>.writeError(value: String) { this.value = value }

private fun MutableState<String>.readMessage(): String = value

private fun MutableState<String>.writeMessage(value: String) { this.value = value }

/**
 * State exposes no setter, so these last two values get readers only.
 */
private fun State<Long>.readCompanyId(): Long = value

private fun State<PassengerOpsData?>.readCurrentData(): PassengerOpsData? = value
