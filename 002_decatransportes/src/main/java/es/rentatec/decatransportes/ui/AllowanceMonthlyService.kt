/*
 * Immutable value for one service entry, with its date, times, route and status kept as plain
 * strings.
 */
package es.rentatec.decatransportes.ui

internal data class AllowanceMonthlyService(
    val id: Long,
    val reference: String,
    val date: String,
    val start: String,
    val end: String,
    val origin: String,
    val destination: String,
    val status: String,
)
