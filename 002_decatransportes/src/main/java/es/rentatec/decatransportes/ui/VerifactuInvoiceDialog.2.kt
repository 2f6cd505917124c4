package es.rentatec.decatransportes.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import es.rentatec.decatransportes.api.PendingVerifactuOperation
import es.rentatec.decatransportes.api.VerifactuAcknowledgement
import es.rentatec.decatransportes.api.VerifactuInvoiceStatus
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.VerifactuJournalEntry
import es.rentatec.decatransportes.util.VerifactuOperationJournal
import java.util.concurrent.CancellationException

@Composable
private fun VerifactuInvoiceContent(
    accountId: Long,
    companyId: Long,
    invoice: PassengerInvoice,
    onDismiss: () -> Unit,
    loadStatus: () -> VerifactuInvoiceStatus,
    sendOperation: (PendingVerifactuOperation) -> VerifactuAcknowledgement,
    journalStore: VerifactuOperationJournal?,
) {
    val scope = rememberCoroutineScope()
    // Without a supplied store, a fresh journal is kept across recompositions. Keying on
    // journalStore means passing a different store replaces it.
    val journal = remember(journalStore) { journalStore ?: VerifactuOperationJournal() }
    // Null until a load succeeds. A null status keeps the VERI*FACTU actions disabled.
    val status = remember { mutableStateOf<VerifactuInvoiceStatus?>(null) }
    val pending = remember { mutableStateOf<VerifactuJournalEntry?>(null) }
    val journalReady = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(true) }
    val refreshError = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val openAction = remember { mutableStateOf<String?>(null) }
    val actionReason = remember { mutableStateOf("") }
    val replacementDescription = remember { mutableStateOf("") }
    val replacementCustomer = remember { mutableStateOf("") }
    val recordOnly = remember { mutableStateOf(false) }
    val previousNumber = remember { mutableStateOf("") }
    val showAudit = remember { mutableStateOf(false) }
    // Initial load; busy starts as true and is cleared once the first refresh ends.
    LaunchedEffect(Unit) {
        try {
            refreshStatus(
                companyId = companyId,
                invoice = invoice,
                journal = journal,
                accountId = accountId,
                loadStatus = loadStatus,
                pending = pending,
                status = status,
                journalReady = journalReady,
            )
        } catch (error: CancellationException) {
            // Cancellation, such as the dialog leaving composition, is rethrown so it ends the
            // coroutine instead of showing up as a refresh error.
            throw error
        } catch (error: Exception) {
            // Exceptions without a message fall back to a fixed Spanish text, so the error is
            // never blank.
            setError(refreshError, error.message ?: "No se pudo recuperar el estado fiscal.")
        } finally {
            // Runs on success, failure and cancellation, so the Close button is always re-enabled
            // once loading ends.
            setBusy(busy, false)
        }
    }
    // Actions need the journal loaded and no pending journal entry, so a second operation cannot
    // start while one is unresolved.
    val canUseVerifactu = !isBusy(busy) &&
        isJournalReady(journalReady) &&
        pendingOf(pending) == null &&
        statusOf(status)?.enabled == true
    PremiumFormDialog(
        title = "VERI*FACTU · ${invoice.invoiceNumber}",
        subtitle = "${invoice.issuerName} · NIF ${invoice.issuerTaxId}",
        icon = "Registro fiscal",
        actionText = "Cerrar",
        actionEnabled = !isBusy(busy),
        onDismiss = onDismiss,
        onAction = { (dismissDialog(onDismiss, busy)) },
        footerNote = "La remisión se procesa automáticamente en el servidor cuando VERI*FACTU está habilitado. Subsanar o anular un registro fiscal conserva la factura original. Para cambiar sus importes debes emitir una factura rectificativa.",
        false,
    ) {
        VerifactuInvoiceBody(
            scope,
            journal,
            accountId,
            companyId,
            invoice,
            loadStatus,
            canUseVerifactu,
            busy,
            refreshError,
            message,
            status,
            pending,
            journalReady,
            sendOperation,
            openAction,
            recordOnly,
            actionReason,
            previousNumber,
            replacementDescription,
            replacementCustomer,
            showAudit,
            this,
        )
    }
}
