/*
 * Same request as the monthly one but with the yearly plan string; being private, it is callable
 * only within this file.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess

private suspend fun yearlyCheckoutUrl(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess
): String = api.createCheckoutUrl(token, company.companyId, "yearly")
