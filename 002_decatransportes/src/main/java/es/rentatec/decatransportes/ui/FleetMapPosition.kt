/*
 * Holds one driver's timestamped vehicle fix and judges whether the map can use it and whether it
 * is current.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.util.FleetMapProjection
import java.time.Duration
import java.time.Instant

data class FleetMapPosition(
    val serviceSourceId: Long,
    val driverMembershipId: Long,
    val driverLabel: String,
    val vehiclePlate: String,
    val latitude: Double,
    val longitude: Double,
    val recordedAt: Instant,
    val heading: Double? = null
) {
    /**
     * A fix counts only if validFix accepts its coordinates and its time lies between 24 hours
     * before now and 60 seconds after.
     */
    fun usable(now: Instant): Boolean = FleetMapProjection.validFix(latitude, longitude) &&
        !recordedAt.isAfter(now.plusSeconds(60)) &&
        !recordedAt.isBefore(now.minusSeconds(24 * 60 * 60))

    /**
     * Adds a 120-second age limit: a fix 100 s old is fresh, one 121 s old is not, and a future
     * fix gives negative seconds yet passes.
     */
    fun fresh(now: Instant): Boolean = usable(now) &&
        Duration.between(recordedAt, now).seconds <= 120
}
