/*
 * Requests a billing portal URL for the company's id with the given token and returns it
 * unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess

fun billingPortalUrl(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
): String {

    return api.createBillingPortalUrl(token, company.companyId)

}
