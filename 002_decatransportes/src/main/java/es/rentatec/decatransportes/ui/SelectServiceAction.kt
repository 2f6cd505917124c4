/*
 * Builds a no-argument callback that passes the given service to the selection handler.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService

private fun selectServiceAction(onSelect: (PassengerService) -> Unit, service: PassengerService): () -> Unit {
    return { onSelect(service) }
}
