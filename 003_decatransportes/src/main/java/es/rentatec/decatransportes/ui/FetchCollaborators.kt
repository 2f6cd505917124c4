/*
 * Loads the collaborator list for one company by delegating to the API client with the given
 * token.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyCollaborator

internal suspend fun fetchCollaborators(
    api: DecaApiClient,
    token: String,
    companyId: Long,
): List<CompanyCollaborator> = api.companyCollaborators(token, companyId)
