/*
 * Packs the arguments of refresh into an object usable wherever a no-argument callback is
 * expected. Each call to invoke runs refresh again with the same captured ids, invoice, journal,
 * loader and state holders.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.InvoicePaymentRequest
import es.rentatec.decatransportes.model.InvoicePaymentsData
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.InvoicePaymentJournal
import kotlinx.coroutines.CoroutineScope

private class RefreshAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val journal: InvoicePaymentJournal,
    private val accountId: Long,
    private val companyId: Long,
    private val invoice: PassengerInvoice,
    private val pending: MutableState<InvoicePaymentRequest?>,
    private val journalReady: MutableState<Boolean>,
    private val loadPayments: () -> InvoicePaymentsData,
    private val data: MutableState<InvoicePaymentsData>
) : () -> Unit {
    override fun invoke() {
        // The MutableState holders are passed by reference, so whatever refresh writes to busy,
        // errorMessage, pending, journalReady or data is seen by all code holding those same
        // objects.
        refresh(scope, busy, errorMessage, journal, accountId, companyId, invoice, pending, journalReady, loadPayments, data)
    }
}
