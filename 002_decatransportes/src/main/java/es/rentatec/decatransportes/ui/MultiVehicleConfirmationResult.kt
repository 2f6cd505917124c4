/*
 * Bundles the outcome of a multi-vehicle confirmation: the passenger operations data, the DECA
 * documents, and the services that became newly confirmed.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService

data class MultiVehicleConfirmationResult(
    val operations: PassengerOpsData,
    val documents: List<DecaDocument>,
    val newlyConfirmed: List<PassengerService>
)
