/*
 * Calls documentsPage with the company's id and the fixed values 0 and 100.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

suspend fun firstDocumentsPage(api: DecaApiClient, token: String, company: CompanyAccess) =
    api.documentsPage(token, company.companyId, 0, 100)
