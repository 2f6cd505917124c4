/*
 * Shows the VERI*FACTU fiscal-record state of one passenger invoice in a dialog and lets the user
 * refresh it, resend a saved journal operation, or start a retry, reconciliation, identity
 * correction or cancellation. The top-level label functions turn a VerifactuInvoiceStatus into
 * Spanish text. VerifactuInvoiceDialog keys VerifactuInvoiceContent to the account, company and
 * invoice, and that content owns the MutableState holders that the body, submit and refresh
 * helpers read and write. Data flows from loadStatus and the operation journal through refresh
 * into the status and pending states, and those states decide which cards, buttons and forms
 * VerifactuInvoiceBody shows. An operation is built in confirmOperation, sent on the IO dispatcher
 * by VerifactuInvoiceContentSubmit and followed by another refresh; refreshNow and the submit
 * helper return early while busy is set.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.PendingVerifactuOperation
import es.rentatec.decatransportes.api.VerifactuAcknowledgement
import es.rentatec.decatransportes.api.VerifactuAction
import es.rentatec.decatransportes.api.VerifactuInvoiceStatus
import es.rentatec.decatransportes.api.VerifactuRecordSummary
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.VerifactuJournalEntry
import es.rentatec.decatransportes.util.VerifactuOperationJournal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only one leading "simulated_" is stripped before matching, so "simulated_accepted" maps like
 * "accepted" to "Registro correcto". Any value not listed, including "simulated_simulated_ready",
 * falls through to "Estado pendiente de revisión".
 */
fun verifactuStateLabel(state: String): String = when (state.removePrefix("simulated_")) {
    "correct" -> "Registro correcto"
    "accepted" -> "Registro correcto"
    "accepted_with_errors" -> "Aceptado con observaciones"
    "rejected" -> "Registro rechazado"
    "cancelled" -> "Registro fiscal anulado"
    "blocked" -> "Bloqueado"
    "disabled" -> "Bloqueado"
    "ready", "queued", "prepared_not_sent", "batch_prepared", "waiting_batch" -> "Pendiente de envío"
    "ready_not_sent" -> "Pendiente de envío"
    "retry_wait" -> "Reintento programado"
    "leased", "sending" -> "Envío en curso"
    "needs_review" -> "Revisar respuesta de envío"
    "needs_configuration" -> "Revisar configuración de envío"
    "duplicate_needs_reconciliation" -> "Comprobando registro duplicado"
    "complete" -> "Envío procesado"
    "not_prepared", "not_registered", "not_tracked", "not_applicable" -> "Sin registro fiscal"
    else -> "Estado pendiente de revisión"
}

/**
 * Picks one of two rule sets. The "preproduction" branch needs concrete evidence, either a CSV or
 * a resolved reconciliation. Every other environment trusts the officialAcceptance flag alone.
 */
fun verifactuAcceptanceLabel(status: VerifactuInvoiceStatus): String {
    // The test banner in the body is shown for any environment other than "production", but only
    // the exact value "preproduction" takes this stricter path.
    if (status.environment == "preproduction") {
        // A reconciliation counts as evidence only when it is resolved and points at a stored
        // evidence id. For example, state "resolved" with id 0 does not count.
        val reconciledOfficialResult = status.reconciliationState == "resolved" &&
            status.reconciliationEvidenceId > 0L
        // Either a non-blank CSV or a reconciled result is enough. For example, a blank CSV with
        // reconciliation "resolved" and evidence id 7 still counts as official evidence.
        val officialEvidence = status.csv.isNotBlank() || reconciledOfficialResult
        // Results that did not come from AEAT, or that were never sent, always get the "no
        // confirmed acceptance" text, whatever their state.
        return if (status.provenance == "aeat" && status.sent) {
            when {
                officialEvidence && status.state == "accepted" -> "Aceptación en pruebas confirmada por AEAT"
                // When the only issue is the clock warning, the acceptance text is the same as for
                // a plain acceptance. Any other error code adds the "requiere subsanación" suffix.
                officialEvidence && status.state == "accepted_with_errors" ->
                    if (verifactuClockWarningOnly(status)) "Aceptación en pruebas confirmada por AEAT"
                    else "Aceptación en pruebas confirmada por AEAT; requiere subsanación"
                officialEvidence && status.state == "correct" -> "Aceptación en pruebas confirmada por AEAT"
                officialEvidence && status.state == "cancelled" &&
                    status.operation == "anulacion" -> "Anulación en pruebas confirmada por AEAT"
                // A rejection is reported without checking for a CSV or reconciliation evidence,
                // unlike the acceptance cases above it.
                status.state == "rejected" -> "Rechazo recibido de AEAT en pruebas"
                else -> "Sin aceptación confirmada en pruebas"
            }
        } else {
            "Sin aceptación confirmada en pruebas"
        }
    }
    // In production the operation type only changes the wording. A cancellation with
    // officialAcceptance true reads as an annulment confirmation, not as an acceptance.
    return if (status.officialAcceptance && status.operation == "anulacion") {
        "Anulación del registro confirmada por AEAT"
    } else if (status.officialAcceptance) {
        "Aceptación AEAT confirmada"
    } else {
        "Sin aceptación AEAT confirmada"
    }
}

