package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.PassengerService
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
private fun ColumnScope.PendingNotice(
    pending: JSONObject,
    companyId: Long,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onRetryPending: (JSONObject?) -> Unit,
    currentCompanyId: State<Long>,
    scope: CoroutineScope,
    creating: MutableState<Boolean>,
    finishing: MutableState<PassengerService?>,
    cancelling: MutableState<PassengerService?>,
    deleting: MutableState<PassengerService?>,
    staleAction: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    Text("Operación pendiente de comprobar", fontWeight = FontWeight.Bold)
    Text("Comprueba la misma solicitud antes de crear otro encargo.")
    // Keyed on every captured value so the retry never runs with an old pending entry or company
    // id.
    val retryPending = remember(busy, pending, companyId, error, scope, onRetryPending, currentCompanyId, creating, finishing, cancelling, deleting, staleAction, message) { {
                retry(pending, companyId, scope, busy, error, onRetryPending, currentCompanyId, creating, finishing, cancelling, deleting, staleAction, message)
            } }
    // Disabled while busy so a second check cannot start before the first one finishes.
    Button(onClick = retryPending, enabled = !busy.value) {
        PendingRetryLabel()
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ActionRow(
    onRefresh: () -> Unit,
    pending: JSONObject?,
    error: MutableState<String?>,
    creating: MutableState<Boolean>,
    writable: Boolean,
    busy: MutableState<Boolean>,
) {
    // FlowRow wraps the buttons onto new lines when they do not fit in one row.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ActionRowContent(onRefresh, pending, error, creating, writable, busy)
    }
}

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
    error: MutableState<String?>,
    onRetryPending: (JSONObject?) -> Unit,
    currentCompanyId: State<Long>,
    creating: MutableState<Boolean>,
    finishing: MutableState<PassengerService?>,
    cancelling: MutableState<PassengerService?>,
    deleting: MutableState<PassengerService?>,
    staleAction: MutableState<Boolean>,
    message: MutableState<String?>,
    currentData: State<List<PassengerService>>,
    writable: Boolean,
    onMutation: (Long, JSONObject) -> Unit,
) {
    // Keyed on every captured value so the click lambda is rebuilt when any of them changes; a
    // stale lambda would act on an old pending entry, company or task list.
    val onClick = remember(matchingPending, busy, pending, companyId, error, scope, onRetryPending, currentCompanyId, creating, finishing, cancelling, deleting, staleAction, message, currentData, writable, onMutation, task, action, requestKey) { {
            onTaskAction(matchingPending, task, action, requestKey, pending, companyId, scope, busy, error, onRetryPending, currentCompanyId, creating, finishing, cancelling, deleting, staleAction, message, currentData, writable, onMutation)
        } }
    // A matching pending operation can always be rechecked; a new action needs a clean, current, writable state.
    val enabled = !busy.value && (matchingPending || (pending == null && writable && stillCurrent && !staleAction.value))
    // Only "finish" keeps the default colours; every other action, such as cancel or delete, is
    // drawn in the error colours.
    Button(onClick = onClick, enabled = enabled, colors = if (action == "finish") {
                ButtonDefaults.buttonColors()
            } else {
                ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error, contentColor = MaterialTheme.colorScheme.onError)
            }) {
        ActionButtonLabel(matchingPending, title, busy)
    }
}

private fun onTaskAction(
    matchingPending: Boolean,
    task: PassengerService,
    action: String,
    requestKey: String,
    pending: JSONObject?,
    companyId: Long,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onRetryPending: (JSONObject?) -> Unit,
    currentCompanyId: State<Long>,
    creating: MutableState<Boolean>,
    finishing: MutableState<PassengerService?>,
    cancelling: MutableState<PassengerService?>,
    deleting: MutableState<PassengerService?>,
    staleAction: MutableState<Boolean>,
    message: MutableState<String?>,
    currentData: State<List<PassengerService>>,
    writable: Boolean,
    onMutation: (Long, JSONObject) -> Unit,
) {
    // A matching pending operation is rechecked instead of submitted again, so one request is
    // never sent twice for the same task and action.
    if (matchingPending) retry(pending, companyId, scope, busy, error, onRetryPending, currentCompanyId, creating, finishing, cancelling, deleting, staleAction, message) else submitAction(busy, staleAction, currentData, error, writable, pending, companyId, scope, message, onMutation, currentCompanyId, creating, finishing, cancelling, deleting, task, action, requestKey)
}

@Composable
private fun RowScope.ActionButtonLabel(
    matchingPending: Boolean,
    title: String,
    busy: MutableState<Boolean>,
) {
    // Busy is tested first, so a running check shows its progress even on a matching pending
    // button.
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

@Composable
private fun CloseReviewButton(
    finishing: MutableState<PassengerService?>,
    cancelling: MutableState<PassengerService?>,
    deleting: MutableState<PassengerService?>,
    staleAction: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // The busy flag is not a key because the lambda never reads it; it only drives the enabled
    // state below.
    val close = remember(finishing, cancelling, deleting, staleAction) { {
                closeReview(finishing, cancelling, deleting, staleAction)
            } }
    // The review cannot be closed while an operation is running, so its state is not cleared
    // mid-request.
    TextButton(onClick = close, enabled = !busy.value) {
        CloseReviewLabel()
    }
}

@Composable
private fun TitleText(title: String) {
    Text(title)
}

private fun LazyListScope.taskItems(
    tasks: List<PassengerService>,
    error: MutableState<String?>,
    staleAction: MutableState<Boolean>,
    deleting: MutableState<PassengerService?>,
    cancelling: MutableState<PassengerService?>,
    finishing: MutableState<PassengerService?>,
    writable: Boolean,
    pending: JSONObject?,
    busy: MutableState<Boolean>,
) {
    // An empty list adds only this notice, since items() adds nothing for zero tasks.
    if (tasks.isEmpty()) {
        item { EmptyTasksNotice() }
    }
    // Lazy list keys must be unique, so taskKey has to give a distinct value for each task or the
    // list fails at runtime.
    items(tasks, key = { taskKey(it) }) { task ->
        TaskItemContent(task, error, staleAction, deleting, cancelling, finishing, writable, pending, busy)
    }
}
