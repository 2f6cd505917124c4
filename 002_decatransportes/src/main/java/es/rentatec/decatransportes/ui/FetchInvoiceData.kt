/*
 * Requests invoice data for the company's id from the API client with the token, returning it
 * unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

internal fun fetchInvoiceData(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess
) = api.invoiceData(token, company.companyId)