/**
 * The code is trimmed before comparing, so " 2004 " qualifies while "20040" or a code on any other
 * state does not.
 */
fun verifactuClockWarningOnly(status: VerifactuInvoiceStatus): Boolean =
    status.state == "accepted_with_errors" && status.errorCode.trim() == "2004"

/**
 * The clock-warning check runs first, because it is a narrower case of "accepted_with_errors". The
 * general errors label would otherwise hide it.
 */
fun verifactuStatusLabel(status: VerifactuInvoiceStatus): String =
    if (verifactuClockWarningOnly(status)) {
        "Aceptado con aviso de hora"
    } else if (status.state == "accepted_with_errors") {
        "Aceptado con errores que subsanar"
    } else {
        verifactuStateLabel(status.state)
    }

/**
 * Public entry point. It only wraps the content in key(...), so every piece of remembered state
 * below is rebuilt from scratch for a different account, company or invoice.
 */
@Composable
fun VerifactuInvoiceDialog(
    accountId: Long,
    companyId: Long,
    invoice: PassengerInvoice,
    onDismiss: () -> Unit,
    loadStatus: () -> VerifactuInvoiceStatus,
    sendOperation: (PendingVerifactuOperation) -> VerifactuAcknowledgement,
    journalStore: VerifactuOperationJournal? = null
) {
    // Restart the content's state whenever the account, company or invoice changes
    key(accountId, companyId, invoice.id) {
        VerifactuInvoiceContent(accountId, companyId, invoice, onDismiss, loadStatus, sendOperation, journalStore)
    }
}

/**
 * Owns all dialog state and passes each MutableState holder down, so the non-composable helpers
 * can mutate it from coroutines launched in this composition's scope.
 */
