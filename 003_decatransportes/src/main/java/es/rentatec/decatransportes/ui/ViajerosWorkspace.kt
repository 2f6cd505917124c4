/*
 * Issues a passenger invoice through the request journal and, when the saved request body reports
 * billing workspace API version 1, clears any stored draft that matches the issued request.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.InvoicePendingRequest
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.InvoiceDraftStore
import es.rentatec.decatransportes.util.InvoiceRequestJournal

import java.nio.file.Path

/**
 * The lambda gets `saved` from the journal's submit call and returns the invoice the API issued,
 * which becomes this function's result.
 */
private suspend fun submitPassengerInvoice(
    journal: InvoiceRequestJournal,
    accountId: Long,
    pending: InvoicePendingRequest,
    api: DecaApiClient,
    submitToken: String,
    targetCompanyId: Long,
    draftQuoteId: Long?,
): PassengerInvoice =
    journal.submit(accountId, pending) { saved ->
        val issued = api.createCustomerInvoice(submitToken, targetCompanyId, saved)
        // Once the invoice is issued, drop the stored draft that matches this request.
        if (saved.body().optInt("billing_workspace_api_version") == 1) {
            // With a quote id, drafts live in a per-quote folder under APPDATA, or the user home
            // when APPDATA is unset; for example, quote 42 uses RentaTec/invoice-quote-drafts/42
            // there.
            val draftStore = draftQuoteId
                ?.let {
                    // Without a quote id, the default store is used.
                    InvoiceDraftStore(
                        Path.of(
                            System.getenv("APPDATA") ?: System.getProperty("user.home"),
                            "RentaTec",
                            "invoice-quote-drafts",
                            it.toString(),
                        ),
                    )
                }
                ?: InvoiceDraftStore()
            // A draft is cleared only if it matches the account, target company and request body.
            draftStore.clearIfMatches(accountId, targetCompanyId, saved.body())
        }
        // Returned after cleanup, so an exception from clearing escapes instead of the issued
        // invoice.
        issued
    }
