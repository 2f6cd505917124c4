/*
 * Requests a checkout URL for the company's monthly plan, passing the token through to the API
 * client.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess

internal suspend fun monthlyCheckoutUrl(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess
): String = api.createCheckoutUrl(token, company.companyId, "monthly")
