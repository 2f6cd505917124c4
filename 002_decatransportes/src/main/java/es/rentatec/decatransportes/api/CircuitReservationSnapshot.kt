/*
 * A completed reservation listing for one company, as built by the page collector.
 */
package es.rentatec.decatransportes.api

data class CircuitReservationSnapshot(
    val companyId: Long,
    val records: List<CircuitReservationRecord>,
)
