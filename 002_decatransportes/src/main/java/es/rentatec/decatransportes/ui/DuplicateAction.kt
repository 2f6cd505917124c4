/*
 * Returns a handler that puts duplicateService's result, not the service itself, into editingState
 * when invoked.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.model.PassengerService

internal fun duplicateAction(service: PassengerService, editingState: MutableState<PassengerService?>): () -> Unit = {
    editingState.value = duplicateService(service)
}
