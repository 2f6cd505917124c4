/*
 * Asks the API for a monthly checkout URL for the company and returns it on the caller's thread.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess

internal fun startMonthlyCheckout(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess
): String {
    return api.createCheckoutUrl(token, company.companyId, "monthly")
}
