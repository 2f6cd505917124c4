/*
 * Wraps a refresh action as a no-argument callable, so it can be passed wherever a plain () ->
 * Unit handler is expected. Each invocation forwards all captured state holders and the status
 * loader to refreshNow. The busy, error, pending, status and journalReady states are therefore
 * shared with the code that created the instance.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.VerifactuInvoiceStatus
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.VerifactuJournalEntry
import es.rentatec.decatransportes.util.VerifactuOperationJournal
import kotlinx.coroutines.CoroutineScope

internal class VerifactuRefreshNow(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val companyId: Long,
    private val invoice: PassengerInvoice,
    private val journal: VerifactuOperationJournal,
    private val accountId: Long,
    private val loadStatus: () -> VerifactuInvoiceStatus,
    private val pending: MutableState<VerifactuJournalEntry?>,
    private val status: MutableState<VerifactuInvoiceStatus?>,
    private val journalReady: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Arguments are passed by position. Swapping same-typed ones such as companyId and
        // accountId would still compile but send the wrong values.
        refreshNow(scope, busy, error, companyId, invoice, journal, accountId, loadStatus, pending, status, journalReady)
    }
}
