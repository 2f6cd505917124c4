/*
 * Returns a deferred handler that writes the given service into invoicingState each time it is
 * invoked.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.model.PassengerService

internal fun invoicingAction(service: PassengerService, invoicingState: MutableState<PassengerService?>): () -> Unit = {
    invoicingState.value = service
}
