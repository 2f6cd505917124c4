/*
 * Immutable grouping of allowance data: an enabled flag, concepts, entries and a service list,
 * plus two integer version fields, a boolean flag and an integer offset.
 */
package es.rentatec.decatransportes.ui

internal data class AllowanceSnapshot(
    val enabled: Boolean,
    val concepts: List<AllowanceConcept>,
    val entries: List<AllowanceEntry>,
    val correctionsVersion: Int,
    val servicesVersion: Int,
    val services: List<AllowanceMonthlyService>,
    val servicesMore: Boolean,
    val nextOffset: Int,
)
