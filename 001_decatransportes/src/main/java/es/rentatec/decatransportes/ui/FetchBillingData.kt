/*
 * Fetches invoice data for the selected company, passing its companyId with the session token.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

private suspend fun fetchBillingData(
    api: DecaApiClient,
    sessionToken: String,
    selectedCompanyAccess: CompanyAccess
) = api.invoiceData(sessionToken, selectedCompanyAccess.companyId)
