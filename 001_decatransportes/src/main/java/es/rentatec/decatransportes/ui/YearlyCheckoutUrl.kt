/*
 * Returns the company's yearly checkout URL; any API error propagates to the caller.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

internal suspend fun yearlyCheckoutUrl(api: DecaApiClient, token: String, company: CompanyAccess): String {
    return api.createCheckoutUrl(token, company.companyId, "yearly")
}
