package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.VehicleTaskPlanning
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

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
 * Receives the frozen copy of the body with company_id already set.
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
    // Taps are ignored while a request is running, when the screen is not writable, or while a
    // pending operation waits for a retry.
    if (isBusy(busy) || !writable || pending != null) return
    // Parsing the serialized body gives the request its own object, so later changes to body
    // cannot alter what is sent, and company_id always comes from the captured companyId.
    val frozen = JSONObject(body.toString()).put("company_id", companyId)
    setBusy(busy, true)
    setError(error, "")
    setMessage(message, "")
    val selectedCompany = companyId
    scope.launch {
        try {
            onMutation(frozen)
            // If another company was selected while the request ran, none of this screen's state
            // is touched, because it now shows that company.
            if (selectedCompany != readCompanyId(currentCompanyId)) return@launch
            // clear task-specific modes before the success message.
            setCreating(creating, false)
            setFinishing(finishing, null)
            setCancelling(cancelling, null)
            setDeleting(deleting, null)
            setStaleAction(staleAction, false)
            // The message depends on the body's action field. A missing or unknown action falls
            // through to the assignment message.
            val success = when (frozen.optString("action")) {
                "finish" -> "Encargo finalizado desde oficina. Se ha actualizado la agenda."
                "cancel" -> "Encargo cancelado. Ahora puedes eliminarlo del listado."
                "delete" -> "Encargo eliminado del listado."
                else -> "Encargo asignado. Aparecerá en el panel del conductor al actualizar."
            }
            setMessage(message, success)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the scope can stop the coroutine, and a cancelled
            // request is never shown as an error.
            throw e
        } catch (e: Exception) {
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
            // Busy is cleared only while the starting company is still selected. This runs after
            // success, failure or the early return above.
            if (selectedCompany == readCompanyId(currentCompanyId)) setBusy(busy, false)
        }
    }
}

/**
 * Builds the request for one task action and hands it to submit, which applies the same busy,
 * writable and company checks.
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
    // A stale action blocks every further action until a successful submit or retry clears the
    // flag.
    if (isBusy(busy) || isStaleAction(staleAction)) return
    // build the request from the latest loaded planning before showing busy;
    // an action that is no longer valid is reported and marked as stale.
    val body = try {
        // The request is built from the planning loaded at tap time. An IllegalArgumentException
        // means the task no longer allows this action.
        VehicleTaskPlanning.actionRequest(readCurrentData(currentData), task, action, key)
    } catch (e: IllegalArgumentException) {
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
    // Retry needs a pending operation and does not check writable, unlike submit.
    if (isBusy(busy) || pending == null) return
    setBusy(busy, true)
    setError(error, "")
    val selectedCompany = companyId
    scope.launch {
        try {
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
