/*
 * These helpers send passenger-service changes for the selected company and mirror progress,
 * errors and outcome messages into Compose state. submitAction builds a cancel or delete request
 * from the latest data and hands it to submit, which stamps the company and runs the change in a
 * coroutine; retry re-runs the pending operation instead. All three share busy as a one-at-a-time
 * guard and ignore outcomes once a different company is selected. A success clears staleAction,
 * while a structured 409 rejection sets it, which makes submitAction refuse further actions.
 */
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

private fun submit(
    writable: Boolean,
    pending: JSONObject?,
    companyId: Long,
    currentCompanyId: State<Long>,
    scope: CoroutineScope,
    creating: MutableState<Boolean>,
    cancelling: MutableState<PassengerService?>,
    deleting: MutableState<PassengerService?>,
    busy: MutableState<Boolean>,
    staleAction: MutableState<Boolean>,
    error: MutableState<String>,
    message: MutableState<String>,
    body: JSONObject,
    onMutation: suspend (JSONObject) -> Unit
) {
    // Nothing starts while a call is running, while writes aren't allowed, or while a pending
    // operation is waiting for retry.
    if (busy.value || !writable || pending != null) return
    val requestedCompanyId = companyId
    // Rebuilding from the string form gives a separate object, so adding company_id leaves the
    // caller's body unchanged.
    val request = JSONObject(body.toString()).put("company_id", requestedCompanyId)
    // busy is set before launching, so a second tap before the coroutine runs is already rejected
    // by the guard above.
    busy.value = true; error.value = ""; message.value = ""
    scope.launch {
        try {
            onMutation(request)
            // Results for a company that is no longer selected are ignored.
            if (requestedCompanyId != currentCompanyId.value) return@launch
            creating.value = false
            cancelling.value = null
            deleting.value = null
            staleAction.value = false
            // optString returns "" for a missing action, so any request other than cancel or
            // delete gets the assignment message.
            message.value = when (request.optString("action")) {
                "cancel" -> "Encargo cancelado. Ahora puedes eliminarlo del listado."
                "delete" -> "Encargo eliminado del listado."
                else -> "Encargo asignado. Aparecerá en el panel del conductor al actualizar."
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the coroutine ends normally instead of showing the
            // cancellation as an error.
            throw cancelled
        } catch (mutationFailure: Exception) {
            if (requestedCompanyId == currentCompanyId.value) {
                // Only cancel or delete requests that the API rejects with a structured 409 are
                // marked stale; other failures only show their message.
                if (request.optString("action") in setOf("cancel", "delete") &&
                    mutationFailure is DecaApiException && mutationFailure.structuredRejection &&
                    mutationFailure.status == 409
                ) {
                    staleAction.value = true
                }
                error.value = mutationFailure.message
                    ?: "No se pudo comprobar el encargo. Conserva la operación pendiente."
            }
        } finally {
            // busy is reset only for the same company, like every other state change here.
            if (requestedCompanyId == currentCompanyId.value) busy.value = false
        }
    }
}

private fun submitAction(
    writable: Boolean,
    pending: JSONObject?,
    currentData: State<PassengerOpsData>,
    companyId: Long,
    currentCompanyId: State<Long>,
    scope: CoroutineScope,
    error: MutableState<String>,
    creating: MutableState<Boolean>,
    cancelling: MutableState<PassengerService?>,
    deleting: MutableState<PassengerService?>,
    busy: MutableState<Boolean>,
    staleAction: MutableState<Boolean>,
    message: MutableState<String>,
    task: PassengerService,
    action: String,
    key: String,
    onMutation: suspend (JSONObject) -> Unit
) {
    // submit never reads staleAction, so this is the check that stops further cancel or delete
    // attempts.
    if (busy.value || staleAction.value) return
    submit(
        writable, pending, companyId, currentCompanyId, scope, creating, cancelling, deleting,
        busy, staleAction, error, message,
        try {
            // If building the request from the current data throws IllegalArgumentException, the
            // message is shown, the action is marked stale, and the return leaves submitAction
            // without calling submit.
            VehicleTaskPlanning.actionRequest(currentData.value, task, action, key)
        } catch (stale: IllegalArgumentException) {
            error.value = stale.message ?: ""
            staleAction.value = true
            return
        },
        onMutation
    )
}

private fun retry(
    pending: JSONObject?,
    companyId: Long,
    currentCompanyId: State<Long>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    creating: MutableState<Boolean>,
    cancelling: MutableState<PassengerService?>,
    deleting: MutableState<PassengerService?>,
    staleAction: MutableState<Boolean>,
    message: MutableState<String>,
    retryPending: suspend () -> Unit
) {
    // Unlike submit, retry needs a pending operation and checks neither writable nor staleAction.
    if (busy.value || pending == null) return
    val requestedCompanyId = companyId
    busy.value = true; error.value = ""
    scope.launch {
        try {
            retryPending()
            // Results for a company that is no longer selected are ignored.
            if (requestedCompanyId != currentCompanyId.value) return@launch
            creating.value = false
            cancelling.value = null
            deleting.value = null
            staleAction.value = false
            message.value = "Operación comprobada y agenda actualizada."
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (retryFailure: Exception) {
            if (requestedCompanyId == currentCompanyId.value) {
                // Here any structured 409 marks the state stale, whatever the pending operation's
                // action was.
                if (retryFailure is DecaApiException && retryFailure.structuredRejection &&
                    retryFailure.status == 409
                ) {
                    staleAction.value = true
                }
                error.value = retryFailure.message ?: "No se pudo comprobar la operación pendiente."
            }
        } finally {
            if (requestedCompanyId == currentCompanyId.value) busy.value = false
        }
    }
}
