/*
 * Runs the prepare-invoice callback while busy is set, storing any exception message as the error
 * text.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.QuoteWorkflow

internal suspend fun prepareInvoice(
    onPrepareInvoice: suspend (Long, Long) -> Unit,
    state: QuoteWorkflow,
    busy: MutableState<Boolean>,
    selectedId: MutableLongState,
    error: MutableState<String>
) {
    busy.value = true
    try {
        // Takes the first entry of serviceIds, so [7, 9] gives 7; an empty list falls back to
        // serviceId.
        onPrepareInvoice(selectedId.longValue, state.serviceIds.firstOrNull() ?: state.serviceId)
    } catch (e: Exception) {
        error.value = e.message.orEmpty()
    } finally {
        busy.value = false
    }
}
