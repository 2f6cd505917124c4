/*
 * Bundles a group id, status and reservation segments, with an optional trip name and journey
 * days.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.api.CircuitReservationSegment

data class CircuitReservationDay(
    val groupId: Long,
    val status: String,
    val segments: List<CircuitReservationSegment>,
    val tripName: String = "",
    val journeyDays: Set<String>? = null
)
