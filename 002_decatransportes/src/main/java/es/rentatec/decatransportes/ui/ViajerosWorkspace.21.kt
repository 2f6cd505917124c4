/*
 * Issues a passenger invoice in the background and applies the result to shared Compose state. It
 * first refuses to start while another operation is running or the journal is loading or has an
 * error, and while issuance is paused unless this is the pending request being resent. It then
 * marks the screen busy and records the request as pending. Next it calls requestInvoice on the IO
 * dispatcher. Results and errors are applied only if the company, account and token still match
 * the snapshot taken at the start.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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

private fun submitInvoice(
    api: DecaApiClient,
    token: String,
    session: SessionPayload,
    scope: CoroutineScope,
    invoiceJournal: InvoiceRequestJournal,
    pending: InvoicePendingRequest,
    currentInvoiceIdentity: State<Triple<Long, Long, String>>,
    busy: MutableState<Boolean>,
    invoiceSubmissionError: MutableState<String?>,
    invoicePending: MutableState<InvoiceJournalEntry?>,
    invoices: MutableState<List<PassengerInvoice>>,
    invoiceJournalLoading: MutableState<Boolean>,
    invoiceJournalError: MutableState<String?>,
    invoiceComposerOpen: MutableState<Boolean>,
    billingProfile: MutableState<PassengerBillingProfile>,
    billingInvoiceSeries: MutableState<List<InvoiceSeries>>,
    invoiceAcknowledgedSequence: MutableLongState,
    companyId: MutableState<Long>,
    message: MutableState<String?>,
    error: MutableState<Boolean>,
    billingIssuanceEnabled: Boolean,
    billingIssuanceBlockedReason: String
) {
    val authToken = token
    val requestCompanyId = companyId.value
    val ownerAccountId = session.account.id
    // This snapshot is compared with currentInvoiceIdentity once the request ends. For example, if
    // the company changes from 3 to 5 mid-request, (3, account, token) no longer equals (5,
    // account, token), so no result or error is written.
    val requestNetworkIdentity = Triple(requestCompanyId, ownerAccountId, authToken)
    // A journal error also blocks new submissions, including one set by a failed recovery further
    // down.
    if (busy.value ||
        invoiceJournalLoading.value ||
        invoiceJournalError.value != null
    ) {
        showMessage(message, error, "Espera a que termine la operación o resuelve el envío de factura pendiente.", true)
        return
    }
    // Con la emisión pausada solo se admite reenviar la petición que ya está pendiente.
    if (!billingIssuanceEnabled && invoicePending.value?.request?.key != pending.key) {
        showMessage(message, error, billingIssuanceBlockedReason, true)
        return
    }
    // Throws before any state is touched, so a mismatched request leaves busy and the pending
    // entry unchanged.
    require(pending.companyId == requestCompanyId)
    // Set synchronously, before the coroutine launches, so a second call made at once already hits
    // the busy guard.
    busy.value = true
    invoiceSubmissionError.value = null
    // La entrada pendiente pasa a ser la nueva petición, conservando si la anterior
    // había quedado en estado incierto.
    invoicePending.value = InvoiceJournalEntry(pending, invoicePending.value?.uncertain ?: false)

    scope.launch {
        try {
            val issued = withContext(Dispatchers.IO) {
                requestInvoice(
                    invoiceJournal = invoiceJournal,
                    ownerAccountId = ownerAccountId,
                    pending = pending,
                    api = api,
                    token = authToken,
                    companyId = requestCompanyId
                )
            }
            // If the identity changed, the issued invoice is discarded here and the pending entry
            // is left as it was.
            if (currentInvoiceIdentity.value == requestNetworkIdentity) {
                invoiceComposerOpen.value = false
                // Inserta la factura emitida al principio del historial local,
                // sustituyendo cualquier copia con el mismo id.
                invoicePending.value = null
                invoices.value = listOf(issued) + invoices.value.filterNot { invoice -> invoice.id == issued.id }
                val savedProfile = billingProfile.value
                if (issued.series == savedProfile.invoiceSeries) {
                    // maxOf keeps numbering from moving backwards. With nextInvoiceNumber 10,
                    // sequence 7 keeps 10, while sequence 12 gives 13.
                    billingProfile.value = savedProfile.copy(
                        nextInvoiceNumber = maxOf(
                            savedProfile.nextInvoiceNumber,
                            issued.sequenceNumber + 1L
                        )
                    )
                }
                // Avanza también el siguiente número de la serie usada.
                billingInvoiceSeries.value = billingInvoiceSeries.value.map { savedSeries ->
                    if (savedSeries.series == issued.series) {
                        // Uses the same maxOf rule as the profile, but applies it to every stored
                        // series whose name matches the issued one.
                        savedSeries.copy(nextNumber = maxOf(savedSeries.nextNumber, issued.sequenceNumber + 1L))
                    } else {
                        savedSeries
                    }
                }
                // Incrementa el contador de facturas confirmadas.
                invoiceAcknowledgedSequence.longValue += 1L
                // PDF errors are caught here, so a failed PDF still reports the invoice as issued
                // instead of reaching the outer catch.
                val document = runCatching {
                    createInvoicePdf(
                        api = api,
                        token = authToken,
                        invoice = issued,
                        companyId = requestCompanyId,
                        autoOpen = true
                    )
                }
                // The second value of the pair returned by createInvoicePdf is passed through to
                // showInvoicePdfMessage.
                document.onSuccess { local ->
                    showInvoicePdfMessage(
                        message,
                        error,
                        "Factura ${issued.invoiceNumber} emitida, guardada en el histórico y abierta en PDF.",
                        local.second
                    )
                }.onFailure { failure ->
                    showMessage(
                        message,
                        error,
                        "Factura ${issued.invoiceNumber} emitida y guardada. No se pudo abrir su PDF: ${failure.message ?: "error local"}. Ábrelo desde Facturación.",
                        true
                    )
                }
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so cancellation is not reported as a submission error; the finally block
            // still runs.
            throw cancelled
        } catch (failure: Exception) {
            if (currentInvoiceIdentity.value == requestNetworkIdentity) {
                // Falls back to a generic text when the exception has no message.
                invoiceSubmissionError.value = failure.message ?: "No se pudo confirmar la factura."
                runCatching {
                    withContext(Dispatchers.IO) {
                        // Reads the journal again to decide what stays pending after the failure.
                        // On success, the result replaces the pending entry. On failure, a journal
                        // error is set, which blocks further submissions through the guard at the
                        // top.
                        recoverInvoiceSubmission(invoiceJournal, ownerAccountId, requestCompanyId)
                    }
                }.onSuccess { state ->
                    invoicePending.value = state
                }.onFailure { recoveryFailure ->
                    invoiceJournalError.value = recoveryFailure.message ?: "No se pudo revisar el envío de factura guardado."
                }
                // Shows the error text assigned to invoiceSubmissionError a few lines above.
                showMessage(message, error, invoiceSubmissionError.value!!, true)
            }
        } finally {
            // Busy is cleared only for the identity that started the request, on success, failure
            // or cancellation.
            if (currentInvoiceIdentity.value == requestNetworkIdentity) busy.value = false
        }
    }
}
