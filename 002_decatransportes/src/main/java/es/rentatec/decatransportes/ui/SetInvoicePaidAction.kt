/*
 * Wraps one API call that marks an invoice as paid or unpaid for a company. It is a suspending
 * lambda with a CoroutineScope receiver and returns the billing data the API answers with.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerBillingData
import es.rentatec.decatransportes.model.PassengerInvoice
import kotlinx.coroutines.CoroutineScope

private class SetInvoicePaidAction(
    private val api: DecaApiClient,
    private val token: String,
    private val company: CompanyAccess,
    private val invoice: PassengerInvoice,
    private val paid: Boolean
) : suspend CoroutineScope.() -> PassengerBillingData {
    override suspend operator fun invoke(scope: CoroutineScope): PassengerBillingData {
        // The scope is unused; only the company id and invoice id are sent, with the paid flag.
        return api.setInvoicePaid(token, company.companyId, invoice.id, paid)
    }
}
