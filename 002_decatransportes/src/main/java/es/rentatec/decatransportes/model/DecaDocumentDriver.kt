/*
 * Immutable record of a driver's membership id, name and DNI.
 */
package es.rentatec.decatransportes.model

data class DecaDocumentDriver(
    val membershipId: Long,
    val name: String,
    val dni: String,
)
