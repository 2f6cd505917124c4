/*
 * Pairs a report key with the label shown for it.
 */
package es.rentatec.decatransportes.util

data class PassengerReportChoice(
    val key: String,
    val label: String
)
