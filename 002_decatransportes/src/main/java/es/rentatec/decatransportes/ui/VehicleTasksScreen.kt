/*
 * Renders the vehicle-task page: it picks the vehicle tasks out of the shared passenger-ops data,
 * lists them, and sends create, cancel and delete requests through one mutation callback. While a
 * mutation is pending, it shows a pending card and the editor cannot submit. The screen's own
 * state (editor visibility, cancel and delete review targets, busy flag, error and notice text) is
 * remembered per companyId, so it resets when the company changes. The header, pending card, list,
 * editor and review dialog all share these MutableState holders, which are passed by reference to
 * helpers such as submit and retry. rememberUpdatedState lets launched coroutines read the latest
 * company and data after recomposition.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.util.VehicleTaskPlanning
import java.util.UUID
import org.json.JSONObject

@Composable
fun VehicleTasksScreen(
    companyId: Long,
    data: PassengerOpsData,
    drivers: List<DriverAccess>,
    pending: JSONObject?,
    writable: Boolean,
    onMutation: suspend (JSONObject) -> Unit,
    onRetryPending: suspend () -> Unit,
    onRefresh: () -> Unit,
) {
    val editor = remember(companyId) { mutableStateOf(false) }
    val pendingCancel = remember(companyId) { mutableStateOf<PassengerService?>(null) }
    val pendingDelete = remember(companyId) { mutableStateOf<PassengerService?>(null) }
    val staleAction = remember(companyId) { mutableStateOf(false) }
    // The busy flag blocks dismissal of both the editor and the review dialog, so neither closes
    // while a request is running.
    val busy = remember(companyId) { mutableStateOf(false) }
    val operationError = remember(companyId) { mutableStateOf("") }
    val notice = remember(companyId) { mutableStateOf("") }
    // This holder always returns the latest companyId, so a coroutine launched earlier can compare
    // it with the company it started under.
    val currentCompanyId = rememberUpdatedState(companyId)
    val currentData = rememberUpdatedState(data)
    val scope = rememberCoroutineScope()
    // Open tasks first, then by date, start time and id.
    val tasks = data.services.filter { it.isVehicleTask }.sortedWith(compareBy<PassengerService>({ it.status in setOf(PassengerServiceStatus.CANCELLED, PassengerServiceStatus.COMPLETED) }, { it.date }, { it.startTime }, { it.id }))

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PageHeader(
            "Encargos de vehículo",
            "ITV, taller y traslados internos asignados al conductor, sin DeCA ni facturación.",
        ) {
            HeaderActions(onRefresh, pending, operationError, editor, writable, busy)
        }
        Text(
            "Solo se indica la salida y, si hace falta, la cita. Sin hora de vuelta: el conductor inicia y finaliza el encargo desde su panel. La disponibilidad queda pendiente hasta finalizarlo.",
            color = textMuted,
        )
        // The pending card appears only when a queued mutation exists, and it gets the same state
        // holders so a retry can update this screen.
        if (pending != null) {
            SectionCard {
                PendingMutationContent(busy, pending, companyId, operationError, scope, onRetryPending, currentCompanyId, editor, pendingCancel, pendingDelete, staleAction, notice)
            }
        }
        if (operationError.value.isNotBlank()) Text(operationError.value, color = MaterialTheme.colorScheme.error)
        if (notice.value.isNotBlank()) Text(notice.value, color = brandBlue)
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        // weight(1f) lets the list fill the height the header, texts and progress bar leave, and
        // scroll inside it.
        LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            vehicleTaskItems(tasks, operationError, staleAction, pendingDelete, pendingCancel, writable, pending, busy)
        }
    }

    // Submitting needs write access and no pending mutation. If a mutation is already queued, the
    // editor offers a retry instead.
    if (editor.value) VehicleTaskEditor(
        data = data,
        drivers = drivers,
        busy = busy.value,
        canSubmit = writable && pending == null,
        queued = pending != null,
        error = operationError.value,
        onDismiss = { if (!busy.value) editor.value = false },
        onRetryPending = { retry(pending, companyId, scope, busy, operationError, onRetryPending, currentCompanyId, editor, pendingCancel, pendingDelete, staleAction, notice) },
        onSubmit = { body -> submit(writable, pending, companyId, scope, busy, operationError, notice, onMutation, currentCompanyId, editor, pendingCancel, pendingDelete, staleAction, body) },
    )

    // If both targets are set, delete wins and the dialog reviews the delete.
    val confirmation = pendingDelete.value ?: pendingCancel.value
    if (confirmation != null) {
        val action = if (pendingDelete.value != null) "delete" else "cancel"
        // The random key stays the same until the company, task id, revision or action changes, so
        // reopening or recomposing the same review reuses one key.
        val key = remember(companyId, confirmation.id, confirmation.mobileRevision, action) {
            UUID.randomUUID().toString()
        }
        // singleOrNull yields null when the task is missing or its id appears twice, and then
        // currentAllows is false.
        val current = data.services.singleOrNull { it.id == confirmation.id }
        // The action is allowed only if the live copy still equals the reviewed one and the
        // planning rule permits it. If the task's revision changed after the dialog opened, ==
        // fails and the action is blocked.
        val currentAllows = current == confirmation && if (action == "delete") {
            VehicleTaskPlanning.canDelete(confirmation)
        } else {
            VehicleTaskPlanning.canCancel(confirmation)
        }
        val pendingPrivatePayload = pending?.optJSONObject("body")
        // For example, a queued cancel on vehicle_tasks.php for source_id 7 at revision "r2"
        // matches a cancel review of task 7 at "r2", but not a delete review. With no pending
        // mutation, the first comparison is null against a string, so this is false.
        val sameActionPending = pending?.optString("endpoint") == "vehicle_tasks.php" &&
            pendingPrivatePayload?.optString("action") == action &&
            pendingPrivatePayload?.optLong("source_id") == confirmation.id &&
            pendingPrivatePayload?.optString("expected_revision") == confirmation.mobileRevision
        val title = if (action == "delete") "Eliminar encargo" else "Cancelar encargo"
        AlertDialog(
            onDismissRequest = { if (!busy.value) closeReview(pendingCancel, pendingDelete, staleAction) },
            title = { ReviewTitle(title) },
            text = { ReviewText(confirmation, action, pending, currentAllows, sameActionPending, operationError, staleAction) },
            confirmButton = { ReviewConfirmButton(sameActionPending, busy, pending, companyId, operationError, scope, onRetryPending, currentCompanyId, editor, pendingCancel, pendingDelete, staleAction, notice, currentData, writable, onMutation, confirmation, action, key, currentAllows, title) },
            dismissButton = { ReviewDismissButton(pendingCancel, pendingDelete, staleAction, busy) },
        )
    }
}
