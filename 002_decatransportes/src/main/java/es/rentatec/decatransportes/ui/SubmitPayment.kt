/*
 * Hands one payment request to the journal as a suspend call and returns the InvoicePaymentsData
 * it yields.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.InvoicePaymentRequest
import es.rentatec.decatransportes.model.InvoicePaymentsData
import es.rentatec.decatransportes.util.InvoicePaymentJournal
import kotlinx.coroutines.CoroutineScope

private class SubmitPayment(
    private val journal: InvoicePaymentJournal,
    private val accountId: Long,
    private val request: InvoicePaymentRequest,
    private val submitPayment: (InvoicePaymentRequest) -> InvoicePaymentsData
) {
    /**
     * submitPayment is passed on to journal.submit rather than called here, so journal.submit
     * decides when it runs; scope is unused.
     */
    suspend operator fun invoke(scope: CoroutineScope): InvoicePaymentsData = journal.submit(accountId, request, submitPayment)
}
