/*
 * Records legal acceptance for the company, then fetches the session again so the caller gets the
 * updated company access.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckSession

internal fun acceptLegalAndReload(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess
): TruckSession {
    api.acceptLegal(token, company.companyId)
    return api.me(token)
}
