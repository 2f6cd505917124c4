/*
 * Fetches the billing portal URL for the company's id with the caller's token;
 * openBillingPortalAction runs it on the IO dispatcher.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess

internal suspend fun billingPortalUrlRequest(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess
): String = api.createBillingPortalUrl(token, company.companyId)
