/*
 * Asks the API for a checkout URL for the company on the "monthly" plan and returns it unchanged.
 * Client exceptions propagate.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

internal suspend fun checkoutUrlMonthly(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
): String {
    return api.createCheckoutUrl(token, company.companyId, "monthly")
}
