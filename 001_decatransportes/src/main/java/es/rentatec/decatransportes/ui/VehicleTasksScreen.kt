/*
 * Shows a company's vehicle tasks as a list and lets the office create one, or finish, cancel or
 * delete one through a confirmation dialog. VehicleTasksScreen holds the shared MutableState
 * values: busy, error, message, the task under review and the stale flag. It passes them to plain
 * helper functions, which read and write them directly. Every server write goes through submit,
 * which sends a new mutation via onMutation, or through retry, which replays the stored pending
 * operation via onRetryPending. Both set busy before launching a coroutine and update the screen
 * afterwards only if the same company is still selected. While a pending operation exists, new
 * creates and actions are blocked and only a recheck of that operation is offered.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.PassengerVehicle
import es.rentatec.decatransportes.util.VehicleTaskPlanning
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Builds the task list, the pending notice and the status lines, then overlays either the creation
 * editor or one review dialog, driven by which shared state values are set.
 */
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
    // Keying every remember on companyId throws these values away when the company changes, so a
    // new company starts not busy, with no messages, no open editor and no task under review.
    val creating = remember(companyId) { mutableStateOf(false) }
    val finishing = remember(companyId) { mutableStateOf<PassengerService?>(null) }
    val cancelling = remember(companyId) { mutableStateOf<PassengerService?>(null) }
    val deleting = remember(companyId) { mutableStateOf<PassengerService?>(null) }
    val staleAction = remember(companyId) { mutableStateOf(false) }
    val busy = remember(companyId) { mutableStateOf(false) }
    val error = remember(companyId) { mutableStateOf("") }
    val message = remember(companyId) { mutableStateOf("") }
    // Coroutines started by submit and retry compare the id they captured at launch with this
    // value, which always holds the latest companyId, to detect a company switch while a request
    // was in flight.
    val currentCompanyId = rememberUpdatedState(companyId)
    // The latest loaded data, read by submitAction at click time, so an action request is built
    // from current planning even when the click lambda was remembered during an earlier
    // composition.
    val currentData = rememberUpdatedState(data)
    val scope = rememberCoroutineScope()
    // Open tasks first, then by date, start time and id.
    val tasks = data.services.filter { passengerService: PassengerService ->
        passengerService.isVehicleTask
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
        // The header action row holds the Refresh and New task buttons, both disabled while busy
        // or while a pending operation exists.
        PageHeader(
            title = "Encargos de vehículo",
            subtitle = "ITV, taller y traslados internos asignados al conductor, sin DeCA ni facturación.",
            action = { ActionRow(onRefresh, pending, error, creating, writable, busy) }
        )
        Text(
            text = "Se indica la salida y, si hace falta, la cita. El conductor o la oficina pueden finalizar el encargo; hasta entonces, su disponibilidad queda pendiente.",
            color = TextMuted
        )
        // The pending block appears only when a pending operation exists, and its button replays
        // exactly that operation through retry.
        pending?.let { obj: JSONObject ->
            SectionCard {
                PendingNotice(
                    obj,
                    companyId,
                    busy,
                    error,
                    onRetryPending,
                    currentCompanyId,
                    scope,
                    creating,
                    finishing,
                    cancelling,
                    deleting,
                    staleAction,
                    message
                )
            }
        }
        // Error and success message can both be non-blank, because retry clears only the error
        // when it starts, while submit clears both.
        if (error.value.isNotBlank()) {
            Text(text = error.value, color = MaterialTheme.colorScheme.error)
        }
        if (message.value.isNotBlank()) {
            Text(text = message.value, color = BrandBlue)
        }
        if (busy.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // weight(1f) gives the list whatever height remains below the header, notices and progress
        // bar inside the full-size column.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            taskItems(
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
    // The editor gets writable as false whenever a pending operation exists, so it offers the
    // recheck button instead of a new assignment.
    if (creating.value) {
        VehicleTaskEditor(
            data = data,
            drivers = drivers,
            busy = busy.value,
            writable = writable && pending == null,
            pending = pending != null,
            serverError = error.value,
            onDismiss = remember(busy, creating) {
                {
                    // Dismissing is ignored while a request runs, so the form cannot close halfway
                    // through a save.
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
                    // The lambda captures pending from this composition. The remember keys include
                    // pending, so a changed pending value gives a new lambda.
                    retry(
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
                    submit(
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
        // The key stays the same across recompositions while the dialog shows the same task
        // revision and action, so repeated sends of that action carry one request_key. Any change
        // in company, task id, mobileRevision or action produces a new key.
        val requestKey: String = remember(companyId, service.id, service.mobileRevision, action) {
            UUID.randomUUID().toString()
        }
        // The reviewed task is looked up again by id in the latest data. singleOrNull gives null
        // when the id is missing or appears twice, and that makes stillCurrent false.
        val current = data.services.singleOrNull { representable ->
            representable.id == service.id
        }
        // The action counts as current only if the reviewed snapshot still equals the loaded task
        // and the planning rules still allow the action. For example, a refresh that brings a new
        // mobileRevision makes the snapshot unequal and disables the confirm button.
        val stillCurrent = current == service && when (action) {
            "finish" -> VehicleTaskPlanning.canFinish(service)
            "delete" -> VehicleTaskPlanning.canDelete(service)
            else -> VehicleTaskPlanning.canCancel(service)
        }
        // True only when the pending operation targets vehicle_tasks.php with this same action,
        // source_id and expected_revision. The trailing == true turns the null from a missing body
        // into false.
        val matchingPending = pending?.optString("endpoint") == "vehicle_tasks.php" &&
            pending?.optJSONObject("body")?.let { body: JSONObject ->
            body.optString("action") == action &&
                body.optLong("source_id") == service.id &&
                body.optString("expected_revision") == service.mobileRevision
        } == true
        // The title doubles as the confirm button label when no matching pending operation exists.
        val title: String = when (action) {
            "finish" -> "Finalizar encargo"
            "delete" -> "Eliminar encargo"
            else -> "Cancelar encargo"
        }
        // Dismissing by tapping outside is ignored while busy, just like the Close button.
        AlertDialog(
            onDismissRequest = remember(busy, finishing, cancelling, deleting, staleAction) {
                {
                    if (!busy.value) {
                        closeReview(finishing, cancelling, deleting, staleAction)
                    }
                }
            },
            confirmButton = {
                ActionButton(
                    matchingPending = matchingPending, task = service, action = action, requestKey = requestKey,
                    title = title, stillCurrent = stillCurrent, pending = pending, companyId = companyId, scope = scope,
                    busy = busy, error = error, onRetryPending = onRetryPending, currentCompanyId = currentCompanyId,
                    creating = creating, finishing = finishing, cancelling = cancelling, deleting = deleting,
                    staleAction = staleAction, message = message, currentData = currentData, writable = writable,
                    onMutation = onMutation,
                )
            },
            dismissButton = {
                CloseReviewButton(
                    finishing,
                    cancelling,
                    deleting,
                    staleAction,
                    busy
                )
            },
            title = { TitleText(title) },
            text = {
                VehicleTaskDetailsContent(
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

/**
 * All form fields are remembered without keys, so they live only while the editor is composed.
 * Closing the editor by setting creating to false discards what was typed.
 */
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
    // The kind holds a key of the kinds map, not its label, and that key is what gets sent as
    // task_kind.
    val kind = remember { mutableStateOf("itv") }
    // ISO year-month-day text, checked before sending; the text fields below are trimmed.
    val date = remember { mutableStateOf(LocalDate.now().toString()) }
    // The times are kept as text and only parsed on save, so any typed value is accepted until
    // then.
    val start = remember { mutableStateOf("09:00") }
    val hasAppointment = remember { mutableStateOf(false) }
    val appointment = remember { mutableStateOf("10:00") }
    val origin = remember { mutableStateOf("") }
    val destination = remember { mutableStateOf("") }
    // 0 marks that no driver is chosen.
    val driver = remember { mutableStateOf(0L) }
    val plate = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // Stable key so a retried submission is recognised as the same request
    val requestKey = remember { UUID.randomUUID().toString() }
    // Insertion order fixes the order of the choices, and "itv" matches the initial kind.
    val kinds = linkedMapOf(
        "itv" to "ITV",
        "workshop" to "Taller",
        "transfer" to "Traslado del vehículo",
        "other" to "Otro encargo",
    )
    // The confirm button is enabled when not busy and either a pending operation exists or the
    // screen is writable. Because the caller passes writable only when nothing is pending, pending
    // mode always allows a recheck.
    PremiumFormDialog(
        "Nuevo encargo de vehículo",
        "Salida y cita · sin hora de vuelta",
        "Sin DeCA",
        if (pending) "Comprobar operación" else "Asignar al conductor",
        !busy && (pending || writable),
        remember(pending, onRetry, onSave, requestKey) {
            {
                // In pending mode the confirm button never sends the form. It only rechecks the
                // stored operation, so a second create cannot be issued before the first is
                // resolved.
                if (pending) {
                    onRetry()
                } else {
                    // Checks run in order and the first failure wins. For example, with a bad
                    // start time and a blank origin, only the date and time message is shown.
                    val problem = when {
                        // A failure to parse either the date or the start time gives the same
                        // message. For example, a start of "09:75" fails LocalTime.parse.
                        runCatching {
                            LocalDate.parse(date.value)
                            LocalTime.parse(start.value)
                        }.isFailure -> "Revisa la fecha y la hora de salida."
                        // The appointment time is validated only when the checkbox is on, so a bad
                        // hidden value does not block saving.
                        hasAppointment.value && runCatching { LocalTime.parse(appointment.value) }.isFailure -> "Revisa la hora de la cita."
                        origin.value.isBlank() || destination.value.isBlank() -> "Indica el origen y el destino del encargo."
                        // A driver id of zero or below means none chosen, and a blank plate means
                        // no vehicle chosen.
                        driver.value <= 0L || plate.value.isBlank() -> "Selecciona conductor y vehículo."
                        // Lengths are measured after trimming, matching what is sent. An origin of
                        // 251 characters plus surrounding spaces fails, while 250 characters with
                        // padding passes.
                        origin.value.trim().length > 250 || destination.value.trim().length > 250 || notes.value.trim().length > 2000 ->
                            "Reduce el texto: origen y destino admiten 250 caracteres y las notas 2000."
                        else -> null
                    }
                    // A successful check clears the previous local error, because orEmpty maps
                    // null to an empty string.
                    error.value = problem.orEmpty()
                    if (problem == null) {
                        // The appointment is sent as an empty string when unchecked, and the plate
                        // is sent untrimmed. The request_key stays the same for this editor
                        // instance, so a repeated save reuses it.
                        onSave(JSONObject().put("action", "create").put("request_key", requestKey).put("record", JSONObject()
                            .put("task_kind", kind.value)
                            .put("date", date.value)
                            .put("start_time", start.value)
                            .put("appointment_time", if (hasAppointment.value) appointment.value else "")
                            .put("origin", origin.value.trim())
                            .put("destination", destination.value.trim())
                            .put("driver_membership_id", driver.value)
                            .put("vehicle_plate", plate.value)
                            .put("notes", notes.value.trim())))
                    }
                }
            }
        },
        onDismiss,
        "La disponibilidad se comprueba al asignar. El encargo se mantiene pendiente de finalizar, sin inventar una hora de regreso.",
    ) {
        // The content draws either the editable fields or a read-only summary, and it writes
        // straight into the state values declared above.
        VehicleTaskEditorContent(
            data, drivers, busy, serverError, pending, kinds, kind, date, start, hasAppointment, appointment,
            origin, destination, driver, plate, notes, error,
        )
    }
}

/**
 * Both buttons stay disabled while a request runs or a pending operation exists.
 */
@Composable
internal fun FlowRowScope.vehicleTaskButtons(
    onRefresh: () -> Unit,
    pending: JSONObject?,
    errorState: MutableState<String>,
    creatingState: MutableState<Boolean>,
    writable: Boolean,
    busyState: MutableState<Boolean>,
) {
    OutlinedButton(onClick = onRefresh, enabled = !busyState.value && pending == null) {
        Text("Actualizar")
    }
    // The old error is cleared before the editor opens, otherwise an earlier failure would appear
    // as the editor's server error.
    val onCreate = remember(errorState, creatingState) { { errorState.value = ""; creatingState.value = true } }
    Button(onClick = onCreate, enabled = writable && !busyState.value && pending == null) {
        Text("Nuevo encargo")
    }
}

/**
 * Using the task id as the lazy list key keeps each row's state tied to its task when the sort
 * order changes.
 */
internal fun taskKey(service: PassengerService): Any = service.id

/**
 * This variant takes the pending operation as non-null, so retry's null guard never fires from
 * this button.
 */
@Composable
private fun ColumnScope.PendingNotice(
    pending: JSONObject,
    companyId: Long,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    onRetryPending: AsyncRetry,
    currentCompanyId: State<Long>,
    scope: CoroutineScope,
    creating: MutableState<Boolean>,
    finishing: MutableState<PassengerService?>,
    cancelling: MutableState<PassengerService?>,
    deleting: MutableState<PassengerService?>,
    staleAction: MutableState<Boolean>,
    message: MutableState<String>,
) {
    Text("Operación pendiente de comprobar", fontWeight = FontWeight.Bold)
    Text("Comprueba la misma solicitud antes de crear otro encargo.")
    // The recheck lambda is recreated whenever any shared state holder, the pending operation or a
    // callback changes, so it never replays an outdated pending value.
    val retryPending = remember(busy, pending, companyId, error, scope, onRetryPending, currentCompanyId, creating, finishing, cancelling, deleting, staleAction, message) { {
                retry(pending, companyId, scope, busy, error, onRetryPending, currentCompanyId, creating, finishing, cancelling, deleting, staleAction, message)
            } }
    Button(onClick = retryPending, enabled = !busy.value) {
        Text("Comprobar operación")
    }
}

/**
 * Wraps the buttons in a FlowRow so they wrap onto a new line on narrow headers.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ActionRow(
    onRefresh: () -> Unit,
    pending: JSONObject?,
    error: MutableState<String>,
    creating: MutableState<Boolean>,
    writable: Boolean,
    busy: MutableState<Boolean>,
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        vehicleTaskButtons(onRefresh, pending, error, creating, writable, busy)
    }
}

/**
 * The confirm button of the review dialog either rechecks a matching pending operation or sends
 * the chosen action.
 */
@Composable
private fun ActionButton(
    matchingPending: Boolean,
    task: PassengerService,
    action: String,
    requestKey: String,
    title: String,
    stillCurrent: Boolean,
    pending: JSONObject?,
    companyId: Long,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    onRetryPending: AsyncRetry,
    currentCompanyId: State<Long>,
    creating: MutableState<Boolean>,
    finishing: MutableState<PassengerService?>,
    cancelling: MutableState<PassengerService?>,
    deleting: MutableState<PassengerService?>,
    staleAction: MutableState<Boolean>,
    message: MutableState<String>,
    currentData: State<PassengerOpsData>,
    writable: Boolean,
    onMutation: AsyncMutation,
) {
    // The remember keys include task, action and requestKey, so a click always sends the values of
    // the dialog as it is currently shown.
    val onClick = remember(matchingPending, busy, pending, companyId, error, scope, onRetryPending, currentCompanyId, creating, finishing, cancelling, deleting, staleAction, message, currentData, writable, onMutation, task, action, requestKey) { {
            onTaskAction(matchingPending, task, action, requestKey, pending, companyId, scope, busy, error, onRetryPending, currentCompanyId, creating, finishing, cancelling, deleting, staleAction, message, currentData, writable, onMutation)
        } }
    // A matching pending operation can always be rechecked; a new action needs a clean, current, writable state.
    val enabled = !busy.value && (matchingPending || (pending == null && writable && stillCurrent && !staleAction.value))
    // Finishing uses the default colours, while delete and cancel use the error colours because
    // they remove or stop a task.
    Button(onClick = onClick, enabled = enabled, colors = if (action == "finish") {
                ButtonDefaults.buttonColors()
            } else {
                ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error, contentColor = MaterialTheme.colorScheme.onError)
            }) {
        // The label shows progress first, then the recheck prompt, then the plain title.
        ActionButtonLabel(matchingPending, title, busy)
    }
}

/**
 * A matching pending operation is replayed as stored. Otherwise a new request is built and sent.
 */
private fun onTaskAction(
    matchingPending: Boolean,
    task: PassengerService,
    action: String,
    requestKey: String,
    pending: JSONObject?,
    companyId: Long,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    onRetryPending: AsyncRetry,
    currentCompanyId: State<Long>,
    creating: MutableState<Boolean>,
    finishing: MutableState<PassengerService?>,
    cancelling: MutableState<PassengerService?>,
    deleting: MutableState<PassengerService?>,
    staleAction: MutableState<Boolean>,
    message: MutableState<String>,
    currentData: State<PassengerOpsData>,
    writable: Boolean,
    onMutation: AsyncMutation,
) {
    // retry ignores writable and stale state, so a recheck can proceed even when a new action
    // would be refused.
    if (matchingPending) retry(pending, companyId, scope, busy, error, onRetryPending, currentCompanyId, creating, finishing, cancelling, deleting, staleAction, message) else submitAction(busy, staleAction, currentData, error, writable, pending, companyId, scope, message, onMutation, currentCompanyId, creating, finishing, cancelling, deleting, task, action, requestKey)
}

/**
 * Busy takes priority. For example, with matchingPending true and a request running, the label
 * reads "Comprobando…".
 */
@Composable
private fun RowScope.ActionButtonLabel(
    matchingPending: Boolean,
    title: String,
    busy: MutableState<Boolean>,
) {
    Text(when {
            busy.value -> "Comprobando…"
            matchingPending -> "Comprobar operación"
            else -> title
        })
}

// Closes the review dialog and clears the stale-action flag.
private fun closeReview(
    finishing: MutableState<PassengerService?>,
    cancelling: MutableState<PassengerService?>,
    deleting: MutableState<PassengerService?>,
    staleAction: MutableState<Boolean>,
) {
    finishing.value = null
    cancelling.value = null
    deleting.value = null
    staleAction.value = false
}

/**
 * Close is disabled while busy, so the review cannot vanish while its request is still running.
 */
@Composable
private fun CloseReviewButton(
    finishing: MutableState<PassengerService?>,
    cancelling: MutableState<PassengerService?>,
    deleting: MutableState<PassengerService?>,
    staleAction: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    val close = remember(finishing, cancelling, deleting, staleAction) { {
                closeReview(finishing, cancelling, deleting, staleAction)
            } }
    TextButton(onClick = close, enabled = !busy.value) {
        Text("Cerrar")
    }
}

/**
 * Passed as the dialog's title slot.
 */
@Composable
private fun TitleText(title: String) {
    Text(title)
}

/**
 * Adds a guidance card when there are no tasks, then one card per task. The caller has already
 * sorted the list.
 */
private fun LazyListScope.taskItems(
    tasks: List<PassengerService>,
    error: MutableState<String>,
    staleAction: MutableState<Boolean>,
    deleting: MutableState<PassengerService?>,
    cancelling: MutableState<PassengerService?>,
    finishing: MutableState<PassengerService?>,
    writable: Boolean,
    pending: JSONObject?,
    busy: MutableState<Boolean>,
) {
    // With an empty list, the items call below adds nothing, so the guidance card is the only row.
    if (tasks.isEmpty()) {
        item { GuidanceCard(title = "Sin encargos", message = "Crea un encargo de ITV, taller o traslado con Nuevo encargo.") }
    }
    items(tasks, key = { taskKey(it) }) { task ->
        SectionCard(Modifier.fillMaxWidth()) {
            // These callbacks write straight into the shared state. Setting finishing, cancelling
            // or deleting opens the review dialog for that task.
            VehicleTaskSectionContent(
                task, writable, pending, busy.value, { error.value = it }, { staleAction.value = it },
                { deleting.value = it }, { cancelling.value = it }, { finishing.value = it },
            )
        }
    }
}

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
        // Summary lines built from the task snapshot under review, not from freshly loaded data.
        Text("${task.details} · ${task.date} ${task.startTime} · ${task.vehiclePlate}")
        Text("${task.driverName} · ${task.origin} → ${task.destination}")
        Text(
            when (action) {
                "finish" -> "Confirma solo si el encargo ha terminado. Se registrará que lo finalizó la oficina; no se añadirá kilometraje."
                "delete" -> "Se eliminará este encargo cancelado de los listados de la empresa y del conductor. Se conserva su registro interno."
                else -> "Se cancelará este encargo si el conductor todavía no lo ha iniciado. Se avisará al conductor de que ya no debe realizarlo. Después podrás eliminarlo del listado."
            }
        )
        if (error.value.isNotBlank()) {
            Text(error.value, color = MaterialTheme.colorScheme.error)
        }
        // The refresh hint is hidden while an operation is pending, because then the recheck is
        // the expected next step.
        if (pending == null && (staleAction.value || !stillCurrent)) {
            Text(
                "Cierra esta ventana y pulsa Actualizar para revisar el estado del encargo.",
                color = MaterialTheme.colorScheme.error
            )
        }
        // This notice sits next to the recheck label the confirm button shows in this case.
        if (matchingPending) {
            Text("La respuesta no está confirmada. Comprueba la operación guardada.")
        }
    }
}

/**
 * These small accessors read or write .value at the moment they are called, so coroutine code in
 * submit and retry always sees the latest state rather than a value captured at launch.
 */
private fun readCurrentData(data: State<PassengerOpsData>): PassengerOpsData =
    data.value

private fun readCompanyId(current: State<Long>): Long = current.value

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCreating(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setFinishing(state: MutableState<PassengerService?>, value: PassengerService?) {
    state.value = value
}

private fun setCancelling(state: MutableState<PassengerService?>, value: PassengerService?) {
    state.value = value
}

private fun setDeleting(state: MutableState<PassengerService?>, value: PassengerService?) {
    state.value = value
}

private fun isStaleAction(state: MutableState<Boolean>): Boolean = state.value

private fun setStaleAction(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Suspend function types for the send and recheck callbacks. They are called inside the coroutines
 * launched by submit and retry.
 */
private typealias AsyncMutation = suspend (JSONObject) -> Unit
private typealias AsyncRetry = suspend () -> Unit

/**
 * Sends a mutation. Repeated taps are ignored until the current request settles. The company id is
 * captured before the request, and the screen state is only updated while that company is still selected.
 */
@Suppress("CyclomaticComplexMethod")
private fun submit(
    writable: Boolean,
    pending: JSONObject?,
    companyId: Long,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    message: MutableState<String>,
    onMutation: AsyncMutation,
    currentCompanyId: State<Long>,
    creating: MutableState<Boolean>,
    finishing: MutableState<PassengerService?>,
    cancelling: MutableState<PassengerService?>,
    deleting: MutableState<PassengerService?>,
    staleAction: MutableState<Boolean>,
    body: JSONObject,
) {
    // A tap is ignored while another request runs, when the screen is read-only, or while a
    // pending operation exists. The pending case leaves recovery to retry.
    if (isBusy(busy) || !writable || pending != null) return
    // Serialising and reparsing makes an independent copy, so adding company_id here does not
    // change the caller's object.
    val frozen = JSONObject(body.toString()).put("company_id", companyId)
    // Busy is set synchronously before launching, so a second tap in the same frame already hits
    // the guard above.
    setBusy(busy, true)
    setError(error, "")
    setMessage(message, "")
    val selectedCompany = companyId
    scope.launch {
        try {
            onMutation(frozen)
            // After a company switch, success leaves all state alone. The new company's state
            // holders are separate anyway, since remember is keyed on companyId.
            if (selectedCompany != readCompanyId(currentCompanyId)) return@launch
            // clear task-specific modes before the success message.
            setCreating(creating, false)
            setFinishing(finishing, null)
            setCancelling(cancelling, null)
            setDeleting(deleting, null)
            setStaleAction(staleAction, false)
            // The create body's action is "create", which matches no listed branch and gets the
            // assignment message through else.
            val success = when (frozen.optString("action")) {
                "finish" -> "Encargo finalizado desde oficina. Se ha actualizado la agenda."
                "cancel" -> "Encargo cancelado. Ahora puedes eliminarlo del listado."
                "delete" -> "Encargo eliminado del listado."
                else -> "Encargo asignado. Aparecerá en el panel del conductor al actualizar."
            }
            setMessage(message, success)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures are shown only if the same company is still selected. The fallback text
            // applies when the exception carries no message.
            if (selectedCompany == readCompanyId(currentCompanyId)) {
                // a structured 409 rejection of a final action marks that action as stale.
                if (
                    frozen.optString("action") in setOf("finish", "cancel", "delete") &&
                    e is DecaApiException &&
                    e.structuredRejection &&
                    e.status == 409
                ) {
                    setStaleAction(staleAction, true)
                }
                setError(
                    error,
                    e.message
                        ?: "No se pudo comprobar el encargo. Conserva la operación pendiente."
                )
            }
        } finally {
            // Busy is cleared on success and failure alike, but only for the company that started
            // the request.
            if (selectedCompany == readCompanyId(currentCompanyId)) setBusy(busy, false)
        }
    }
}

/**
 * Builds the body for finish, cancel or delete from the latest data, then hands it to submit,
 * which applies its own busy, writable and pending guards.
 */
private fun submitAction(
    busy: MutableState<Boolean>,
    staleAction: MutableState<Boolean>,
    currentData: State<PassengerOpsData>,
    error: MutableState<String>,
    writable: Boolean,
    pending: JSONObject?,
    companyId: Long,
    scope: CoroutineScope,
    message: MutableState<String>,
    onMutation: AsyncMutation,
    currentCompanyId: State<Long>,
    creating: MutableState<Boolean>,
    finishing: MutableState<PassengerService?>,
    cancelling: MutableState<PassengerService?>,
    deleting: MutableState<PassengerService?>,
    task: PassengerService,
    action: String,
    key: String,
) {
    // Once an action is marked stale it cannot be sent again. Closing the review clears the flag.
    if (isBusy(busy) || isStaleAction(staleAction)) return
    // build the request from the latest loaded planning before showing busy;
    // an action that is no longer valid is reported and marked as stale.
    val body = try {
        VehicleTaskPlanning.actionRequest(readCurrentData(currentData), task, action, key)
    } catch (e: IllegalArgumentException) {
        // The planning rejection text becomes the error, so the dialog shows why the action no
        // longer applies.
        setError(error, e.message.orEmpty())
        setStaleAction(staleAction, true)
        return
    }
    submit(
        writable = writable,
        pending = pending,
        companyId = companyId,
        scope = scope,
        busy = busy,
        error = error,
        message = message,
        onMutation = onMutation,
        currentCompanyId = currentCompanyId,
        creating = creating,
        finishing = finishing,
        cancelling = cancelling,
        deleting = deleting,
        staleAction = staleAction,
        body = body,
    )
}

/** Retries the pending operation. */
private fun retry(
    pending: JSONObject?,
    companyId: Long,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    onRetryPending: AsyncRetry,
    currentCompanyId: State<Long>,
    creating: MutableState<Boolean>,
    finishing: MutableState<PassengerService?>,
    cancelling: MutableState<PassengerService?>,
    deleting: MutableState<PassengerService?>,
    staleAction: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // A null pending operation leaves nothing to recheck, so the call does nothing. The success
    // message is left in place, unlike in submit.
    if (isBusy(busy) || pending == null) return
    setBusy(busy, true)
    setError(error, "")
    // The company is captured so the result can be ignored if the user switches company while the
    // recheck runs.
    val selectedCompany = companyId
    scope.launch {
        try {
            // On success every edit and review mode closes, since the replayed operation may have
            // created or changed a task.
            onRetryPending()
            if (selectedCompany != readCompanyId(currentCompanyId)) return@launch
            setCreating(creating, false)
            setFinishing(finishing, null)
            setCancelling(cancelling, null)
            setDeleting(deleting, null)
            // the retry succeeded, so the action is no longer marked as stale.
            setStaleAction(staleAction, false)
            setMessage(message, "Operación comprobada y agenda actualizada.")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (selectedCompany == readCompanyId(currentCompanyId)) {
                // only a structured 409 rejection marks the action as stale.
                if (e is DecaApiException && e.structuredRejection && e.status == 409) {
                    setStaleAction(staleAction, true)
                }
                // The error is set only for the same company, and the fallback text applies when
                // the exception carries no message.
                setError(
                    error,
                    e.message
                        ?: "No se pudo comprobar la operación pendiente."
                )
            }
        } finally {
            if (selectedCompany == readCompanyId(currentCompanyId)) setBusy(busy, false)
        }
    }
}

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
    driver: MutableState<Long>,
    plate: MutableState<String>,
    notes: MutableState<String>,
    error: MutableState<String>
) {
    // Property delegation lets the fields below read and assign the caller's state objects as
    // plain variables.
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
    val errorState by error

    // Fields are editable only when nothing is in flight and nothing is pending, so the values
    // sent cannot change mid-request.
    if (!busy && !pending) {
        // The picker works on the map keys and shows their labels. A key missing from the map
        // would show as an empty label.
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
        if (hasAppointmentState) {
            ServiceTimeField(appointmentState, { appointmentState = it }, "Hora de cita")
        }
        PremiumTextField(originState, { originState = it }, "Origen")
        PremiumTextField(destinationState, { destinationState = it }, "Destino / centro ITV / taller")
        // Only active drivers are offered, but the current choice is looked up among all drivers,
        // so an already chosen inactive driver still displays.
        val activeDrivers = drivers.filter { it.active }
        SimplePicker("Conductor", activeDrivers, drivers.firstOrNull { it.membershipId == driverState }, ::driverTimelineName, { driverState = it.membershipId })
        // Vehicles are matched by plate, and choosing one stores only its plate.
        SimplePicker("Vehículo", data.vehicles, data.vehicles.firstOrNull { it.plate == plateState }, { "${it.plate} · ${it.internalName}" }, { plateState = it.plate })
        PremiumTextField(notesState, { notesState = it }, "Instrucciones para el conductor", singleLine = false)
    } else {
        // The read-only summary repeats the typed values. An unknown kind falls back to an empty
        // label.
        Text("${kinds[kindState] ?: ""} · $dateState ${startState}")
        Text("$originState → $destinationState · $plateState")
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (pending) Text("Conservamos la solicitud original. Comprueba el resultado antes de crear otro encargo.")
    }
    // The local validation error and the server error are shown separately, and both can appear at
    // once.
    if (errorState.isNotBlank()) Text(errorState, color = MaterialTheme.colorScheme.error)
    if (serverError.isNotBlank()) Text(serverError, color = MaterialTheme.colorScheme.error)
}

/**
 * Supplies the text shown for each driver in the picker.
 */
private fun driverTimelineName(driver: DriverAccess): String = driver.driverName
