/*
 * Forwards a service deletion for the company's companyId to the API client and returns the
 * server's message text.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

internal suspend fun deleteServiceResult(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    id: Long,
): String = api.deleteService(token, company.companyId, id)
