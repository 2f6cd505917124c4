/*
 * Holds one circuit leg's schedule, route, loaded flag, distance and duration.
 */
package es.rentatec.decatransportes.util

data class CircuitLegPlan(
    val date: String,
    val startTime: String,
    val endTime: String,
    val origin: String,
    val destination: String,
    val loaded: Boolean,
    val km: Double,
    val durationSeconds: Long = 0
)
