/*
 * Wraps onSheet into a no-argument handler bound to one service.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService

internal fun sheetAction(onSheet: (PassengerService) -> Unit, service: PassengerService): () -> Unit = {
    onSheet(service)
}
