package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

/**
 * Only the company id from the access record is sent with the token.
 */
internal fun checkCanariasSupport(api: DecaApiClient, token: String, company: CompanyAccess) {
    api.ensureCanariasSupported(token, company.companyId)
}
