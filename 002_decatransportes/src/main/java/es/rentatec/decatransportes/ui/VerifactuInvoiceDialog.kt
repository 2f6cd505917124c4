package es.rentatec.decatransportes.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import es.rentatec.decatransportes.api.PendingVerifactuOperation
import es.rentatec.decatransportes.api.VerifactuAcknowledgement
import es.rentatec.decatransportes.api.VerifactuInvoiceStatus
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.VerifactuOperationJournal

/**
 * The "simulated_" prefix is stripped, so simulated states get the same labels as real ones.
 * Unknown states fall back to a review label.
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

fun verifactuAcceptanceLabel(status: VerifactuInvoiceStatus): String {
    // In preproduction, acceptance is confirmed only for a sent record with AEAT provenance that
    // has evidence: a non-blank CSV, or a resolved reconciliation with a positive evidence id.
    // Anything else falls back to the unconfirmed label.
    if (status.environment == "preproduction") {
        val reconciledOfficialResult = status.reconciliationState == "resolved" &&
            status.reconciliationEvidenceId > 0L
        val officialEvidence = status.csv.isNotBlank() || reconciledOfficialResult
        return if (status.provenance == "aeat" && status.sent) {
            when {
                officialEvidence && status.state == "accepted" -> "Aceptación en pruebas confirmada por AEAT"
                officialEvidence && status.state == "accepted_with_errors" ->
                    if (verifactuClockWarningOnly(status)) "Aceptación en pruebas confirmada por AEAT"
                    else "Aceptación en pruebas confirmada por AEAT; requiere subsanación"
                officialEvidence && status.state == "correct" -> "Aceptación en pruebas confirmada por AEAT"
                officialEvidence && status.state == "cancelled" &&
                    status.operation == "anulacion" -> "Anulación en pruebas confirmada por AEAT"
                // A rejection is reported without requiring official evidence.
                status.state == "rejected" -> "Rechazo recibido de AEAT en pruebas"
                else -> "Sin aceptación confirmada en pruebas"
            }
        } else {
            "Sin aceptación confirmada en pruebas"
        }
    }
    // Outside preproduction, the label depends only on officialAcceptance and the operation.
    return if (status.officialAcceptance && status.operation == "anulacion") {
        "Anulación del registro confirmada por AEAT"
    } else if (status.officialAcceptance) {
        "Aceptación AEAT confirmada"
    } else {
        "Sin aceptación AEAT confirmada"
    }
}

/**
 * Only state "accepted_with_errors" with error code exactly 2004, ignoring surrounding whitespace,
 * qualifies.
 */
fun verifactuClockWarningOnly(status: VerifactuInvoiceStatus): Boolean =
    status.state == "accepted_with_errors" && status.errorCode.trim() == "2004"

/**
 * The error-code check must come first, otherwise code 2004 would get the generic "errors to
 * correct" label.
 */
fun verifactuStatusLabel(status: VerifactuInvoiceStatus): String =
    if (verifactuClockWarningOnly(status)) {
        "Aceptado con aviso de hora"
    } else if (status.state == "accepted_with_errors") {
        "Aceptado con errores que subsanar"
    } else {
        verifactuStateLabel(status.state)
    }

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
