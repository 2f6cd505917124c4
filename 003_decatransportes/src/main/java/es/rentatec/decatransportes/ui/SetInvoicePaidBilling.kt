/*
 * Marks an invoice paid or unpaid for a company through the API and returns the billing data from
 * that call.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerBillingData
import es.rentatec.decatransportes.model.PassengerInvoice

private suspend fun setInvoicePaidBilling(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    invoice: PassengerInvoice,
    paid: Boolean
): PassengerBillingData {
    // The company id comes from the CompanyAccess, not from the invoice.
    return api.setInvoicePaid(
        token = token,
        companyId = company.companyId,
        invoiceId = invoice.id,
        paid = paid
    )
}
