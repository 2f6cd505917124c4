/*
 * Deletes a service via the API client under the company's ID, returning its string reply.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

internal suspend fun deleteServiceRequest(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    id: Long
): String = api.deleteService(token, company.companyId, id)
