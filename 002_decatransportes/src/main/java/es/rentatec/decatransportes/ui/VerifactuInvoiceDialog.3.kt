package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.PendingVerifactuOperation
import es.rentatec.decatransportes.api.VerifactuAction
import es.rentatec.decatransportes.api.VerifactuInvoiceStatus
import es.rentatec.decatransportes.api.VerifactuRecordSummary
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.VerifactuJournalEntry
import es.rentatec.decatransportes.util.VerifactuOperationJournal
import kotlinx.coroutines.CoroutineScope

// State accessors, input handlers and content composables of the Verifactu invoice dialog.
// Members used here but declared elsewhere:
// fun verifactuStateLabel(state: String): String
// private fun submit(...)
// private fun isBusy(busy: MutableState<Boolean>): Boolean
// private fun setError(error: MutableState<String>, text: String)
// private fun readReason(reason: MutableState<String>): String
// private fun setReason(reason: MutableState<String>, text: String)
// private fun setDescription(description: MutableState<String>, text: String)
// private fun setCustomerName(customerName: MutableState<String>, text: String)
// private fun setRecordOnly(recordOnly: MutableState<Boolean>, value: Boolean)
// private fun setCancellationNumber(cancellationNumber: MutableState<String>, text: String)
// private fun readShowHistory(showHistory: MutableState<Boolean>): Boolean

// The dialog cannot be dismissed while an operation is in flight.
private fun dismissUnlessBusy(onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    if (!isBusy(busy)) {
        onDismiss()
    }
}

/**
 * Resubmits the operation stored in the journal entry rather than rebuilding it from the dialog
 * fields, so edits made since it was saved have no effect on what is sent.
 */
private fun submitSaved(
    saved: VerifactuJournalEntry,
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    journal: VerifactuOperationJournal,
    accountId: Long,
    sendOperation: (PendingVerifactuOperation) -> Unit,
    pending: MutableState<VerifactuJournalEntry?>,
    action: MutableState<VerifactuAction?>,
    recordOnly: MutableState<Boolean>,
    companyId: Long,
    invoice: PassengerInvoice,
    loadStatus: () -> Unit,
    status: MutableState<VerifactuInvoiceStatus?>,
    journalReady: MutableState<Boolean>,
) = submit(
    scope = scope,
    busy = busy,
    error = error,
    notice = notice,
    journal = journal,
    accountId = accountId,
    sendOperation = sendOperation,
    pending = pending,
    action = action,
    recordOnly = recordOnly,
    companyId = companyId,
    invoice = invoice,
    loadStatus = loadStatus,
    status = status,
    journalReady = journalReady,
    operation = saved.operation,
)

private fun onDescriptionChange(description: MutableState<String>, text: String) {
    setDescription(description, text)
}

private fun onCustomerNameChange(customerName: MutableState<String>, text: String) {
    setCustomerName(customerName, text)
}

private fun onCancellationNumberChange(cancellationNumber: MutableState<String>, text: String) {
    setCancellationNumber(cancellationNumber, text)
}

private fun onReasonChange(reason: MutableState<String>, text: String) {
    setReason(reason, text)
}

private fun onRecordOnlyChange(recordOnly: MutableState<Boolean>, value: Boolean) {
    setRecordOnly(recordOnly, value)
}

// Builds the selected operation against the current fiscal record and submits it; any failure
// while building it is shown as the dialog error.
private fun ColumnScope.confirmOperation(
    companyId: Long,
    invoice: PassengerInvoice,
    selected: VerifactuAction,
    replacement: Map<String, String>,
    status: MutableState<VerifactuInvoiceStatus?>,
    reason: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    journal: VerifactuOperationJournal,
    accountId: Long,
    sendOperation: (PendingVerifactuOperation) -> Unit,
    pending: MutableState<VerifactuJournalEntry?>,
    action: MutableState<VerifactuAction?>,
    recordOnly: MutableState<Boolean>,
    loadStatus: () -> Unit,
    journalReady: MutableState<Boolean>,
) {
    // Only the build step is guarded here. If no status is loaded yet, requireNotNull throws an
    // IllegalArgumentException, which lands in onFailure and is shown as the dialog error with its
    // own message. The fallback text is used only for exceptions that carry no message. Exceptions
    // thrown inside submit in onSuccess are not caught by this block and propagate to the caller.
    runCatching {
        PendingVerifactuOperation.create(
            companyId,
            invoice.id,
            requireNotNull(readStatus(status)).recordId,
            selected,
            readReason(reason),
            replacement,
        )
    }.onSuccess { operation ->
        submit(
            scope = scope,
            busy = busy,
            error = error,
            notice = notice,
            journal = journal,
            accountId = accountId,
            sendOperation = sendOperation,
            pending = pending,
            action = action,
            recordOnly = recordOnly,
            companyId = companyId,
            invoice = invoice,
            loadStatus = loadStatus,
            status = status,
            journalReady = journalReady,
            operation = operation,
        )
    }.onFailure { throwable ->
        setError(error, throwable.message ?: "Revisa los datos de la operación.")
    }
}

@Composable
private fun RowScope.ConfirmLabel(selected: VerifactuAction) {
    // lowercase() without a locale uses the invariant locale, so the label does not change with
    // the device language.
    Text("Confirmar ${selected.label.lowercase()}")
}

@Composable
private fun ColumnScope.SummaryCard(record: VerifactuRecordSummary) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Any operation value other than exactly "anulacion" is labelled "Alta", including unknown
        // or differently cased values.
        Text(
            "Registro ${record.recordId} · ${if (record.operation == "anulacion") "Anulación" else "Alta"}",
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            verifactuStateLabel(record.state),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            record.createdAt,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "Huella: ${record.recordHash}",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun RowScope.HistoryToggle(history: List<VerifactuRecordSummary>, showHistory: MutableState<Boolean>) {
    // The record count is shown only while the history is collapsed.
    Text(
        if (readShowHistory(showHistory)) {
            "Ocultar historial fiscal"
        } else {
            "Ver historial fiscal (${history.size})"
        },
    )
}

/**
 * Reading value during composition subscribes the caller, so it recomposes when the status
 * changes.
 */
private fun readStatus(status: MutableState<VerifactuInvoiceStatus?>): VerifactuInvoiceStatus? {
    return status.value
}

/**
 * Writing value triggers recomposition of every reader of this state. Null means no fiscal status
 * is loaded, which makes confirmOperation report an error.
 */
private fun setStatus(status: MutableState<VerifactuInvoiceStatus?>, value: VerifactuInvoiceStatus?) {
    status.value = value
}

private fun readPending(pending: MutableState<VerifactuJournalEntry?>): VerifactuJournalEntry? {
    return pending.value
}

private fun setPending(pending: MutableState<VerifactuJournalEntry?>, value: VerifactuJournalEntry?) {
    pending.value = value
}

private fun isJournalReady(journalReady: MutableState<Boolean>): Boolean {
    return journalReady.value
}

/**
 * Assigning the value it already holds does not cause recomposition.
 */
private fun setJournalReady(journalReady: MutableState<Boolean>, value: Boolean) {
    journalReady.value = value
}
