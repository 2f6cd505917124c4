/*
 * Holds one incident record as immutable values, keeping every date and timestamp as an unparsed
 * String.
 */
package es.rentatec.decatransportes.model

/**
 * As a data class, equals, hashCode and copy use all fields; canContinue is the only field that
 * may be null.
 */
data class RemoteIncident(
    val id: Long,
    val companyId: Long,
    val driverMembershipId: Long,
    val driverName: String,
    val decaDocumentId: Long,
    val vehiclePlate: String,
    val incidentType: String,
    val title: String,
    val description: String,
    val severity: String,
    val canContinue: Boolean?,
    val status: String,
    val cost: Double,
    val resolution: String,
    val source: String,
    val createdAt: String,
    val updatedAt: String,
    val resolvedAt: String,
    val decaFechaServicio: String,
    val decaOrigen: String,
    val decaDestino: String
)
