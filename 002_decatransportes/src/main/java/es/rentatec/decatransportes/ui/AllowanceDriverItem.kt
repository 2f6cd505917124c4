/*
 * Pairs a driver's id and name with that driver's allowance entries.
 */
package es.rentatec.decatransportes.ui

internal data class AllowanceDriverItem(
    val id: Long,
    val name: String,
    val active: Boolean?,
    val entries: List<AllowanceEntry>,
)
