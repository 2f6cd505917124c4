/*
 * Holds one driver's reported position for a service, with optional accuracy, heading and speed,
 * plus separate capture and receipt instants.
 */
package es.rentatec.decatransportes.model

import java.time.Instant

data class FleetLocation(
    val serviceId: Long,
    val serviceSourceId: Long,
    val driverMembershipId: Long,
    val driverName: String,
    val vehiclePlate: String,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double?,
    val heading: Double?,
    val speed: Double?,
    val capturedAt: Instant,
    val receivedAt: Instant,
)
