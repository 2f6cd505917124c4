/*
 * Deletes a service through the API client under the company's id, returning its response text.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

suspend fun deleteServiceCall(api: DecaApiClient, token: String, company: CompanyAccess, id: Long): String =
    api.deleteService(token, company.companyId, id)
