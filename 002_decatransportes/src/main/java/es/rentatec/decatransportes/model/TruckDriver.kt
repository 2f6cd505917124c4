/*
 * Immutable record of one driver's membership, identity, contact details and access status.
 */
package es.rentatec.decatransportes.model

data class TruckDriver(
    val membershipId: Long,
    val driverName: String,
    val dni: String,
    val phone: String,
    val email: String,
    val active: Boolean,
    val accessReady: Boolean,
    val inviteExpiresAt: String,
)
