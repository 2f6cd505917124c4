/*
 * Initial passenger services for a circuit editor, plus a flag marking a new circuit.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService

internal data class CircuitEditSeed(
    val services: List<PassengerService>,
    val isNew: Boolean,
)
