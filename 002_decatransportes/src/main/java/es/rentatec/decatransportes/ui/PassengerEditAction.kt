/*
 * Holds one service and passes it to onEdit when invoked with no arguments.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService

internal class PassengerEditAction(
    private val onEdit: (PassengerService) -> Unit,
    private val service: PassengerService
) : () -> Unit {

    override fun invoke() {
        onEdit(service)
    }
}
