/*
 * One reservation group with its revisions, status and resource segments, plus an optional trip
 * name and journey days.
 */
package es.rentatec.decatransportes.api

data class CircuitReservationRecord(
    val groupId: Long,
    val revision: String,
    val circuitRevision: String,
    val status: String,
    val segments: List<CircuitReservationSegment>,
    val tripName: String = "",
    val journeyDays: Set<String>? = null,
)
