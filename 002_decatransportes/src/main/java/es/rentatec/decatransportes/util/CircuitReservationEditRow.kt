/*
 * Immutable reservation row of text fields plus a selection flag, compared by value.
 */
package es.rentatec.decatransportes.util

data class CircuitReservationEditRow(
    val type: String,
    val id: String,
    val label: String,
    val start: String,
    val end: String,
    val selected: Boolean,
)
