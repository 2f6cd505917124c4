/*
 * Holds one service record as immutable values: dates, times and states stay unparsed strings, and
 * identifiers are Long.
 */
package es.rentatec.decatransportes.model

/**
 * Every property is required and non-null, so each one must be supplied, and data-class equality
 * compares all twenty-one.
 */
data class RemoteService(
    val id: Long,
    val sourceId: Long,
    val reference: String,
    val status: String,
    val date: String,
    val startTime: String,
    val endTime: String,
    val clientName: String,
    val clientTaxId: String,
    val origin: String,
    val destination: String,
    val vehiclePlate: String,
    val driverMembershipId: Long,
    val driverName: String,
    val decaDocumentId: Long,
    val driverState: String,
    val seenAt: String,
    val startedAt: String,
    val finishedAt: String,
    val finalMileageKm: Int,
    val updatedAt: String,
)
