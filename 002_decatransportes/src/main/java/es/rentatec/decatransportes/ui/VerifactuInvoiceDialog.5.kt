package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.VerifactuAction
import es.rentatec.decatransportes.api.VerifactuInvoiceStatus
import es.rentatec.decatransportes.util.VerifactuJournalEntry
import es.rentatec.decatransportes.util.VerifactuOperationJournal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope

// Dialog body: current Verifactu status, pending journal entry, available actions, action form and record history.
@Composable
private fun VerifactuFormBody(
    scope: CoroutineScope,
    journal: VerifactuOperationJournal,
    accountId: Long,
    companyId: Long,
    invoice: es.rentatec.decatransportes.model.PassengerInvoice,
    loadStatus: () -> Unit,
    canAct: Boolean,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    status: MutableState<VerifactuInvoiceStatus?>,
    pending: MutableState<VerifactuJournalEntry?>,
    journalReady: MutableState<Boolean>,
    sendOperation: (VerifactuAction) -> Unit,
    action: MutableState<VerifactuAction?>,
    recordOnly: MutableState<Boolean>,
    reason: MutableState<String>,
    cancellationNumber: MutableState<String>,
    description: MutableState<String>,
    customerName: MutableState<String>,
    showHistory: MutableState<Boolean>,
    formScope: ColumnScope
) {
    // The progress bar follows the same busy flag that disables the buttons and fields below.
    if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.value.isNotBlank()) GuidanceCard("Revisar", error.value, Modifier.fillMaxWidth(), "warning")
        if (notice.value.isNotBlank()) GuidanceCard("Operación registrada", notice.value, Modifier.fillMaxWidth(), "info")
        (status.value)?.let { current ->
            if (current.environment != "production") GuidanceCard("Entorno de pruebas", "Estos resultados no acreditan una presentación fiscal en producción.", Modifier.fillMaxWidth(), "info")
            Text(verifactuStatusLabel(current), fontWeight = FontWeight.SemiBold)
            Text(verifactuAcceptanceLabel(current))
            // The CSV is labelled as a test CSV only in preproduction. Without a CSV, the AEAT
            // confirmation text appears only when acceptance is official, reconciliation is
            // resolved and an evidence id exists.
            if (current.csv.isNotBlank()) Text((if (current.environment == "preproduction") "CSV de pruebas: " else "CSV: ") + current.csv, style = MaterialTheme.typography.bodySmall)
            else if (current.officialAcceptance && current.reconciliationState == "resolved" && current.reconciliationEvidenceId > 0) Text(
                "Confirmado mediante consulta del registro en AEAT.",
                style = MaterialTheme.typography.bodySmall
            )
            // The record and sequence line appears only once a record id above zero exists.
            if (current.recordId > 0) Text(
                "Registro ${current.recordId} · Secuencia ${current.chainSequence}",
                style = MaterialTheme.typography.bodySmall
            )
            if (current.attempts > 0) Text("Intentos de envío: ${current.attempts}", style = MaterialTheme.typography.bodySmall)
            // Simulated states are matched as their real counterparts, so "simulated_retry_wait"
            // also shows the next attempt. nextAttemptAt is read as epoch seconds in Madrid time.
            // If the value is outside the range Instant accepts, the text falls back to
            // "pendiente" instead of throwing.
            if (current.state.removePrefix("simulated_") == "retry_wait" && current.nextAttemptAt > 0) Text(
                "Próximo intento: ${
                    runCatching {
                        DateTimeFormatter.ofPattern("dd/MM/uuuu HH:mm:ss").withZone(ZoneId.of("Europe/Madrid")).format(Instant.ofEpochSecond(current.nextAttemptAt))
                    }.getOrDefault("pendiente")
                }",
                style = MaterialTheme.typography.bodySmall
            )
            // Blank parts are dropped before joining, so a message without a code shows no leading
            // separator.
            if (current.errorMessage.isNotBlank()) GuidanceCard(
                "Respuesta del envío",
                listOf(current.errorCode, current.errorMessage).filter(String::isNotBlank).joinToString(" · "),
                Modifier.fillMaxWidth(),
                "warning"
            )
            if (verifactuClockWarningOnly(current)) Text(
                "La AEAT no exige subsanar este aviso. Comprueba la hora del servidor.",
                style = MaterialTheme.typography.bodySmall
            )
            // Blank and "none" hide this line. The listed states map to four progress labels, and
            // any state not listed is shown as needing review.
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
        // refreshInvoiceStatus returns a function, and the trailing call runs it on each click.
        OutlinedButton(
            { refreshInvoiceStatus(scope, busy, error, companyId, invoice, journal, accountId, loadStatus, pending, status, journalReady)() },
            enabled = !busy.value
        ) { Text("Actualizar estado") }
        pending.value?.let { saved ->
            GuidanceCard(
                "Operación pendiente de confirmar",
                "Se conserva ${saved.operation.action.label.lowercase()} con su misma clave. Recupérala antes de realizar otra operación sobre esta factura.",
                Modifier.fillMaxWidth(),
                "warning"
            )
            // Resending also waits for journalReady, not just for busy to clear.
            Button({
                resendSavedOperation(
                    saved, scope, busy, error, notice, journal, accountId, sendOperation,
                    pending, action, recordOnly, companyId, invoice,
                    loadStatus, status, journalReady
                )
            }, enabled = !busy.value && journalReady.value) { Text("Reenviar operación guardada") }
        }
        // Action buttons appear only when no form is open and nothing is pending, so only one
        // operation can be prepared at a time.
        if (action.value == null && pending.value == null) {
            if (status.value?.retryAllowed == true) OutlinedButton(
                { startAction(action, reason, recordOnly, cancellationNumber, status, description, customerName, error, notice, VerifactuAction.RETRY) },
                enabled = canAct
            ) { Text("Reenviar operación") }
            if (status.value?.reconcileAllowed == true) OutlinedButton(
                { startAction(action, reason, recordOnly, cancellationNumber, status, description, customerName, error, notice, VerifactuAction.RECONCILE) },
                enabled = canAct
            ) { Text("Contrastar con AEAT") }
            if (status.value?.canSubsanate == true) OutlinedButton(
                { startAction(action, reason, recordOnly, cancellationNumber, status, description, customerName, error, notice, VerifactuAction.SUBSANATE) },
                enabled = canAct
            ) { Text("Subsanar datos identificativos") }
            if (status.value?.canCancel == true) OutlinedButton(
                { startAction(action, reason, recordOnly, cancellationNumber, status, description, customerName, error, notice, VerifactuAction.CANCEL) },
                enabled = canAct
            ) { Text("Anular registro fiscal…") }
        }
        // The action form is hidden while a pending journal entry exists, even if an action is
        // still selected. The saved operation has to be resent first.
        action.value?.takeIf { pending.value == null }?.let { selected ->
            HorizontalDivider()
            Text(selected.label, fontWeight = FontWeight.SemiBold)
            if (selected == VerifactuAction.RETRY) Text(
                "El servidor conserva el mismo XML y registro. Un reintento no genera una factura nueva."
            )
            if (selected == VerifactuAction.RECONCILE) Text(
                "El servidor consultará a la AEAT para contrastar identidad y huella del registro. La consulta no fuerza su aceptación ni cambia la factura."
            )
            // For SUBSANATE, only the description and recipient name can be edited. Changes to
            // them are detected against the status values when the replacement map is built.
            if (selected == VerifactuAction.SUBSANATE) {
                Text(
                    "Corrige el concepto o el nombre del destinatario. NIF, numeración e importes se conservan."
                )
                PremiumTextField(
                    description.value,
                    { updateDescription(description, it) },
                    "Concepto del registro",
                    Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                    singleLine = false,
                    maxLines = 2
                )
                PremiumTextField(
                    customerName.value,
                    { updateCustomerName(customerName, it) },
                    "Nombre del destinatario",
                    Modifier.fillMaxWidth(),
                    enabled = !busy.value
                )
            }
            // For CANCEL, the typed text must equal the invoice number exactly before submitting
            // is enabled.
            if (selected == VerifactuAction.CANCEL) {
                Text(
                    "Esta acción anula el registro fiscal. No borra la factura, no la convierte en abonada ni modifica sus importes."
                )
                PremiumTextField(
                    cancellationNumber.value,
                    { updateCancellationNumber(cancellationNumber, it) },
                    "Escribe ${invoice.invoiceNumber} para confirmar", Modifier.fillMaxWidth(), enabled = !busy.value
                )
            }
            PremiumTextField(
                reason.value,
                { updateReason(reason, it) },
                "Motivo de la operación *",
                Modifier.fillMaxWidth(),
                enabled = !busy.value,
                singleLine = false,
                maxLines = 2
            )
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Checkbox(recordOnly.value, { updateRecordOnly(recordOnly, it) }, enabled = !busy.value)
                Text(
                    "Confirmo la operación sobre el registro fiscal; se conserva la factura original.",
                    Modifier.weight(1f).padding(top = 12.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Only fields that differ from the current status after trimming go into the map, so
            // an unchanged field is never sent. If status is null, every trimmed value differs
            // from null and both fields are included. For actions other than SUBSANATE the map
            // stays empty.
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
            // Submitting needs the confirmation checkbox, a trimmed reason of 5 to 500 characters,
            // at least one changed field for SUBSANATE, and for CANCEL an exact match with the
            // invoice number. For example, "  abc  " trims to 3 characters and keeps the button
            // disabled. The invoice-number match is neither trimmed nor case-insensitive.
            Button(
                {
                    submitOperation(
                        formScope,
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
            ) { SubmitLabel(selected) }
            // Clearing the action closes the form and brings the action buttons back.
            TextButton({ action.value = null }, enabled = !busy.value) { Text("Cerrar formulario") }
        }
        status.value?.history?.takeIf { it.isNotEmpty() }?.let { history ->
            HorizontalDivider()
            TextButton({ showHistory.value = !showHistory.value }, enabled = !busy.value) {
                HistoryToggleLabel(
                    history,
                    showHistory
                )
            }
            // History is listed in the reverse of the order the status holds it.
            if (showHistory.value) history.asReversed().forEach { item ->
                OutlinedCard(Modifier.fillMaxWidth()) { RecordCardContent(item) }
            }
        }
}
