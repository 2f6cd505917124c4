/*
 * Describes a service's current collaborator transfer; a release requires it to be active.
 */
package es.rentatec.decatransportes.model

data class ServiceCollaboratorTransfer(
    val active: Boolean,
    val revision: Long,
    val collaboratorId: Long,
    val collaboratorName: String,
    val priceText: String
)
