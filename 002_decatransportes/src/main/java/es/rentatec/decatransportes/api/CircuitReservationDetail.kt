/*
 * Pairs a circuit revision with its reservation record, which may be absent.
 */
package es.rentatec.decatransportes.api

data class CircuitReservationDetail(
    val companyId: Long,
    val groupId: Long,
    val circuitRevision: String,
    val reservation: CircuitReservationRecord?
)
