/*
 * Asks the API client for the company's billing portal URL using its ID and token; may return
 * null.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess

internal suspend fun billingPortalUrl(api: TruckApiClient, token: String, company: TruckCompanyAccess): String? {
    return api.createBillingPortalUrl(token, company.companyId)
}