@Composable
internal fun VerifactuInvoiceContent(
    accountId: Long,
    companyId: Long,
    invoice: PassengerInvoice,
    onDismiss: () -> Unit,
    loadStatus: () -> VerifactuInvoiceStatus,
    sendOperation: (PendingVerifactuOperation) -> VerifactuAcknowledgement,
    journalStore: VerifactuOperationJournal?,
) {
    // Coroutines launched by the helpers use this scope and are cancelled when the content leaves
    // the composition.
    val scope = rememberCoroutineScope()
    // Keyed on journalStore, so the fallback journal is created once and reused across
    // recompositions. A new one is made only if a different store is passed.
    val journal = remember(journalStore) { journalStore ?: VerifactuOperationJournal() }
    // Null until the first successful refresh. Null status disables every action and hides the
    // status section.
    val status = remember { mutableStateOf<VerifactuInvoiceStatus?>(null) }
    // A non-null entry is a saved operation that still has to be confirmed. While it exists, the
    // new-action buttons and the action form are hidden.
    val pending = remember { mutableStateOf<VerifactuJournalEntry?>(null) }
    // False until the journal has been read at least once. It is set back to false if re-reading
    // the journal after a failed send throws, which disables the resend button.
    val journalReady = remember { mutableStateOf(false) }
    // Starts true so the close button and every action stay disabled until the initial load in
    // LaunchedEffect finishes.
    val busy = remember { mutableStateOf(true) }
    val refreshError = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val openAction = remember { mutableStateOf<VerifactuAction?>(null) }
    val actionReason = remember { mutableStateOf("") }
    val replacementDescription = remember { mutableStateOf("") }
    val replacementCustomer = remember { mutableStateOf("") }
    val recordOnly = remember { mutableStateOf(false) }
    val previousNumber = remember { mutableStateOf("") }
    val showAudit = remember { mutableStateOf(false) }
    // Initial load; busy starts as true and is cleared once the first refresh ends.
    LaunchedEffect(Unit) {
        // A failure here leaves status null and journalReady false, so the dialog shows only the
        // error card and the refresh button.
        try {
            refresh(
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
            // The coroutine cancellation type is this same class on the JVM. Rethrowing it lets a
            // cancelled load end quietly instead of showing a cancellation message as a fiscal
            // error.
            throw error
        } catch (error: Exception) {
            // Covers load failures and the identity check in refresh, whose mismatch message is
            // shown as is.
            setError(refreshError, error.message ?: "No se pudo recuperar el estado fiscal.")
        } finally {
            // Runs on success, failure and cancellation alike, so busy can never stay stuck at its
            // initial true.
            setBusy(busy, false)
        }
    }
    // Every condition must hold at once. For example, a loaded and enabled status still blocks
    // actions while a pending journal entry exists, and a null status blocks them through the "==
    // true" comparison.
    val canUseVerifactu = !isBusy(busy) &&
        isJournalReady(journalReady) &&
        readPending(pending) == null &&
        readStatus(status)?.enabled == true
    // The close action is disabled while busy, and its handler checks busy again through
    // dismissUnlessBusy.
    PremiumFormDialog(
        title = "VERI*FACTU · ${invoice.invoiceNumber}",
        subtitle = "${invoice.issuerName} · NIF ${invoice.issuerTaxId}",
        icon = "Registro fiscal",
        actionText = "Cerrar",
        actionEnabled = !isBusy(busy),
        onDismiss = onDismiss,
        onAction = { (dismissUnlessBusy(onDismiss, busy)) },
        footerNote = "La remisión se procesa automáticamente en el servidor cuando VERI*FACTU está habilitado. Subsanar o anular un registro fiscal conserva la factura original. Para cambiar sus importes debes emitir una factura rectificativa.",
        false,
    ) {
        // Passes this dialog's ColumnScope as formScope, so confirmOperation can be called with
        // that receiver from a click handler.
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
    // The busy flag is read at click time, not at composition time, so a click that lands after an
    // operation has started is ignored.
    if (!isBusy(busy)) {
        onDismiss()
    }
}

/**
 * Re-submits the operation stored in the journal entry as it is, without rebuilding it from the
 * form fields. Resending therefore reuses the saved request instead of creating a new one.
 */
private fun submitSaved(
    saved: VerifactuJournalEntry,
    scope: kotlinx.coroutines.CoroutineScope,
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
) = VerifactuInvoiceContentSubmit(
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

/**
 * Each onXChange handler stores the typed text exactly as entered. Trimming happens later, when
 * the replacement map is built and the reason length is checked.
 */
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
    sendOperation: (PendingVerifactuOperation) -> VerifactuAcknowledgement,
    pending: MutableState<VerifactuJournalEntry?>,
    action: MutableState<VerifactuAction?>,
    recordOnly: MutableState<Boolean>,
    loadStatus: () -> VerifactuInvoiceStatus,
    journalReady: MutableState<Boolean>,
) {
    // runCatching wraps only the creation of the operation. Exceptions from the submit call in
    // onSuccess are not turned into the error message here.
    runCatching {
        // requireNotNull throws if no status has been loaded yet. The resulting "Required value
        // was null." message then reaches the error card through onFailure.
        PendingVerifactuOperation.create(
            companyId,
            invoice.id,
            requireNotNull(readStatus(status)).recordId,
            selected,
            readReason(reason),
            replacement,
        )
    }.onSuccess { operation ->
        VerifactuInvoiceContentSubmit(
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

/**
 * lowercase() uses the invariant root locale, so the result does not depend on the device
 * language.
 */
@Composable
private fun RowScope.ConfirmLabel(selected: VerifactuAction) {
    Text("Confirmar ${selected.label.lowercase()}")
}

/**
 * Every record is shown with its id, operation type, state label, creation text and hash.
 */
@Composable
private fun ColumnScope.SummaryCard(record: VerifactuRecordSummary) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Only the exact operation "anulacion" reads as "Anulación". Any other value, including an
        // empty one, reads as "Alta".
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

/**
 * The entry count is shown only while the history is collapsed.
 */
@Composable
private fun RowScope.HistoryToggle(history: List<VerifactuRecordSummary>, showHistory: MutableState<Boolean>) {
    Text(
        if (readShowHistory(showHistory)) {
            "Ocultar historial fiscal"
        } else {
            "Ver historial fiscal (${history.size})"
        },
    )
}

/**
 * These readers and writers go straight to MutableState.value. Any write makes Compose recompose
 * the places that read that state.
 */
private fun readStatus(status: MutableState<VerifactuInvoiceStatus?>): VerifactuInvoiceStatus? {
    return status.value
}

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

private fun setJournalReady(journalReady: MutableState<Boolean>, value: Boolean) {
    journalReady.value = value
}

// Top-level helpers of the invoice dialog: state getters and setters for the dialog's
// mutable state, and the refresh logic that loads the fiscal status of an invoice.

private var MutableState<Boolean>.busy: Boolean get() = value; set(value) { this.value = value }

/**
 * Like busy, these properties just alias value under a role name. They are extensions on
 * MutableState<String> or MutableState<Boolean>, so the name records intent but does not limit
 * which state holder they are used on.
 */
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
 * Both reads run in one IO block, journal first, so a failure in either one leaves all three
 * states untouched. The identity check then throws IllegalArgumentException if company, invoice
 * id, issuer tax id or invoice number differ from the request. Only after that check are pending,
 * status and journalReady written, in that order.
 */
private suspend fun refresh(companyId: Long,invoice: PassengerInvoice,journal: VerifactuOperationJournal,accountId: Long,loadStatus: () ->
VerifactuInvoiceStatus,pending: MutableState<VerifactuJournalEntry?>,status: MutableState<VerifactuInvoiceStatus?>,journalReady: MutableState<Boolean>,) {
    val (latest, fiscalStatus) = withContext(Dispatchers.IO) {
        journal.load(accountId,companyId,invoice.id) to loadStatus()
    }
    // The fiscal response must belong to the same company and invoice that was requested
    require(fiscalStatus.companyId == companyId && fiscalStatus.invoiceId == invoice.id &&
        fiscalStatus.issuerTaxId == invoice.issuerTaxId && fiscalStatus.invoiceNumber == invoice.invoiceNumber) {
        "La respuesta fiscal corresponde a otra empresa o factura."
    }; pending.value = latest; status.value = fiscalStatus; journalReady.value = true
}

/**
 * Non-suspending refresh for click handlers. It returns at once and does the work in a coroutine
 * on the given scope.
 */
internal fun refreshNow(scope: CoroutineScope,busy: MutableState<Boolean>,error: MutableState<String>,companyId: Long,invoice: PassengerInvoice,
journal: VerifactuOperationJournal,accountId: Long,loadStatus: () -> VerifactuInvoiceStatus,pending: MutableState<VerifactuJournalEntry?>,
status: MutableState<VerifactuInvoiceStatus?>,journalReady: MutableState<Boolean>,) {
    // Busy is set synchronously before launch, so a second call in the same frame already sees
    // true and returns without starting a parallel load.
    if (busy.busy) return
    busy.busy = true
    // Clears any earlier error so an old message is not shown next to fresh data.
    error.error = ""
    scope.launch {
        try {
            refresh(companyId,invoice,journal,accountId,loadStatus,pending,status,journalReady)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown rather than shown, as in the initial load.
            throw cancelled
        } catch (failure: Exception) {
            error.error = failure.message ?: "No se pudo consultar el estado fiscal."
        } finally {
            // Released in finally, so a failed or cancelled refresh never leaves the buttons
            // disabled.
            busy.busy = false
        }
    }
}

// Dialog body: current Verifactu status, pending journal entry, available actions, action form and record history.
@Composable
internal fun VerifactuInvoiceBody(
    scope: CoroutineScope,
    journal: VerifactuOperationJournal,
    accountId: Long,
    companyId: Long,
    invoice: es.rentatec.decatransportes.model.PassengerInvoice,
    loadStatus: () -> VerifactuInvoiceStatus,
    canAct: Boolean,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    status: MutableState<VerifactuInvoiceStatus?>,
    pending: MutableState<VerifactuJournalEntry?>,
    journalReady: MutableState<Boolean>,
    sendOperation: (PendingVerifactuOperation) -> VerifactuAcknowledgement,
    action: MutableState<VerifactuAction?>,
    recordOnly: MutableState<Boolean>,
    reason: MutableState<String>,
    cancellationNumber: MutableState<String>,
    description: MutableState<String>,
    customerName: MutableState<String>,
    showHistory: MutableState<Boolean>,
    formScope: ColumnScope
) {
    // The error card is shown before the notice. After a send succeeds but the refresh that
    // follows fails, both can be visible at once.
    if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.value.isNotBlank()) GuidanceCard("Revisar", error.value, Modifier.fillMaxWidth(), "warning")
        if (notice.value.isNotBlank()) GuidanceCard("Operación registrada", notice.value, Modifier.fillMaxWidth(), "info")
        (status.value)?.let { current ->
            if (current.environment != "production") GuidanceCard("Entorno de pruebas", "Estos resultados no acreditan una presentación fiscal en producción.", Modifier.fillMaxWidth(), "info")
            // The status label uses the error code and the acceptance label uses the environment,
            // so the two lines can differ for the same state.
            Text(verifactuStatusLabel(current), fontWeight = FontWeight.SemiBold)
            Text(verifactuAcceptanceLabel(current))
            // A CSV takes precedence. The reconciliation text appears only when there is no CSV
            // and a resolved reconciliation with evidence backs officialAcceptance.
            if (current.csv.isNotBlank()) Text((if (current.environment == "preproduction") "CSV de pruebas: " else "CSV: ") + current.csv, style = MaterialTheme.typography.bodySmall)
            else if (current.officialAcceptance && current.reconciliationState == "resolved" && current.reconciliationEvidenceId > 0) Text(
                "Confirmado mediante consulta del registro en AEAT.",
                style = MaterialTheme.typography.bodySmall
            )
            // A record id of 0 or less hides the record and chain-sequence line.
            if (current.recordId > 0) Text(
                "Registro ${current.recordId} · Secuencia ${current.chainSequence}",
                style = MaterialTheme.typography.bodySmall
            )
            // Shown only after at least one attempt, so a value of 0 prints nothing.
            if (current.attempts > 0) Text("Intentos de envío: ${current.attempts}", style = MaterialTheme.typography.bodySmall)
            // nextAttemptAt is read as epoch seconds and formatted in Madrid time with a
            // four-digit year. For example, a value too large for Instant makes formatting throw,
            // and runCatching then shows "pendiente" instead of failing the composition.
            if (current.state.removePrefix("simulated_") == "retry_wait" && current.nextAttemptAt > 0) Text(
                "Próximo intento: ${
                    runCatching {
                        DateTimeFormatter.ofPattern("dd/MM/uuuu HH:mm:ss").withZone(ZoneId.of("Europe/Madrid")).format(Instant.ofEpochSecond(current.nextAttemptAt))
                    }.getOrDefault("pendiente")
                }",
                style = MaterialTheme.typography.bodySmall
            )
            // Blank parts are dropped before joining. For example, code "" and message "X" show
            // "X", while code "E1" and message "X" show "E1 · X". The card needs a non-blank
            // message.
            if (current.errorMessage.isNotBlank()) GuidanceCard(
                "Respuesta del envío",
                listOf(current.errorCode, current.errorMessage).filter(String::isNotBlank).joinToString(" · "),
                Modifier.fillMaxWidth(),
                "warning"
            )
            // The same trimmed error-code test as the labels, so this hint always matches the
            // "aviso de hora" status text.
            if (verifactuClockWarningOnly(current)) Text(
                "La AEAT no exige subsanar este aviso. Comprueba la hora del servidor.",
                style = MaterialTheme.typography.bodySmall
            )
            // Blank and "none" hide the line. Of the listed states, queued, pending and ready read
            // as pending, running and leased as in progress, retry_wait as scheduled, and
            // resolved, confirmed, complete and matched as processed. Any other value asks for
            // review.
            if (current.reconciliationState.isNotBlank() && current.reconciliationState != "none") {
                Text(
                    "Consulta de contraste: ${
                        when (val state = current.reconciliationState) {
                            "resolved", "pending", "queued", "ready", "running", "leased", "confirmed", "complete", "matched", "retry_wait" -> when (state) {
                                "queued", "pending", "ready" -> "pendiente de procesar"
                                "running", "leased" -> "en curso"
                                "retry_wait" -> "reintento programado"
                                else -> "procesada"
                            }

                            else -> "requiere revisión"
                        }
                    }",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // VerifactuRefreshNow is called with the dialog's state, and the value it returns is
        // invoked immediately on the click.
        OutlinedButton(
            { VerifactuRefreshNow(scope, busy, error, companyId, invoice, journal, accountId, loadStatus, pending, status, journalReady)() },
            enabled = !busy.value
        ) { Text("Actualizar estado") }
        // A pending entry always shows its warning card and resend button, even while the
        // new-action buttons and the form are hidden.
        pending.value?.let { saved ->
            GuidanceCard(
                "Operación pendiente de confirmar",
                "Se conserva ${saved.operation.action.label.lowercase()} con su misma clave. Recupérala antes de realizar otra operación sobre esta factura.",
                Modifier.fillMaxWidth(),
                "warning"
            )
            // The resend button does not use canAct, because canAct is false whenever an entry is
            // pending. It requires only that nothing is running and that the journal was read.
            Button({
                submitSaved(
                    saved, scope, busy, error, notice, journal, accountId, sendOperation,
                    pending, action, recordOnly, companyId, invoice,
                    loadStatus, status, journalReady
                )
            }, enabled = !busy.value && journalReady.value) { Text("Reenviar operación guardada") }
        }
        // New actions can be started only when no form is open and no operation is pending. A null
        // status hides all four buttons through the "== true" checks.
        if (action.value == null && pending.value == null) {
            // Every button opens the form through VerifactuInvoiceContentStart, which resets the
            // form fields before the form is shown.
            if (status.value?.retryAllowed == true) OutlinedButton(
                { VerifactuInvoiceContentStart(action, reason, recordOnly, cancellationNumber, status, description, customerName, error, notice, VerifactuAction.RETRY) },
                enabled = canAct
            ) { Text("Reenviar operación") }
            if (status.value?.reconcileAllowed == true) OutlinedButton(
                { VerifactuInvoiceContentStart(action, reason, recordOnly, cancellationNumber, status, description, customerName, error, notice, VerifactuAction.RECONCILE) },
                enabled = canAct
            ) { Text("Contrastar con AEAT") }
            if (status.value?.canSubsanate == true) OutlinedButton(
                { VerifactuInvoiceContentStart(action, reason, recordOnly, cancellationNumber, status, description, customerName, error, notice, VerifactuAction.SUBSANATE) },
                enabled = canAct
            ) { Text("Subsanar datos identificativos") }
            if (status.value?.canCancel == true) OutlinedButton(
                { VerifactuInvoiceContentStart(action, reason, recordOnly, cancellationNumber, status, description, customerName, error, notice, VerifactuAction.CANCEL) },
                enabled = canAct
            ) { Text("Anular registro fiscal…") }
        }
        // If a pending entry appears while a form is open, for example after a failed send, the
        // form is hidden but action.value is kept.
        action.value?.takeIf { pending.value == null }?.let { selected ->
            HorizontalDivider()
            Text(selected.label, fontWeight = FontWeight.SemiBold)
            if (selected == VerifactuAction.RETRY) Text(
                "El servidor conserva el mismo XML y registro. Un reintento no genera una factura nueva."
            )
            if (selected == VerifactuAction.RECONCILE) Text(
                "El servidor consultará a la AEAT para contrastar identidad y huella del registro. La consulta no fuerza su aceptación ni cambia la factura."
            )
            // The two text fields are prefilled from the status. A correction therefore starts
            // with no changes and stays disabled until a value really differs.
            if (selected == VerifactuAction.SUBSANATE) {
                Text(
                    "Corrige el concepto o el nombre del destinatario. NIF, numeración e importes se conservan."
                )
                PremiumTextField(
                    description.value,
                    { onDescriptionChange(description, it) },
                    "Concepto del registro",
                    Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                    singleLine = false,
                    maxLines = 2
                )
                PremiumTextField(
                    customerName.value,
                    { onCustomerNameChange(customerName, it) },
                    "Nombre del destinatario",
                    Modifier.fillMaxWidth(),
                    enabled = !busy.value
                )
            }
            // The invoice number the user types is compared exactly, without trimming, when the
            // confirm button decides whether it is enabled.
            if (selected == VerifactuAction.CANCEL) {
                Text(
                    "Esta acción anula el registro fiscal. No borra la factura, no la convierte en abonada ni modifica sus importes."
                )
                PremiumTextField(
                    cancellationNumber.value,
                    { onCancellationNumberChange(cancellationNumber, it) },
                    "Escribe ${invoice.invoiceNumber} para confirmar", Modifier.fillMaxWidth(), enabled = !busy.value
                )
            }
            // The reason is mandatory for every action. Its length is checked after trimming, in
            // the confirm button's enabled condition.
            PremiumTextField(
                reason.value,
                { onReasonChange(reason, it) },
                "Motivo de la operación *",
                Modifier.fillMaxWidth(),
                enabled = !busy.value,
                singleLine = false,
                maxLines = 2
            )
            // The checkbox is part of the confirm condition and is reset by both Start and a
            // successful submit, so each operation needs a fresh tick.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Checkbox(recordOnly.value, { onRecordOnlyChange(recordOnly, it) }, enabled = !busy.value)
                Text(
                    "Confirmo la operación sobre el registro fiscal; se conserva la factura original.",
                    Modifier.weight(1f).padding(top = 12.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Rebuilt on every recomposition. Only trimmed fields that differ from the loaded
            // status are sent. For example, status description "Traslado" and input "Traslado "
            // add nothing, while "Traslado aeropuerto" adds the "description" key.
            val replacement = buildMap {
                if (selected == VerifactuAction.SUBSANATE) {
                    if (description.value.trim() != (status.value)?.description) put(
                        "description",
                        description.value.trim()
                    )
                    if (customerName.value.trim() != (status.value)?.customerName) put(
                        "customer_name",
                        customerName.value.trim()
                    )
                }
            }
            // Enabled only if canAct and the checkbox hold and the trimmed reason is 5 to 500
            // characters long. "  abc  " (3 characters) keeps it disabled. A correction also needs
            // at least one changed field, and a cancellation needs the exact invoice number.
            Button(
                {
                    formScope.confirmOperation(
                        companyId,
                        invoice,
                        selected,
                        replacement,
                        status,
                        reason,
                        scope,
                        busy,
                        error,
                        notice,
                        journal,
                        accountId,
                        sendOperation,
                        pending,
                        action,
                        recordOnly,
                        loadStatus,
                        journalReady
                    )
                },
                enabled = canAct && recordOnly.value && reason.value.trim().length in 5..500 &&
                        (selected != VerifactuAction.SUBSANATE || replacement.isNotEmpty()) &&
                        (selected != VerifactuAction.CANCEL || cancellationNumber.value == invoice.invoiceNumber)
            ) { ConfirmLabel(selected) }
            // Closing only clears the selected action. The typed values stay in their states until
            // the next Start overwrites them.
            TextButton({ action.value = null }, enabled = !busy.value) { Text("Cerrar formulario") }
        }
        // The history section is omitted for a null or empty list.
        status.value?.history?.takeIf { it.isNotEmpty() }?.let { history ->
            HorizontalDivider()
            TextButton({ showHistory.value = !showHistory.value }, enabled = !busy.value) {
                HistoryToggle(
                    history,
                    showHistory
                )
            }
            // asReversed gives a reversed view without copying, so cards appear in the opposite
            // order to the list the status holds.
            if (showHistory.value) history.asReversed().forEach { item ->
                OutlinedCard(Modifier.fillMaxWidth()) { SummaryCard(item) }
            }
        }
}

/**
 * Sends an operation and then reloads the state. On failure it reloads the journal instead, so the
 * dialog shows whatever entry the journal still holds.
 */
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
    // Busy is checked and set before launch, so double clicks on confirm or resend start only one
    // send.
    if (busy.value) return
    busy.value = true
    error.value = ""
    notice.value = ""
    // The notice is cleared at the start, so a message from an earlier success is not shown next
    // to this attempt's outcome.
    scope.launch {
        try {
            // The send runs on the IO dispatcher because it performs blocking journal and network
            // work through the passed function.
            withContext(Dispatchers.IO) {
                submitVerifactuOperation(journal, accountId, operation, sendOperation)
            }
            // Form state is cleared only after the send returns without throwing. A failed send
            // keeps the reason, checkbox and fields for another try.
            pending.value = null
            action.value = null
            recordOnly.value = false
            notice.value = "Operación registrada. La factura emitida y su número se conservan. El estado de envío se actualiza desde el servidor."
            // If this refresh throws, the catch below still runs. The success notice then stays
            // visible next to the error, and the journal is read again.
            refresh(companyId, invoice, journal, accountId, loadStatus, pending, status, journalReady)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // The error is set before the journal reload, so the follow-up text below can be
            // appended to it.
            error.value = cause.message ?: "No se ha podido confirmar la operación fiscal."
            // Re-read the pending journal entry after a failed send.
            try {
                // Replacing pending with the journal's current entry makes the resend card and
                // button reflect what was actually kept after the failure.
                pending.value = withContext(Dispatchers.IO) {
                    loadVerifactuJournalEntry(journal, accountId, companyId, invoice)
                }
                journalReady.value = true
            } catch (_: Exception) {
                // Setting this to false disables both the resend button and canAct until a later
                // refresh reads the journal successfully.
                journalReady.value = false
                error.value = "${error.value} No se ha podido leer la operación pendiente. Se conserva sin modificar."
            }
        } finally {
            busy.value = false
        }
    }
}

/**
 * Resets every form field and message for a newly chosen action. Description and customer name
 * start from the loaded status, so a correction's replacement map is empty at first.
 */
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
    // A null status or null field gives an empty string.
    description.value = status.value?.description.orEmpty()
    customerName.value = status.value?.customerName.orEmpty()
    error.value = ""
    notice.value = ""
}

/**
 * No JvmName is needed here: the busy property's getter is named getBusy, so isBusy does not share
 * a JVM signature with it.
 */
private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

/**
 * The busy property's setter is also setBusy(MutableState, boolean) on the JVM. The JvmName gives
 * this function a different platform name so both declarations can exist, and the same holds for
 * the setters below.
 */
@JvmName("setBusyValue")
private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@JvmName("setErrorValue")
private fun setError(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * A plain reader, with no name shared with the reason property's getter, so no JvmName is needed.
 */
private fun readReason(reason: MutableState<String>): String = reason.value

@JvmName("setReasonValue")
private fun setReason(reason: MutableState<String>, text: String) {
    reason.value = text
}

@JvmName("setDescriptionValue")
private fun setDescription(description: MutableState<String>, text: String) {
    description.value = text
}

@JvmName("setCustomerNameValue")
private fun setCustomerName(customerName: MutableState<String>, text: String) {
    customerName.value = text
}

@JvmName("setRecordOnlyValue")
private fun setRecordOnly(recordOnly: MutableState<Boolean>, value: Boolean) {
    recordOnly.value = value
}

@JvmName("setCancellationNumberValue")
private fun setCancellationNumber(cancellationNumber: MutableState<String>, text: String) {
    cancellationNumber.value = text
}

/**
 * Read by HistoryToggle to choose between the show and hide texts.
 */
private fun readShowHistory(showHistory: MutableState<Boolean>): Boolean = showHistory.value
