/*
 * Submits a pending invoice request through the invoice journal, which hands the saved request to
 * a callback. The callback issues the customer invoice through the API, then may clear the stored
 * draft.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.InvoicePendingRequest
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.InvoiceDraftStore
import es.rentatec.decatransportes.util.InvoiceRequestJournal

internal class SubmitInvoiceRequest(
    private val invoiceJournal: InvoiceRequestJournal,
    private val accountId: Long,
    private val pending: InvoicePendingRequest,
    private val api: DecaApiClient,
    private val submitToken: String,
    private val targetCompanyId: Long
) {
    fun submit(): PassengerInvoice = invoiceJournal.submit(accountId, pending) { saved ->
        val issued = api.createCustomerInvoice(submitToken, targetCompanyId, saved)
        // Requests built with billing workspace API version 1 drop their stored draft once issued
        if (saved.body().optInt("billing_workspace_api_version") == 1) InvoiceDraftStore().clear(accountId, targetCompanyId)
        // optInt yields 0 when the version key is absent, so those requests keep their draft. If
        // createCustomerInvoice throws, the clear is never reached. As the lambda's last
        // expression, issued is what the callback returns.
        issued
    }
}
