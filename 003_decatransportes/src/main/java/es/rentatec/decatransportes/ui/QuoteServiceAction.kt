/*
 * Stores one service with the onQuote callback and, when invoked with no arguments, passes that
 * service to it.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService

internal class QuoteServiceAction(
    private val onQuote: (PassengerService) -> Unit,
    private val service: PassengerService
) : () -> Unit {
    override fun invoke() {
        onQuote(service)
    }
}
