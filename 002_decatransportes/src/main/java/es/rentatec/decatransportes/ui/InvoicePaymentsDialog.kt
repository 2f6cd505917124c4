/*
 * Shows a dialog that lists an invoice's payment movements and records a new payment or the
 * reversal of an earlier one. Every load or submit first reads the journal's unconfirmed entry for
 * this account, company and invoice, and only then fetches the payment history. A submit goes
 * through the journal, so an entry the server never confirmed stays saved and blocks the form
 * until it is sent again with the same request. The busy, journalReady and pendingRequest states
 * together decide which inputs and buttons are enabled. The results are reported back through
 * onChanged.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import es.rentatec.decatransportes.api.InvoicePaymentRequest
import es.rentatec.decatransportes.api.billingDecimal
import es.rentatec.decatransportes.model.InvoicePayment
import es.rentatec.decatransportes.model.InvoicePaymentSummary
import es.rentatec.decatransportes.model.InvoicePaymentsData
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.InvoicePaymentJournal

import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * loadPayments and submitPayment are blocking calls, so they are only ever run on Dispatchers.IO,
 * and any exception they throw becomes the error text shown at the top of the dialog.
 */
@Composable
fun InvoicePaymentsDialog(
    accountId: Long,
    companyId: Long,
    invoice: PassengerInvoice,
    onDismiss: () -> Unit,
    loadPayments: () -> InvoicePaymentsData,
    submitPayment: (InvoicePaymentRequest) -> InvoicePaymentsData,
    onChanged: (InvoicePaymentSummary) -> Unit = { },
    journal: InvoicePaymentJournal = remember { InvoicePaymentJournal() }
) {
    val scope = rememberCoroutineScope()
    // Holds the identity of the most recent composition, so a submit that finishes after the
    // dialog has switched to another invoice can tell that it is stale.
    val latestIdentity = rememberUpdatedState(Triple(accountId, companyId, invoice.id))
    // Every state below is keyed on account, company and invoice, so changing any of them starts
    // over with an empty form, no history and the journal not yet read.
    var payments by remember(accountId, companyId, invoice.id) { mutableStateOf<InvoicePaymentsData?>(null) }
    var busy by remember(accountId, companyId, invoice.id) { mutableStateOf(false) }
    var pendingRequest by remember(accountId, companyId, invoice.id) { mutableStateOf<InvoicePaymentRequest?>(null) }
    var journalReady by remember(accountId, companyId, invoice.id) { mutableStateOf(false) }
    var error by remember(accountId, companyId, invoice.id) { mutableStateOf<String?>(null) }
    var amount by remember(accountId, companyId, invoice.id) { mutableStateOf("") }
    // Kept as an ISO date string such as 2024-03-05, which the canRecord check parses back with
    // LocalDate.parse.
    var paidOn by remember(accountId, companyId, invoice.id) { mutableStateOf(LocalDate.now().toString()) }
    // Starts from the invoice's own payment method, and the user can edit it.
    var method by remember(accountId, companyId, invoice.id) { mutableStateOf(invoice.paymentMethod) }
    var reference by remember(accountId, companyId, invoice.id) { mutableStateOf("") }
    var notes by remember(accountId, companyId, invoice.id) { mutableStateOf("") }
    var reversing by remember(accountId, companyId, invoice.id) { mutableStateOf<InvoicePayment?>(null) }
    var reason by remember(accountId, companyId, invoice.id) { mutableStateOf("") }

    // Loads in two steps: first the pending journal entry, then the history, which is loaded only
    // if the journal could be read.
    fun refresh() {
        // Skips the call while another load or submit runs, so two coroutines never write the same
        // state at once.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) { loadPendingRequest(journal, accountId, companyId, invoice) }
            }.onSuccess {
                pendingRequest = it
                journalReady = true
            }.onFailure {
                journalReady = false
                error = it.message
            }
            // A failed journal read leaves journalReady false, which blocks submit and leaves busy
            // false so that Actualizar can try again.
            if (!journalReady) {
                busy = false
                return@launch
            }
            runCatching {
                withContext(Dispatchers.IO) { loadPayments() }
            }.onSuccess {
                payments = it
            }.onFailure {
                error = it.message ?: "No se pudo cargar el historial de cobros."
            }
            busy = false
        }
    }

    // Runs once for each identity, and it runs again whenever account, company or invoice changes.
    LaunchedEffect(accountId, companyId, invoice.id) { refresh() }

    // Needs a successful journal read; without it the code could not tell whether an earlier
    // request is still unconfirmed.
    fun submit(request: InvoicePaymentRequest) {
        if (busy || !journalReady) return
        val submittingIdentity = Triple(accountId, companyId, invoice.id)
        busy = true
        error = null
        // Set before launching so the form locks right away, and the confirm button then offers to
        // resend this same request.
        pendingRequest = request
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) { recordPayment(journal, accountId, request, submitPayment) }
            }.onSuccess { result ->
                payments = result
                pendingRequest = null
                reversing = null
                reason = ""
                amount = ""
                notes = ""
                reference = ""
                // onChanged fires only if the dialog still shows the invoice that was submitted.
                if (latestIdentity.value == submittingIdentity) onChanged(result.summary)
            }.onFailure {
                // After a failure the journal decides what comes next: if the entry is still
                // there, pendingRequest keeps it for a retry, and if it is gone the form becomes
                // editable again.
                error = it.message ?: "No se pudo confirmar el movimiento."
                // Re-read the journal to know whether the request is still pending.
                runCatching {
                    withContext(Dispatchers.IO) { reloadPendingRequest(journal, accountId, companyId, invoice) }
                }.onSuccess { pendingRequest = it }.onFailure {
                    // When the journal cannot be read, submit stays blocked until the dialog is
                    // reopened.
                    journalReady = false
                    error = "No se pudo comprobar el movimiento guardado. Cierra y vuelve a abrir esta factura."
                }
            }
            busy = false
        }
    }

    // Editing needs an idle dialog, a read journal, no unconfirmed request and a loaded history.
    val editable = !busy && journalReady && pendingRequest == null && payments != null
    // A value that billingDecimal rejects becomes null, which turns off recording without showing
    // an error.
    val amountDecimal = runCatching { billingDecimal(amount, 2, "el importe cobrado") }.getOrNull()
    // Null if there is no summary yet or the remaining amount is not numeric, and either case also
    // turns off recording.
    val pending = payments?.summary?.remainingAmount?.toBigDecimalOrNull()
    // For example, with 50.00 remaining, an amount of 60 fails the upper bound and 0 fails the
    // signum check, while 50 passes if the date is today or earlier and parses.
    val canRecord = editable && reversing == null && amountDecimal != null &&
        amountDecimal.signum() > 0 && pending != null && amountDecimal <= pending &&
        runCatching { !LocalDate.parse(paidOn).isAfter(LocalDate.now()) }.getOrDefault(false)

    PremiumFormDialog(
        title = "Cobros · ${invoice.invoiceNumber}",
        subtitle = invoice.customerName,
        sectionTitle = "Historial de movimientos",
        note = "Los cobros se registran como movimientos. Para corregir uno se añade su reversión con motivo; el historial se conserva.",
        confirmText = when {
            // A pending request takes priority over a reversal in progress, and a reversal takes
            // priority over a new payment.
            pendingRequest != null -> "Recuperar el mismo movimiento"
            reversing != null -> "Registrar reversión"
            else -> "Registrar cobro"
        },
        confirmEnabled = !busy && journalReady && if (pendingRequest != null) true
            else if (reversing != null) editable && reason.trim().length >= 5 else canRecord,
        onConfirm = {
            val request = pendingRequest
            if (request != null) {
                // Sends the journaled request object again instead of building a new one, so the
                // retry uses the same key and data.
                submit(request)
            } else {
                // Errors thrown while building the request, such as invalid fields, are shown as
                // error text and nothing is submitted.
                runCatching {
                    reversing?.let {
                        InvoicePaymentRequest.reverse(companyId, invoice.id, it.id, reason)
                    } ?: InvoicePaymentRequest.record(
                        companyId, invoice.id, amount, paidOn, method, reference, notes
                    )
                }.onSuccess { submit(it) }.onFailure { error = it.message }
            }
        },
        onDismiss = { if (!busy) onDismiss() }
    ) {
        // Shows the latest load or submit error until the next attempt clears it.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The balance card and its notes only appear once a history has loaded.
        payments?.summary?.let { summary ->
            GuidanceCard(
                title = "Saldo de la factura",
                body = "Total: ${invoice.totalAmount} € · Cobrado: ${summary.paidAmount} € · Pendiente: ${summary.remainingAmount} €",
                modifier = Modifier.fillMaxWidth(),
                tone = "info"
            )
            // For this source the history has no movements that can be reversed, so the text says
            // so.
            if (summary.source == "legacy_binary") {
                Text(
                    "Esta factura se marcó como cobrada con el sistema anterior. No tiene movimientos detallados que puedan revertirse aquí.",
                    color = textMuted
                )
            }
            // Credit balances are only explained here, because this dialog records payments and
            // reversals but no separate refunds.
            if (summary.paymentState == "credit") {
                Text(
                    "Esta factura tiene saldo a favor. Este flujo registra cobros y sus reversiones; no registra devoluciones independientes.",
                    color = textMuted
                )
            }
        }

        // Describes the unconfirmed request from its own body, so the user sees exactly what a
        // retry will send.
        pendingRequest?.let { request ->
            GuidanceCard(
                title = "Movimiento pendiente de confirmar",
                body = "Se conserva la operación con la misma clave y datos. Recupérala antes de registrar otro cobro o reversión.",
                modifier = Modifier.fillMaxWidth(),
                tone = "warning"
            )
            // Any action other than record_payment is shown as a reversal, using its payment_id
            // and reason.
            val body = request.body()
            Text(
                if (body.optString("action") == "record_payment") {
                    "Cobro de ${body.optString("amount")} € · ${body.optString("paid_on")}"
                } else {
                    "Reversión del movimiento #${body.optLong("payment_id")} · ${body.optString("reason")}"
                }
            )
        }

        // The input form is hidden while a request waits, so nothing new can be prepared until
        // that request is resolved.
        if (pendingRequest == null) {
            val reversal = reversing
            if (reversal != null) {
                Text("Revertir cobro #${reversal.id} · ${reversal.amount} €", fontWeight = FontWeight.SemiBold)
                PremiumTextField(
                    reason,
                    { reason = it },
                    label = "Motivo de la reversión *",
                    enabled = editable,
                    singleLine = false,
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth()
                )
                // Leaves reversal mode and clears the reason, which brings back the new payment
                // form.
                TextButton(onClick = {
                    reversing = null
                    reason = ""
                }, enabled = editable) { Text("Volver al nuevo cobro") }
            } else {
                Text("Nuevo cobro", fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    PremiumTextField(
                        amount,
                        { amount = it },
                        label = "Importe (€) *",
                        enabled = editable,
                        modifier = Modifier.weight(1f)
                    )
                    QuoteDateField("Fecha de cobro *", paidOn, { paidOn = it }, editable, Modifier.weight(1f))
                }
                // Offered only when something remains to be paid, and toPlainString writes the
                // amount without exponent notation.
                pending?.takeIf { it.signum() > 0 }?.let { total ->
                    TextButton(onClick = { amount = total.toPlainString() }, enabled = editable) {
                        Text("Usar saldo pendiente")
                    }
                }
                // Only warns; the same condition already keeps canRecord false.
                amountDecimal?.let { value ->
                    pending?.takeIf { value > it }?.let {
                        Text("El cobro supera el saldo pendiente.", color = MaterialTheme.colorScheme.error)
                    }
                }
                PremiumTextField(method, { method = it }, label = "Forma de cobro", enabled = editable, modifier = Modifier.fillMaxWidth())
                PremiumTextField(reference, { reference = it }, label = "Referencia", enabled = editable, modifier = Modifier.fillMaxWidth())
                PremiumTextField(notes, { notes = it }, label = "Notas", enabled = editable, singleLine = false, minLines = 2, modifier = Modifier.fillMaxWidth())
            }
        }

        HorizontalDivider()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Text("Movimientos", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            // Reloads both the journal and the history, and is turned off while a load or submit
            // runs.
            TextButton(onClick = { refresh() }, enabled = !busy) { Text("Actualizar") }
        }
        // This text appears only for a loaded, empty history, never while the history is still
        // unloaded.
        payments?.payments?.takeIf { it.isEmpty() }?.let {
            Text("Todavía no hay movimientos de cobro.", color = textMuted)
        }
        // Movements are listed in reverse of the order the history returns them in.
        payments?.payments?.asReversed()?.forEach { payment ->
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    // Reversal entries, payments that have been reversed and live payments each
                    // get their own label.
                    Text(
                        "${if (payment.entryType == "reversal") "Reversión" else if (payment.reversed) "Cobro revertido" else "Cobro"} #${payment.id} · ${payment.amount} €",
                        fontWeight = FontWeight.SemiBold
                    )
                    Text("${payment.paidOn} · ${payment.paymentMethod}")
                    if (payment.reference.isNotBlank()) Text(payment.reference)
                    if (payment.notes.isNotBlank()) Text(payment.notes)
                    if (payment.entryType == "reversal") {
                        Text("Revierte el movimiento #${payment.reversesPaymentId}", color = textMuted)
                    }
                    // Only payments that have not been reversed can be reversed, so one payment
                    // never gets two reversals from here.
                    if (payment.entryType == "payment" && !payment.reversed) {
                        TextButton(onClick = {
                            reversing = payment
                            reason = ""
                        }, enabled = editable) { Text("Revertir cobro") }
                    }
                }
            }
        }
    }
}

// The entry saved for this invoice that no answer has confirmed yet, if any.
private fun loadPendingRequest(
    journal: InvoicePaymentJournal,
    accountId: Long,
    companyId: Long,
    invoice: PassengerInvoice
): InvoicePaymentRequest? = journal.load(accountId, companyId, invoice.id)

/**
 * Used after a failed submit to find out whether the journal still holds the entry; it does the
 * same read as loadPendingRequest.
 */
private fun reloadPendingRequest(
    journal: InvoicePaymentJournal,
    accountId: Long,
    companyId: Long,
    invoice: PassengerInvoice
): InvoicePaymentRequest? = loadPendingRequest(journal, accountId, companyId, invoice)

// Journals the movement before sending it, so an unconfirmed one is retried with the same key.
private fun recordPayment(
    journal: InvoicePaymentJournal,
    accountId: Long,
    request: InvoicePaymentRequest,
    submitPayment: (InvoicePaymentRequest) -> InvoicePaymentsData
): InvoicePaymentsData = journal.submit(accountId, request, submitPayment)
