/*
 * Passes token, company id and plan string unchanged to the truck API's createCheckoutUrl.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess

suspend fun checkoutUrl(api: TruckApiClient, token: String, company: TruckCompanyAccess, plan: String) =
    api.createCheckoutUrl(token, company.companyId, plan)
