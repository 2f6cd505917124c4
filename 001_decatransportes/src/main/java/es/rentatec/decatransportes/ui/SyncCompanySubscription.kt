/*
 * Asks the API client to sync this company's subscription and returns its string result unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

internal fun syncCompanySubscription(api: DecaApiClient, token: String, company: CompanyAccess): String =
    api.syncSubscription(token, company.companyId)
