/*
 * Immutable record of one allowance entry, holding copies of its driver and service details
 * alongside concept, quantity, total and status text.
 */
package es.rentatec.decatransportes.ui

internal data class AllowanceEntry(
    val id: Long,
    val driverId: Long,
    val driver: String,
    val serviceId: Long,
    val serviceReference: String,
    val serviceDate: String,
    val serviceOrigin: String,
    val serviceDestination: String,
    val date: String,
    val concept: String,
    val unit: String,
    val quantity: String,
    val total: Long,
    val status: String,
    val note: String,
    val reason: String,
    val revision: String,
    val correctionCount: Int,
    val correctionReason: String,
)
