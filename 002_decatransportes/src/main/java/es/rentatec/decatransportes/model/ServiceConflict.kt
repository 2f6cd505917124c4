/*
 * Describes a clash with another service by type, id and detail.
 */
package es.rentatec.decatransportes.model

data class ServiceConflict(
    val type: String,
    val otherServiceId: Long,
    val detail: String
)
