/*
 * Holds one record linking a part and an order with a quantity delta, unit cost and reason.
 */
package es.rentatec.decatransportes.model

data class WorkshopMovement(
    val id: Long,
    val partId: Long,
    val partName: String,
    val orderId: Long,
    val delta: Int,
    val unitCost: String,
    val reason: String,
    val createdAt: String,
)
