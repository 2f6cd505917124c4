package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.VerifactuAction
import es.rentatec.decatransportes.api.VerifactuInvoiceStatus
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.VerifactuJournalEntry
import es.rentatec.decatransportes.util.VerifactuOperationJournal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Top-level helpers of the invoice dialog: state getters and setters for the dialog's
// mutable state, and the refresh logic that loads the fiscal status of an invoice.

private var MutableState<Boolean>.busy: Boolean get() = value; set(value) { this.value = value }

private var MutableState<String>.error: String get() = value; set(value) { this.value = value }

private var MutableState<String>.notice: String get() = value; set(value) { this.value = value }

private var MutableState<VerifactuAction?>.action: VerifactuAction? get() = value; set(value) { this.value = value }

private var MutableState<String>.reason: String get() = value; set(value) { this.value = value }

private var MutableState<String>.description: String get() = value; set(value) { this.value = value }

private var MutableState<String>.customerName: String get() = value; set(value) { this.value = value }

private var MutableState<Boolean>.recordOnly: Boolean get() = value; set(value) { this.value = value }

private var MutableState<String>.cancellationNumber: String get() = value; set(value) { this.value = value }

private var MutableState<Boolean>.showHistory: Boolean get() = value; set(value) { this.value = value }

/**
 * The three states are written only after the response check passes, so a mismatched response
 * leaves the previous values in place.
 */
private suspend fun refresh(companyId: Long,invoice: PassengerInvoice,journal: VerifactuOperationJournal,accountId: Long,loadStatus: () ->
VerifactuInvoiceStatus,pending: MutableState<VerifactuJournalEntry?>,status: MutableState<VerifactuInvoiceStatus?>,journalReady: MutableState<Boolean>,) {
    // The journal load and the status fetch both run off the main thread, one after the other,
    // journal first.
    val (latest, fiscalStatus) = withContext(Dispatchers.IO) {
        journal.load(accountId,companyId,invoice.id) to loadStatus()
    }
    // The fiscal response must belong to the same company and invoice that was requested
    require(fiscalStatus.companyId == companyId && fiscalStatus.invoiceId == invoice.id &&
        fiscalStatus.issuerTaxId == invoice.issuerTaxId && fiscalStatus.invoiceNumber == invoice.invoiceNumber) {
        "La respuesta fiscal corresponde a otra empresa o factura."
    }; pending.value = latest; status.value = fiscalStatus; journalReady.value = true
}

internal fun refreshNow(scope: CoroutineScope,busy: MutableState<Boolean>,error: MutableState<String>,companyId: Long,invoice: PassengerInvoice,
journal: VerifactuOperationJournal,accountId: Long,loadStatus: () -> VerifactuInvoiceStatus,pending: MutableState<VerifactuJournalEntry?>,
status: MutableState<VerifactuInvoiceStatus?>,journalReady: MutableState<Boolean>,) {
    // The busy flag is set before the launch, so a second call made before the first finishes
    // returns at once.
    if (busy.busy) return
    busy.busy = true
    error.error = ""
    scope.launch {
        try {
            refresh(companyId,invoice,journal,accountId,loadStatus,pending,status,journalReady)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // This also catches the failed response check, whose message then becomes the error
            // text.
            error.error = failure.message ?: "No se pudo consultar el estado fiscal."
        } finally {
            // This runs on success, failure and cancellation alike, so the flag never stays stuck
            // on.
            busy.busy = false
        }
    }
}
