/*
 * Builds a no-argument callback that passes the given service to the open handler.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService

private fun openServiceAction(onOpenService: (PassengerService) -> Unit, service: PassengerService): () -> Unit {
    return { onOpenService(service) }
}
