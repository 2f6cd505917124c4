/*
 * Wraps onQuote into a no-argument handler bound to one service.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService

internal fun quoteAction(onQuote: (PassengerService) -> Unit, service: PassengerService): () -> Unit = {
    onQuote(service)
}
