/*
 * Immutable driver access record; invite expiry and pending email default to empty strings.
 */
package es.rentatec.decatransportes.model

data class DriverAccess(
    val membershipId: Long,
    val driverName: String,
    val dni: String,
    val email: String,
    val active: Boolean,
    val accessReady: Boolean,
    val inviteExpiresAt: String = "",
    val pendingEmail: String = "",
)
