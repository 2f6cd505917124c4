/*
 * Wraps the journal lookup of a stored payment request as a suspend call.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.InvoicePaymentRequest
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.InvoicePaymentJournal
import kotlinx.coroutines.CoroutineScope

private class RefreshLoadRequest(
    private val journal: InvoicePaymentJournal,
    private val accountId: Long,
    private val companyId: Long,
    private val invoice: PassengerInvoice
) {
    /**
     * The key is account, company and invoice id; null passes through unchanged, and scope is
     * unused.
     */
    suspend operator fun invoke(scope: CoroutineScope): InvoicePaymentRequest? = journal.load(accountId, companyId, invoice.id)
}
