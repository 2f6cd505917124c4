/*
 * Submits a pending passenger invoice through the invoice journal on the IO dispatcher, then folds
 * the result into the shared Compose state. Company, account and token are captured as an identity
 * triple before launch and compared with currentInvoiceIdentity after the call, so a result
 * arriving after the workspace changed is dropped. On success the invoice list, the next numbers
 * of the billing profile and series, and the acknowledgement counter are updated and a PDF is
 * opened. On failure the error is stored and the journal entry is reloaded.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.AcceptedQuoteInvoiceDraft
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.InvoicePendingRequest
import es.rentatec.decatransportes.model.InvoiceSeries
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.InvoiceJournalEntry
import es.rentatec.decatransportes.util.InvoiceRequestJournal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Sends a pending invoice request in the background and then updates the invoice list,
// billing data and messages, as long as the workspace still shows the same company,
// account and session.
private fun submitInvoice(
    billingIssuanceEnabled: Boolean,
    billingIssuanceBlockedReason: String,
    initialSession: SessionPayload,
    token: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    invoiceJournalLoading: MutableState<Boolean>,
    invoiceJournalError: MutableState<String?>,
    message: MutableState<String?>,
    error: MutableState<Boolean>,
    invoicePending: MutableState<InvoiceJournalEntry?>,
    companyId: MutableState<Long>,
    acceptedQuoteInvoice: MutableState<AcceptedQuoteInvoiceDraft?>,
    invoiceSubmissionError: MutableState<String?>,
    invoiceJournal: InvoiceRequestJournal,
    api: DecaApiClient,
    currentInvoiceIdentity: State<Triple<Long, Long, String>>,
    invoiceComposerOpen: MutableState<Boolean>,
    invoices: MutableState<List<PassengerInvoice>>,
    billingProfile: MutableState<PassengerBillingProfile>,
    billingInvoiceSeries: MutableState<List<InvoiceSeries>>,
    invoiceAcknowledgedSequence: MutableLongState,
    pending: InvoicePendingRequest,
) {
    // A new submission is refused while another operation runs, while the journal is still
    // loading, or while a journal load error is unresolved.
    if (busy.value || invoiceJournalLoading.value || invoiceJournalError.value != null) {
        showMessage(
            message,
            error,
            "Espera a que termine la operación o resuelve el envío de factura pendiente.",
            true,
        )
        return
    }
    // With issuance blocked, only the request already stored in the journal may be resent.
    if (!billingIssuanceEnabled && invoicePending.value?.request?.key != pending.key) {
        showMessage(message, error, billingIssuanceBlockedReason, true)
        return
    }
    // These values are captured before launch so that later changes to companyId, the session or
    // the token do not alter the request already in flight.
    val targetCompanyId = companyId.value
    val accountId = initialSession.account.id
    val submitToken = token
    val draftQuoteId = acceptedQuoteInvoice.value?.quoteId
    val identity = Triple(targetCompanyId, accountId, submitToken)
    // Throws IllegalArgumentException before busy is set if the pending request belongs to a
    // different company than the one shown.
    require(pending.companyId == targetCompanyId)
    busy.value = true
    invoiceSubmissionError.value = null
    // An existing entry keeps its uncertain flag, which defaults to false, so resending the same
    // request does not clear that flag.
    invoicePending.value = InvoiceJournalEntry(pending, invoicePending.value?.uncertain ?: false)
    // This is checked after the suspension: if the user switches from company 5 to 7 while the
    // call runs, the triples differ and every UI update is skipped, including clearing busy.
    val isCurrentInvoiceSubmission = { identity == currentInvoiceIdentity.value }
    scope.launch {
        try {
            val invoice = withContext(Dispatchers.IO) {
                // The API call is handed to the journal's submit as a lambda, keyed by the account
                // id and the pending request, and its invoice is returned.
                invoiceJournal.submit(accountId, pending) {
                    api.createPassengerInvoice(submitToken, targetCompanyId, pending, draftQuoteId)
                }
            }
            if (isCurrentInvoiceSubmission()) {
                invoiceComposerOpen.value = false
                acceptedQuoteInvoice.value = null
                invoicePending.value = null
                // The new invoice goes first and any older entry with the same id is removed, so a
                // repeated request does not produce a duplicate row.
                invoices.value = listOf(invoice) + invoices.value.filterNot { it.id == invoice.id }
                if (invoice.series == billingProfile.value.invoiceSeries) {
                    // maxOf never lowers the counter. With nextInvoiceNumber 12 and sequenceNumber
                    // 9 it stays 12. With sequenceNumber 12 it becomes 13.
                    billingProfile.value = billingProfile.value.copy(
                        nextInvoiceNumber = maxOf(
                            billingProfile.value.nextInvoiceNumber,
                            invoice.sequenceNumber + 1,
                        ),
                    )
                }
                // The same raise-only rule applies to each series entry whose name matches the
                // invoice's series, and other entries are kept unchanged.
                billingInvoiceSeries.value = billingInvoiceSeries.value.map { series ->
                    if (series.series == invoice.series) {
                        series.copy(
                            nextNumber = maxOf(series.nextNumber, invoice.sequenceNumber + 1),
                        )
                    } else {
                        series
                    }
                }
                // The counter is incremented once for each successful submission that still
                // matches the current identity.
                invoiceAcknowledgedSequence.longValue = invoiceAcknowledgedSequence.longValue + 1L
                // The invoice is already issued; a PDF failure is reported on its own.
                runCatching { createInvoicePdf(api, token, invoice, targetCompanyId, true) }
                    .onSuccess { pdfMessage ->
                        showInvoicePdfMessage(
                            message,
                            error,
                            "Factura ${invoice.invoiceNumber} emitida, guardada en el histórico y abierta en PDF.",
                            pdfMessage.second,
                        )
                    }
                    .onFailure { pdfError ->
                        val detail = pdfError.message ?: "error local"
                        showMessage(
                            message,
                            error,
                            "Factura ${invoice.invoiceNumber} emitida y guardada. No se pudo abrir su PDF: $detail. Ábrelo desde Facturación.",
                            true,
                        )
                    }
            }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so that it propagates instead of being reported as an
            // invoice failure.
            throw cancellation
        } catch (throwable: Exception) {
            if (isCurrentInvoiceSubmission()) {
                invoiceSubmissionError.value = throwable.message ?: "No se pudo confirmar la factura."
                // The journal entry is reloaded to show whatever state the journal kept after the
                // failure. If that load fails, the journal error set here blocks later submissions
                // through the first guard.
                val reloadedEntry = runCatching {
                    withContext(Dispatchers.IO) { invoiceJournal.load(accountId, targetCompanyId) }
                }
                reloadedEntry.onSuccess { invoicePending.value = it }
                reloadedEntry.onFailure {
                    invoiceJournalError.value = it.message ?: "No se pudo revisar el envío de factura guardado."
                }
                // The error was assigned just above, so the value is non-null at this point.
                showMessage(message, error, invoiceSubmissionError.value!!, true)
            }
        } finally {
            // busy is cleared only for the same identity, so a stale submission does not touch the
            // state of the context that replaced it.
            if (isCurrentInvoiceSubmission()) busy.value = false
        }
    }
}
