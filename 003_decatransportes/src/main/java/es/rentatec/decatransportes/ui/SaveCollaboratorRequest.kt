/*
 * Sends a collaborator mutation through the API client and returns the resulting record, without
 * switching dispatcher or catching failures.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CollaboratorMutation
import es.rentatec.decatransportes.model.CompanyCollaborator

internal suspend fun saveCollaboratorRequest(
    api: DecaApiClient,
    token: String,
    mutation: CollaboratorMutation,
): CompanyCollaborator = api.mutateCollaborator(token, mutation)
