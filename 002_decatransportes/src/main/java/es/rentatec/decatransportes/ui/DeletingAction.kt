/*
 * Returns a deferred handler; invoking it stores the service in deletingState, and building it
 * changes nothing.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.model.PassengerService

internal fun deletingAction(service: PassengerService, deletingState: MutableState<PassengerService?>): () -> Unit = {
    deletingState.value = service
}
