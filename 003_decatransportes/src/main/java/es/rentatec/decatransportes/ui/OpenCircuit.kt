/*
 * Runs the open-circuit callback with the workflow's trip group and service ids, keeping busy true
 * until the callback returns or throws.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.QuoteWorkflow

internal suspend fun openCircuit(
    onOpenCircuit: suspend (Long, List<Long>) -> Unit,
    state: QuoteWorkflow,
    busy: MutableState<Boolean>,
    error: MutableState<String>
) {
    busy.value = true
    try {
        onOpenCircuit(state.tripGroupId, state.serviceIds)
    } catch (e: Exception) {
        // A null exception message is stored as an empty string.
        error.value = e.message.orEmpty()
    } finally {
        busy.value = false
    }
}
