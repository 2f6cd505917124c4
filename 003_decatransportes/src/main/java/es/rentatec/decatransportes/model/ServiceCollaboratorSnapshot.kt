/*
 * Holds the service state a collaborator mutation is checked against and built from.
 */
package es.rentatec.decatransportes.model

import org.json.JSONObject

data class ServiceCollaboratorSnapshot(
    val companyId: Long,
    val sourceId: Long,
    val serviceRevision: String,
    val transfer: ServiceCollaboratorTransfer,
    val record: JSONObject
)
