/*
 * Same pattern as DecaServiceAction: invoking it with no arguments calls onDeca with the service
 * it was built with.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService

internal class DecaServiceAction2(
    private val onDeca: (PassengerService) -> Unit,
    private val service: PassengerService
) : () -> Unit {
    override fun invoke() {
        onDeca(service)
    }
}
