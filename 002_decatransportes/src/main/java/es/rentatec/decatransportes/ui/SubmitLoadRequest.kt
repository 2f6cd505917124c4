/*
 * Gives the submit path the same journal lookup the refresh path uses, as a suspend call.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.InvoicePaymentRequest
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.InvoicePaymentJournal
import kotlinx.coroutines.CoroutineScope

private class SubmitLoadRequest(
    private val journal: InvoicePaymentJournal,
    private val accountId: Long,
    private val companyId: Long,
    private val invoice: PassengerInvoice
) {
    /**
     * The scope is ignored; the result is whatever journal.load returns for this account, company
     * and invoice id, null included.
     */
    suspend operator fun invoke(scope: CoroutineScope): InvoicePaymentRequest? = journal.load(accountId, companyId, invoice.id)
}
