/*
 * Holds a circuit name, period start and end as strings, a journey list and an operation scope.
 */
package es.rentatec.decatransportes.util

data class StandaloneRevisionForm(
    val circuitName: String,
    val periodStart: String,
    val periodEnd: String,
    val journeys: List<StandaloneRevisionJourney>,
    val operationScope: String,
)
