/*
 * Fetches one service collaborator snapshot through the API client.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.ServiceCollaboratorSnapshot

/**
 * Passes token, company id and id to the client unchanged.
 */
internal suspend fun loadServiceCollaborator(api: DecaApiClient, token: String, companyId: Long, id: Long): ServiceCollaboratorSnapshot =
    api.serviceCollaborator(token, companyId, id)
