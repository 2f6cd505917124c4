/*
 * Yearly counterpart of the monthly request: the same API call with the plan string "yearly", and
 * the URL returned as is.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

internal suspend fun checkoutUrlYearly(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
): String {
    return api.createCheckoutUrl(token, company.companyId, "yearly")
}
