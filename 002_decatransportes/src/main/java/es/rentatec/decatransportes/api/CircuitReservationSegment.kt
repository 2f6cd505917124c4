/*
 * One resource booking within a reservation, with its start and end kept as strings.
 */
package es.rentatec.decatransportes.api

data class CircuitReservationSegment(
    val resourceType: String,
    val resourceId: String,
    val startAt: String,
    val endAt: String,
)
