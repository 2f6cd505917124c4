/*
 * Deletes service id for the given company by passing the token and the company's companyId to the
 * API, returning its string result.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

internal suspend fun deleteCompanyService(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    id: Long
): String = api.deleteService(token, company.companyId, id)
