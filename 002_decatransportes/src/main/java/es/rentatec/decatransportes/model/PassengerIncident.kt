/*
 * Immutable record of a passenger-service incident, tied to a service, vehicle plate and driver
 * membership, with severity, status, cost and resolution.
 */
package es.rentatec.decatransportes.model

import java.time.LocalDate

/**
 * Only id is required; date is set to the current ISO date (yyyy-MM-dd) each time an instance is
 * built, numeric link fields default to 0, and canContinue stays null unless given.
 */
data class PassengerIncident(
    val id: Long,
    val date: String = LocalDate.now().toString(),
    val serviceId: Long = 0,
    val vehiclePlate: String = "",
    val driverMembershipId: Long = 0,
    val title: String = "",
    val description: String = "",
    val severity: IncidentSeverity = IncidentSeverity.MEDIUM,
    val status: IncidentStatus = IncidentStatus.OPEN,
    val cost: Double = 0.0,
    val resolution: String = "",
    val serverId: Long = 0,
    val decaDocumentId: Long = 0,
    val incidentType: String = "other",
    val canContinue: Boolean? = null,
    val source: String = "local",
    val reportedAt: String = "",
    val driverName: String = ""
)
