/*
 * Stores one passenger service with the onDeca callback and, when invoked without arguments,
 * passes that same service to it.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService

internal class DecaServiceAction(
    private val onDeca: (PassengerService) -> Unit,
    private val service: PassengerService
) : () -> Unit {
    override fun invoke() {
        onDeca(service)
    }
}
