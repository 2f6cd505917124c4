/*
 * Pairs a start string with an end string as one immutable value compared field by field.
 */
package es.rentatec.decatransportes.util

data class OccupancyLeg(
    val start: String,
    val end: String
)
