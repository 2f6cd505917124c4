/*
 * Renders one vehicle task's summary lines and, when VehicleTaskPlanning's checks allow them, its
 * finish, cancel and delete buttons. A button does not run its action itself. Its click clears the
 * error and the stale-action flag, resets the other two selections to null and passes the task to
 * its own setter, so after a click only that action holds a task. Every button is enabled only
 * while the section is writable, not busy and has no pending JSON object.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.VehicleTaskPlanning

import org.json.JSONObject

@Composable
internal fun ColumnScope.VehicleTaskSectionContent(
    task: PassengerService,
    writable: Boolean,
    pending: JSONObject?,
    busy: Boolean,
    setError: (String) -> Unit,
    setStaleAction: (Boolean) -> Unit,
    setDeleting: (PassengerService?) -> Unit,
    setCancelling: (PassengerService?) -> Unit,
    setFinishing: (PassengerService?) -> Unit
) {
    // Blank details fall back to a generic label, so details "" with reference R1 shows "Encargo
    // de vehículo · R1".
    Text(
        task.details.ifBlank { "Encargo de vehículo" } + " · " + task.reference,
        fontWeight = FontWeight.Bold
    )
    Text(task.date + " · " + task.scheduleLabel)
    Text(task.origin + " → " + task.destination)
    Text(task.driverName + " · " + task.vehiclePlate)
    // Open vehicle tasks get a pending-finish suffix after the status label.
    Text(
        if (task.isOpenVehicleTask) task.status.label + " · Pendiente de finalizar" else task.status.label,
        color = BrandBlue
    )
    if (task.notes.isNotBlank()) {
        Text(task.notes)
    }
    if (task.driverFinishedAt.isNotBlank()) {
        // The prefix depends on whether the finish was recorded from the office.
        Text(
            (if (task.officeFinished) "Finalizado desde oficina: " else "Finalización registrada: ") +
                task.driverFinishedAt,
            color = TextMuted
        )
    }
    // The three checks are independent, so several action buttons can appear together for one
    // task.
    if (VehicleTaskPlanning.canFinish(task)) {
        Button(
            onClick = {
                setError("")
                setStaleAction(false)
                setDeleting(null)
                setCancelling(null)
                setFinishing(task)
            },
            enabled = writable && !busy && pending == null
        ) { FinishLabel() }
    }
    if (VehicleTaskPlanning.canCancel(task)) {
        TextButton(
            onClick = {
                setError("")
                setStaleAction(false)
                setFinishing(null)
                setDeleting(null)
                setCancelling(task)
            },
            enabled = writable && !busy && pending == null,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
        ) { CancelLabel() }
    }
    if (VehicleTaskPlanning.canDelete(task)) {
        TextButton(
            onClick = {
                setError("")
                setStaleAction(false)
                setFinishing(null)
                setCancelling(null)
                setDeleting(task)
            },
            enabled = writable && !busy && pending == null,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
        ) { DeleteLabel() }
    }
}

/**
 * Fixed Spanish labels for the three action buttons above.
 */
@Composable
private fun FinishLabel() = Text("Finalizar")

@Composable
private fun CancelLabel() = Text("Cancelar")

@Composable
private fun DeleteLabel() = Text("Eliminar")
