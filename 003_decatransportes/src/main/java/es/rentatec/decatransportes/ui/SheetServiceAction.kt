package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService

/**
 * Stores one service with the onSheet callback and, when invoked with no arguments, passes that
 * service to it.
 */
internal class SheetServiceAction(
    private val onSheet: (PassengerService) -> Unit,
    private val service: PassengerService
) : () -> Unit {
    override fun invoke() {
        onSheet(service)
    }
}
