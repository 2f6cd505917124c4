/*
 * Returns a deferred handler that writes the given service into finishingState each time it is
 * invoked.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.model.PassengerService

internal fun finishingAction(service: PassengerService, finishingState: MutableState<PassengerService?>): () -> Unit = {
    finishingState.value = service
}
