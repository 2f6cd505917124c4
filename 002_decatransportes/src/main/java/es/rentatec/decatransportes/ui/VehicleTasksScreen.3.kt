/*
 * Builds the Compose pieces of the vehicle task screen: a refresh row, a section for checking a
 * pending operation, one card per task and the buttons of the cancel or delete review. None of
 * these functions owns state; the shared MutableState holders are passed in and changed directly.
 * A task card opens a review by storing its task in cancelling or deleting, and closeReview clears
 * both again. While a pending JSONObject is present, new submissions and card actions stay
 * disabled, so the recorded request has to be checked with retry first.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.PassengerService
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
private fun sectionTitle(title: String) {
    Text(title, fontWeight = FontWeight.Bold)
}

/**
 * The refresh button is disabled while busy is true and shows a progress label. The second button
 * is chosen in order: with a pending operation it shows the pending label; otherwise it appears
 * only when writable is true or an error is set, and its label follows creating. Both variants are
 * rendered with enabled = false.
 */
@Composable
private fun refreshRow(
    onRefresh: () -> Unit,
    pending: JSONObject?,
    error: MutableState<String?>,
    creating: MutableState<Boolean>,
    writable: Boolean,
    busy: MutableState<Boolean>,
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onRefresh, enabled = !busy.value) {
            Text(if (busy.value) "Actualizando…" else "Actualizar")
        }
        if (pending != null) {
            Button(onClick = {}, enabled = false) {
                Text("Operación pendiente")
            }
        } else if (writable || error.value != null) {
            Button(onClick = {}, enabled = false) {
                Text(if (creating.value) "Creando…" else "Crear traslado")
            }
        }
    }
}

/**
 * Shown only with a non-null pending request. It hands that request, the company ids and every
 * review holder to retry, and its button is locked while busy is true so the same check cannot
 * start twice.
 */
@Composable
private fun ColumnScope.pendingCheckSection(
    busy: MutableState<Boolean>,
    pending: JSONObject,
    companyId: Long,
    error: MutableState<String?>,
    scope: CoroutineScope,
    onRetryPending: (JSONObject) -> Unit,
    currentCompanyId: State<Long>,
    creating: MutableState<Boolean>,
    cancelling: MutableState<PassengerService?>,
    deleting: MutableState<PassengerService?>,
    staleAction: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    Text("Operación pendiente de comprobar", fontWeight = FontWeight.Bold)
    Text("Comprueba la misma solicitud antes de crear otro encargo.")
    Button(
        onClick = {
            retry(
                pending = pending,
                companyId = companyId,
                scope = scope,
                busy = busy,
                error = error,
                onRetryPending = onRetryPending,
                currentCompanyId = currentCompanyId,
                creating = creating,
                cancelling = cancelling,
                deleting = deleting,
                staleAction = staleAction,
                message = message,
            )
        },
        enabled = !busy.value,
    ) {
        pendingRetryLabel()
    }
}

// Retries the pending request when it belongs to this task; otherwise submits the reviewed action.
@Composable
private fun reviewButton(
    matchingPending: Boolean,
    busy: MutableState<Boolean>,
    pending: JSONObject?,
    companyId: Long,
    error: MutableState<String?>,
    scope: CoroutineScope,
    onRetryPending: (JSONObject) -> Unit,
    currentCompanyId: State<Long>,
    creating: MutableState<Boolean>,
    cancelling: MutableState<PassengerService?>,
    deleting: MutableState<PassengerService?>,
    staleAction: MutableState<Boolean>,
    message: MutableState<String?>,
    currentData: State<*>,
    writable: Boolean,
    onMutation: (suspend (String) -> Unit)?,
    task: PassengerService,
    listAction: String,
    listKey: String,
    taskActionStillCurrent: Boolean,
    title: String,
) {
    // A matching pending request enables the button whatever writable or staleAction hold, so the
    // check is always reachable. Otherwise all four conditions must hold: no pending request,
    // writable, taskActionStillCurrent and not stale. For example, a pending request that belongs
    // to another task leaves matchingPending false and pending non-null, so the button is
    // disabled.
    Button(
        onClick = {
            if (matchingPending) {
                retry(
                    pending = pending,
                    companyId = companyId,
                    scope = scope,
                    busy = busy,
                    error = error,
                    onRetryPending = onRetryPending,
                    currentCompanyId = currentCompanyId,
                    creating = creating,
                    cancelling = cancelling,
                    deleting = deleting,
                    staleAction = staleAction,
                    message = message,
                )
            } else {
                submitAction(
                    busy = busy,
                    staleAction = staleAction,
                    currentData = currentData,
                    error = error,
                    writable = writable,
                    pending = pending,
                    companyId = companyId,
                    scope = scope,
                    message = message,
                    onMutation = onMutation,
                    currentCompanyId = currentCompanyId,
                    creating = creating,
                    cancelling = cancelling,
                    deleting = deleting,
                    task = task,
                    action = listAction,
                    requestKey = listKey,
                )
            }
        },
        enabled = !busy.value && (
            matchingPending ||
                (pending == null && writable && taskActionStillCurrent && !staleAction.value)
            ),
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.error,
            contentColor = MaterialTheme.colorScheme.onError,
        ),
    ) {
        // busy is tested first, so a running action shows the checking label even when a different
        // title was passed in.
        Text(if (busy.value) "Comprobando…" else if (matchingPending) "Comprobar operación" else title)
    }
}

