/*
 * Fetches one company's passenger billing data by passing the session token and the company id to
 * the API client, on the caller's dispatcher.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerBillingData

internal suspend fun loadInvoiceData(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
): PassengerBillingData {
    return api.invoiceData(token, company.companyId)
}
