/*
 * Pairs a DecaDocument with its PassengerOpsData as one value.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerOpsData

data class GeneratedServiceDeca(
    val document: DecaDocument,
    val operations: PassengerOpsData,
)
