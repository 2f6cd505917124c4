/*
 * Requests a "yearly" checkout URL from the API client for the company's ID and token; may return
 * null.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess

internal suspend fun yearlyCheckoutUrl(api: TruckApiClient, token: String, company: TruckCompanyAccess): String? {
    return api.createCheckoutUrl(token, company.companyId, "yearly")
}
