/*
 * Returns the billing portal URL that the API client creates for this company's id and token.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

internal fun fetchBillingPortalUrl(api: DecaApiClient, token: String, company: CompanyAccess): String =
    api.createBillingPortalUrl(token, company.companyId)
