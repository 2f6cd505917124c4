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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.util.VehicleTaskPlanning
import org.json.JSONObject
import java.util.UUID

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
    // All dialog, busy and message state is keyed on the company, so switching company drops open
    // dialogs, errors and the busy flag.
    val creating = remember(companyId) { mutableStateOf(false) }
    val finishing = remember(companyId) { mutableStateOf<PassengerService?>(null) }
    val cancelling = remember(companyId) { mutableStateOf<PassengerService?>(null) }
    val deleting = remember(companyId) { mutableStateOf<PassengerService?>(null) }
    val staleAction = remember(companyId) { mutableStateOf(false) }
    val busy = remember(companyId) { mutableStateOf(false) }
    val error = remember(companyId) { mutableStateOf("") }
    val message = remember(companyId) { mutableStateOf("") }
    // Coroutines started earlier read these holders to see the company and data of the latest
    // composition, not the values captured at launch.
    val currentCompanyId = rememberUpdatedState(companyId)
    val currentData = rememberUpdatedState(data)
    val scope = rememberCoroutineScope()
    // Open tasks first, then by date, start time and id.
    val tasks = data.services.filter { passengerService: PassengerService ->
        passengerService.isVehicleTask()
    }.sortedWith(
        compareBy(
            { services: PassengerService -> setOf(
                PassengerServiceStatus.CANCELLED,
                PassengerServiceStatus.COMPLETED
            ).contains(services.status) },
            { obj: PassengerService -> obj.date },
            { obj: PassengerService -> obj.startTime },
            { obj: PassengerService -> obj.id }
        )
    )
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        PageHeader(
            title = "Encargos de vehículo",
            subtitle = "ITV, taller y traslados internos asignados al conductor, sin DeCA ni facturación.",
            action = { vehicleTasksLambda31_0(onRefresh, pending, error, creating, writable, busy) }
        )
        Text(
            text = "Se indica la salida y, si hace falta, la cita. El conductor o la oficina pueden finalizar el encargo; hasta entonces, su disponibilidad queda pendiente.",
            color = TextMuted
        )
        // Any queued request gets its own card with a retry action, whatever its type.
        pending?.let { obj: JSONObject ->
            SectionCard {
                vehicleTasksLambda31_1(
                    busy,
                    obj,
                    companyId,
                    error,
                    scope,
                    onRetryPending,
                    currentCompanyId,
                    creating,
                    finishing,
                    cancelling,
                    deleting,
                    staleAction,
                    message
                )
            }
        }
        // An empty or blank text hides the line.
        if (error.value.isNotBlank()) {
            Text(text = error.value, color = MaterialTheme.colorScheme.error)
        }
        if (message.value.isNotBlank()) {
            Text(text = message.value, color = BrandBlue)
        }
        if (busy.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // The weight gives the list the height left under the header and notices, so only the list
        // scrolls.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            vehicleTasksLambda31_2_0(
                tasks,
                error,
                staleAction,
                deleting,
                cancelling,
                finishing,
                writable,
                pending,
                busy
            )
        }
    }
    if (creating.value) {
        VehicleTaskEditor(
            data = data,
            drivers = drivers,
            busy = busy.value,
            writable = writable && pending == null,
            pending = pending != null,
            error = error.value,
            onDismiss = remember(busy, creating) {
                {
                    // The editor cannot be closed while a request is in flight.
                    if (!busy.value) creating.value = false
                }
            },
            onRetry = remember(
                busy,
                pending,
                companyId,
                error,
                scope,
                onRetryPending,
                currentCompanyId,
                creating,
                finishing,
                cancelling,
                deleting,
                staleAction,
                message
            ) {
                {
                    vehicleTasksRetry(
                        pending,
                        companyId,
                        scope,
                        busy,
                        error,
                        onRetryPending,
                        currentCompanyId,
                        creating,
                        finishing,
                        cancelling,
                        deleting,
                        staleAction,
                        message
                    )
                }
            },
            onSave = remember(
                busy,
                writable,
                pending,
                companyId,
                error,
                message,
                scope,
                onMutation,
                currentCompanyId,
                creating,
                finishing,
                cancelling,
                deleting,
                staleAction
            ) {
                { body: JSONObject ->
                    vehicleTasksSubmit(
                        writable,
                        pending,
                        companyId,
                        scope,
                        busy,
                        error,
                        message,
                        onMutation,
                        currentCompanyId,
                        creating,
                        finishing,
                        cancelling,
                        deleting,
                        staleAction,
                        body
                    )
                }
            }
        )
    }
    (finishing.value ?: deleting.value ?: cancelling.value)?.let { service: PassengerService ->
        val action: String = if (finishing.value != null) {
            "finish"
        } else if (deleting.value != null) {
            "delete"
        } else {
            "cancel"
        }
        // The key survives recomposition, so every confirm of one action on one revision of one
        // task in one company reuses the same key. A new revision, action or company gives a fresh
        // key. The action follows the dialog's own precedence of finish, then delete, then cancel.
        val requestKey: String = remember(companyId, service.id, service.mobileRevision, action) {
            UUID.randomUUID().toString()
        }
        // singleOrNull yields null both when the id is gone and when it appears more than once,
        // and either case makes the task not current.
        val current = data.services.singleOrNull { representable ->
            representable.id == service.id
        }
        // The dialog keeps the task it was opened with. The action stays allowed only if that
        // object still equals the entry in the latest data and the planning rule still permits the
        // action. A task that changed, vanished or became ineligible turns the dialog stale
        // instead of submitting.
        val stillCurrent = current == service && when (action) {
            "finish" -> VehicleTaskPlanning.canFinish(service)
            "delete" -> VehicleTaskPlanning.canDelete(service)
            else -> VehicleTaskPlanning.canCancel(service)
        }
        // This matches only a queued request for this same endpoint, action, task id and expected
        // revision, so retry is offered just for the request this dialog would send. The chain is
        // null when there is no pending request or it has no body, hence the comparison with true.
        val matchingPending = pending?.optString("endpoint") == "vehicle_tasks.php" &&
            pending?.optJSONObject("body")?.let { body: JSONObject ->
            body.optString("action") == action &&
                body.optLong("source_id") == service.id &&
                body.optString("expected_revision") == service.mobileRevision
        } == true
        val title: String = when (action) {
            "finish" -> "Finalizar encargo"
            "delete" -> "Eliminar encargo"
            else -> "Cancelar encargo"
        }
        AlertDialog(
            onDismissRequest = remember(busy, finishing, cancelling, deleting, staleAction) {
                {
                    // Closing is ignored while busy, so the review stays open until its request
                    // settles.
                    if (!busy.value) {
                        vehicleTasksLambda35CloseReview(finishing, cancelling, deleting, staleAction)
                    }
                }
            },
            confirmButton = {
                vehicleTasksLambda35_3(
                    matchingPending,
                    busy,
                    pending,
                    companyId,
                    error,
                    scope,
                    onRetryPending,
                    currentCompanyId,
                    creating,
                    finishing,
                    cancelling,
                    deleting,
                    staleAction,
                    message,
                    currentData,
                    writable,
                    onMutation,
                    service,
                    action,
                    requestKey,
                    stillCurrent,
                    title
                )
            },
            dismissButton = {
                vehicleTasksLambda35_4(
                    finishing,
                    cancelling,
                    deleting,
                    staleAction,
                    busy
                )
            },
            title = { vehicleTasksLambda35_5(title) },
            text = {
                vehicleTasksLambda35_6(
                    service,
                    action,
                    pending,
                    stillCurrent,
                    matchingPending,
                    error,
                    staleAction
                )
            }
        )
    }
}
