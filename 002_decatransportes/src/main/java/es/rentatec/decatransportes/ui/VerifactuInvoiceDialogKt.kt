package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.PendingVerifactuOperation
import es.rentatec.decatransportes.api.VerifactuAcknowledgement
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

private fun VerifactuInvoiceContentSubmit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    journal: VerifactuOperationJournal,
    accountId: Long,
    sendOperation: (PendingVerifactuOperation) -> VerifactuAcknowledgement,
    pending: MutableState<VerifactuJournalEntry?>,
    action: MutableState<VerifactuAction?>,
    recordOnly: MutableState<Boolean>,
    companyId: Long,
    invoice: PassengerInvoice,
    loadStatus: () -> VerifactuInvoiceStatus,
    status: MutableState<VerifactuInvoiceStatus?>,
    journalReady: MutableState<Boolean>,
    operation: PendingVerifactuOperation,
) {
    // The flag is set before launch, so a second tap is rejected before the coroutine starts and
    // the operation is not sent twice.
    if (busy.value) return
    busy.value = true
    error.value = ""
    notice.value = ""
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                sendPendingOperation(journal, accountId, operation, sendOperation)
            }
            // The pending entry and the form state are cleared only after the send returns without
            // throwing.
            pending.value = null
            action.value = null
            recordOnly.value = false
            notice.value = "Operación registrada. La factura emitida y su número se conservan. El estado de envío se actualiza desde el servidor."
            VerifactuInvoiceContentRefresh(companyId, invoice, journal, accountId, loadStatus, pending, status, journalReady)
        } catch (cause: CancellationException) {
            // Rethrown so that cancelling the scope is not shown as a fiscal error; the finally
            // block still clears busy.
            throw cause
        } catch (cause: Exception) {
            error.value = cause.message ?: "No se ha podido confirmar la operación fiscal."
            // Re-read the pending journal entry after a failed send.
            try {
                pending.value = withContext(Dispatchers.IO) {
                    reloadEntry(journal, accountId, companyId, invoice)
                }
                journalReady.value = true
            } catch (_: Exception) {
                // The journal state is unknown here, so the view stops treating it as loaded.
                journalReady.value = false
                // This is appended to the send error rather than replacing it, so both failures
                // stay visible.
                error.value = "${error.value} No se ha podido leer la operación pendiente. Se conserva sin modificar."
            }
        } finally {
            busy.value = false
        }
    }
}

private fun VerifactuInvoiceContentStart(
    action: MutableState<VerifactuAction?>,
    reason: MutableState<String>,
    recordOnly: MutableState<Boolean>,
    cancellationNumber: MutableState<String>,
    status: MutableState<VerifactuInvoiceStatus?>,
    description: MutableState<String>,
    customerName: MutableState<String>,
    error: MutableState<String>,
    notice: MutableState<String>,
    selected: VerifactuAction,
) {
    action.value = selected
    reason.value = ""
    recordOnly.value = false
    cancellationNumber.value = ""
    // Prefilled from the loaded status; empty when no status is loaded yet.
    description.value = status.value?.description.orEmpty()
    customerName.value = status.value?.customerName.orEmpty()
    error.value = ""
    notice.value = ""
}
