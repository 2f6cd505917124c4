/*
 * Bundles a company's parts, orders and movements with count fields and a truncated flag; no
 * property has a default.
 */
package es.rentatec.decatransportes.model

data class WorkshopSnapshot(
    val companyId: Long,
    val parts: List<WorkshopPart>,
    val orders: List<WorkshopOrder>,
    val movements: List<WorkshopMovement>,
    val partCount: Int,
    val orderCount: Int,
    val truncated: Boolean,
)
