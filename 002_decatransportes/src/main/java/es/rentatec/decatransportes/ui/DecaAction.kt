/*
 * Wraps onDeca into a no-argument handler bound to one service.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService

internal fun decaAction(onDeca: (PassengerService) -> Unit, service: PassengerService): () -> Unit = {
    onDeca(service)
}
