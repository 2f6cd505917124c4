/*
 * Checks a per-account, per-company journal for a credit document whose emission was left pending,
 * reports a status to the caller, and offers a dialog to recover it. A keyed effect loads the
 * pending entry, either from CreditDocumentJournal on the IO dispatcher or from loadOverride. A
 * second effect maps the loading, error and pending flags through creditRecoveryStatus to
 * onStatusChange, and creditRecoveryAllowsEmission turns that status into an emission gate. The
 * dialog's confirm button calls confirmCreditDocument and records an accepted or rejected result
 * back into the journal.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.util.CreditDocumentJournal
import es.rentatec.decatransportes.util.PendingCreditDocument

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Order matters: checking wins over everything, so checking=true with failed=true still gives
 * CHECKING; a failed check and a found pending entry both give NEEDS_ATTENTION.
 */
fun creditRecoveryStatus(checking: Boolean, failed: Boolean, hasPending: Boolean) = when {
    checking -> CreditRecoveryStatus.CHECKING
    failed || hasPending -> CreditRecoveryStatus.NEEDS_ATTENTION
    else -> CreditRecoveryStatus.READY
}

/**
 * Both CHECKING and NEEDS_ATTENTION block emission, so nothing can be emitted until a check
 * finishes with no error and no pending entry.
 */
fun creditRecoveryAllowsEmission(status: CreditRecoveryStatus): Boolean = status == CreditRecoveryStatus.READY

@Composable
fun CreditRecoveryNotice(status: CreditRecoveryStatus, onRetry: () -> Unit) {
    // Renders nothing while checking or when ready.
    if (status == CreditRecoveryStatus.NEEDS_ATTENTION) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "No se ha podido comprobar si hay una hoja pendiente. Puedes seguir usando el resto del panel; la generación de DeCa permanece protegida.",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp
            )
            TextButton(onClick = onRetry) { RetryLabel() }
        }
    }
}

@Composable
fun CreditDocumentFullRecovery(
    api: DecaApiClient,
    token: String,
    accountId: Long,
    companyId: Long,
    onConfirmed: (DecaDocument) -> Unit,
    retryKey: Int = 0,
    onStatusChange: (CreditRecoveryStatus) -> Unit = {},
    loadOverride: (suspend () -> PendingCreditDocument?)? = null
) {
    // All state is keyed on accountId and companyId, so switching either gives a fresh journal and
    // resets every flag; retryKey is not a key, so a retry keeps the state and relies on the
    // effect to reset it.
    val journal = remember(accountId, companyId) { CreditDocumentJournal() }
    val scope = rememberCoroutineScope()
    var pending by remember(accountId, companyId) { mutableStateOf<PendingCreditDocument?>(null) }
    var checkError by remember(accountId, companyId) { mutableStateOf(false) }
    var checking by remember(accountId, companyId) { mutableStateOf(true) }
    var busy by remember(accountId, companyId) { mutableStateOf(false) }
    var error by remember(accountId, companyId) { mutableStateOf<String?>(null) }
    // Hides the dialog while the pending document keeps being reported through the status.
    var showPending by remember(accountId, companyId) { mutableStateOf(true) }

    LaunchedEffect(accountId, companyId, retryKey) {
        checking = true
        checkError = false
        // Brings back a dialog the user dismissed earlier, since a retry should show the pending
        // entry again.
        showPending = true
        try {
            // When loadOverride is given, it runs in the effect's own context instead of on
            // Dispatchers.IO.
            pending = if (loadOverride != null) loadOverride() else withContext(Dispatchers.IO) {
                journal.pending(accountId, companyId)
            }
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the effect, for example on a key change, is not reported
            // as a failed check.
            throw error
        } catch (_: Exception) {
            // Any other failure leaves pending at its previous value, but the status still becomes
            // NEEDS_ATTENTION and the dialog stays hidden.
            checkError = true
        } finally {
            // In finally, so checking is cleared on success and on failure.
            checking = false
        }
    }
    // Dismissing the dialog changes none of these keys, so a hidden pending entry still blocks
    // emission.
    LaunchedEffect(checking, checkError, pending) { onStatusChange(creditRecoveryStatus(checking, checkError, pending != null)) }

    val current = pending
    // Shown only after a successful check that found an entry the user has not dismissed.
    if (!checking && !checkError && current != null && showPending) AlertDialog(
        onDismissRequest = { if (!busy) showPending = false },
        title = { Text(if (current.accepted != null) "Hoja guardada" else if (current.rejected != null) "Hoja no generada" else "Hoja pendiente de confirmar") },
        text = {
            Text(error ?: when {
                // An accepted entry is described first, then a rejected one; a non-null error
                // replaces any of these texts.
                current.accepted != null -> "Esta hoja quedó confirmada antes del cambio de plan. La encontrarás en Hojas DeCa."
                current.rejected != null -> "El servidor confirmó que la hoja no se emitió ni consumió crédito. Los datos se han conservado para revisión."
                else -> "Recupera el mismo intento antes de crear otra hoja. No se generará una segunda petición."
            })
        },
        confirmButton = {
            TextButton(enabled = !busy, onClick = {
                if (busy) return@TextButton
                busy = true
                scope.launch {
                    // busy disables both buttons during the call and is cleared before the result
                    // is handled, so an Unresolved result allows another attempt.
                    val recovery = confirmCreditDocument(current, api, token)
                    busy = false
                    when (recovery) {
                        is CreditRecoveryConfirmResult.Accepted -> {
                            // Recording the confirmation and clearing pending moves the status to
                            // READY before the parent receives the document.
                            journal.confirm(accountId, companyId, current.id, recovery.document)
                            pending = null
                            onConfirmed(recovery.document)
                        }
                        is CreditRecoveryConfirmResult.Rejected -> {
                            // The rejected entry is reloaded rather than cleared, so the dialog
                            // shows the journal's next pending entry, or closes if none is
                            // returned.
                            journal.reject(accountId, companyId, current.id, recovery.message)
                            pending = journal.pending(accountId, companyId)
                        }
                        is CreditRecoveryConfirmResult.Unresolved -> error = recovery.message
                    }
                }
            }) { Text(if (current.accepted != null) "Ver hojas" else if (current.rejected != null) "Continuar" else "Recuperar intento") }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = { showPending = false }) { DismissLabel() } }
    )
}
