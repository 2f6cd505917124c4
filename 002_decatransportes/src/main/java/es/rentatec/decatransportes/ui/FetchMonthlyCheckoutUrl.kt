/*
 * Requests a checkout URL for the company by passing the fixed period "monthly" to
 * createCheckoutUrl.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

internal suspend fun fetchMonthlyCheckoutUrl(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess
): String = api.createCheckoutUrl(token, company.companyId, "monthly")