/**
 * Both review targets are cleared together, so neither the cancel review nor the delete review
 * stays open. Resetting staleAction also re-enables the task card buttons, because TaskCard counts
 * staleAction as a reason to disable them.
 */
private fun closeReview(
    cancelling: MutableState<PassengerService?>,
    deleting: MutableState<PassengerService?>,
    staleAction: MutableState<Boolean>,
) {
    cancelling.value = null
    deleting.value = null
    staleAction.value = false
}

@Composable
private fun cancelButton(
    busy: MutableState<Boolean>,
    cancelling: MutableState<PassengerService?>,
    deleting: MutableState<PassengerService?>,
    staleAction: MutableState<Boolean>,
) {
    // Closing is blocked while busy is true, so the review cannot disappear while its action is
    // still running.
    TextButton(
        onClick = {
            closeReview(cancelling, deleting, staleAction)
        },
        enabled = !busy.value,
    ) {
        cancelLabel()
    }
}

@Composable
private fun reviewTitle(title: String) {
    Text(title)
}

@Composable
private fun pendingRetryLabel() {
    Text("Comprobar operación")
}

@Composable
private fun cancelLabel() {
    Text("Cancelar")
}

private fun LazyListScope.tasksItems(
    tasks: List<PassengerService>,
    error: MutableState<String?>,
    staleAction: MutableState<Boolean>,
    deleting: MutableState<PassengerService?>,
    cancelling: MutableState<PassengerService?>,
    writable: Boolean,
    pending: JSONObject?,
    busy: MutableState<Boolean>,
) {
    // The empty message is its own list item. The items call that follows adds nothing for an
    // empty list, so only the message is shown.
    if (tasks.isEmpty()) {
        item {
            emptyTasksMessage()
        }
    }
    // Lazy list keys must be unique within the list. Tasks with a blank id depend on the combined
    // fallback fields in taskKey being different from each other.
    items(tasks, key = { it.taskKey() }) { task ->
        TaskCard(
            task = task,
            error = error,
            staleAction = staleAction,
            deleting = deleting,
            cancelling = cancelling,
            writable = writable,
            pending = pending,
            busy = busy,
        )
    }
}

@Composable
private fun emptyTasksMessage() {
    Column {
        sectionTitle("No hay traslados")
        Text("Pulsa Actualizar para comprobar de nuevo.")
    }
}

@Composable
private fun TaskCard(
    task: PassengerService,
    error: MutableState<String?>,
    staleAction: MutableState<Boolean>,
    deleting: MutableState<PassengerService?>,
    cancelling: MutableState<PassengerService?>,
    writable: Boolean,
    pending: JSONObject?,
    busy: MutableState<Boolean>,
) {
    // Any one condition disables both actions on every card: an operation running, a read-only
    // list, an unchecked pending request or a stale review.
    val disabled = busy.value || !writable || pending != null || staleAction.value
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(task.title(), fontWeight = FontWeight.Bold)
            // A blank route or passenger label adds no Text at all, so the card does not show
            // empty lines.
            task.route.takeIf { it.isNotBlank() }?.let { Text(it) }
            task.paxLabel.takeIf { it.isNotBlank() }?.let { Text(it) }
            Text("${task.hour} · ${task.direction} · ${task.status}")
            if (task.assignedBus.isNotBlank()) {
                Text("Autobús asignado: ${task.assignedBus}")
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The old error is cleared before the review opens, so a message from an earlier
                // action does not appear beside the new review.
                Button(
                    onClick = {
                        error.value = null
                        cancelling.value = task
                    },
                    enabled = !disabled,
                ) {
                    Text("Cancelar traslado")
                }
                Button(
                    onClick = {
                        error.value = null
                        deleting.value = task
                    },
                    enabled = !disabled,
                ) {
                    Text("Eliminar")
                }
            }
        }
    }
}

/**
 * The fallback runs in order: student, then client with null treated as empty, then the literal
 * word. For example, a blank student and a null client give "Traslado".
 */
private fun PassengerService.title(): String = student.ifBlank { client.orEmpty() }.ifBlank { "Traslado" }

/**
 * A non-blank id is used as it is. Otherwise the fields are joined with dashes, for example route
 * "A", hour "9:00", direction "IDA", pasajeros 3 and status "OK" give "A-9:00-IDA-3-OK".
 */
private fun PassengerService.taskKey(): Any = id.ifBlank { "$route-$hour-$direction-${pasajeros}-$status" }
