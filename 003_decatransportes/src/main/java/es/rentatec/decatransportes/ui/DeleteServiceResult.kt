/*
 * Deletes one service for a company through the API client and returns the client's string
 * response unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

private suspend fun deleteServiceResult(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    id: Long
): String = api.deleteService(token, company.companyId, id)
