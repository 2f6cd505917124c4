/*
 * Describes a quote's acceptance and the service or trip group it produced.
 */
package es.rentatec.decatransportes.api

data class QuoteWorkflow(
    val accepted: Boolean,
    val acceptedRevision: Long,
    val serviceId: Long,
    val serviceReference: String,
    val serviceStatus: String,
    val serviceAvailable: Boolean,
    val acceptedAt: String,
    val tripGroupId: Long = 0L,
    val serviceIds: List<Long> = emptyList(),
    val circuitConversionAllowed: Boolean = false,
    val replanAllowed: Boolean = false,
    val replanReason: String = "",
) {
    /**
     * With a positive tripGroupId, any id in serviceIds or serviceId matches; otherwise only
     * serviceId.
     */
    fun matchesService(id: Long): Boolean =
        if (tripGroupId > 0L) id in serviceIds || id == serviceId else id == serviceId
}
