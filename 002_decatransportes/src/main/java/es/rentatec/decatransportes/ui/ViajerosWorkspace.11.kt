/*
 * These top-level helpers act on the user's answer to a pending DeCA service confirmation, check a
 * missing-DeCA-data prompt after a refresh, and draw the driver-invite link controls. Shared UI
 * state comes in as Compose state holders and is read and written only through the helper
 * accessors. Before any answer acts, the code checks that the prompt is still current and that the
 * operational data has not changed since the prompt was shown. If it has changed, the service
 * draft goes back into the form with an error message. The invite controls clear the invite state
 * once the link is copied or dismissed.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.CanariasDetails
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

// These top-level functions cover the answers to a DeCA service
// confirmation, the refresh that follows a missing DeCA service, and the
// driver-invite controls. Members used here that are declared elsewhere:
//   private fun companyIdValue(companyId: MutableState<Long>): Long
//   private fun isBusy(busy: MutableState<Boolean>): Boolean
//   private fun opsDataValue(opsData: MutableState<PassengerOpsData>): PassengerOpsData
//   private fun setServiceSeed(serviceSeed: MutableState<PassengerService?>, service: PassengerService?)
//   private fun pendingServiceConfirmationValue(state: MutableState<PendingServiceDecaConfirmation?>): PendingServiceDecaConfirmation?
//   private fun setPendingServiceConfirmation(state: MutableState<PendingServiceDecaConfirmation?>, confirmation: PendingServiceDecaConfirmation?)
//   private fun setMissingServiceDecaData(state: MutableState<MissingServiceDecaData?>, data: MissingServiceDecaData?)
//   private fun currentQuoteIdentityValue(state: State<Triple<Long, Long, String>>): Triple<Long, Long, String>
//   private fun databaseReadyCompanyIdValue(state: MutableLongState): Long
//   private fun showMessage(message: MutableState<String?>, error: MutableState<Boolean>, text: String, isError: Boolean = false)
//   private fun isSnapshotConflict(state: MutableState<Boolean>): Boolean
//   private fun setDriverInvite(state: MutableState<Pair<String, String>?>, pair: Pair<String, String>?)
//   private fun setPendingCanariasChoice(state: MutableState<PendingCanariasChoice?>, choice: PendingCanariasChoice?)
private fun cancelCanariasChoice(
    choice: PendingCanariasChoice,
    pendingCanariasChoice: MutableState<PendingCanariasChoice?>
) {
    // The pending choice is cleared before onCancel runs, so a callback that sets a new choice is
    // not wiped out afterwards.
    setPendingCanariasChoice(pendingCanariasChoice, null)
    choice.onCancel()
}

/**
 * Same path as answerServiceDecaConfirmation with generate fixed to true, except the Canarias
 * details are passed so generateCanarias is called instead of generate.
 */
private fun confirmServiceDecaWithCanarias(
    decision: PendingServiceDecaConfirmation,
    pendingServiceConfirmation: MutableState<PendingServiceDecaConfirmation?>,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    serviceSeed: MutableState<PassengerService?>,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    snapshotConflict: MutableState<Boolean>,
    opsData: MutableState<PassengerOpsData>,
    message: MutableState<String?>,
    error: MutableState<Boolean>,
    canarias: CanariasDetails
) {
    answerServiceDecaConfirmation(
        decision,
        pendingServiceConfirmation,
        currentQuoteIdentity,
        serviceSeed,
        busy,
        databaseReadyCompanyId,
        companyId,
        snapshotConflict,
        opsData,
        message,
        error,
        generate = true,
        canarias = canarias
    )
}

/**
 * generate works as three states: null only copies the draft into the service form, true
 * generates, and false defers.
 */
private fun answerServiceDecaConfirmation(
    decision: PendingServiceDecaConfirmation,
    pendingServiceConfirmation: MutableState<PendingServiceDecaConfirmation?>,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    serviceSeed: MutableState<PassengerService?>,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    snapshotConflict: MutableState<Boolean>,
    opsData: MutableState<PassengerOpsData>,
    message: MutableState<String?>,
    error: MutableState<Boolean>,
    generate: Boolean?,
    canarias: CanariasDetails? = null
) {
    // The reference check (!==) drops answers from a dialog that has already been replaced or
    // cleared. Because of short-circuiting, consume is called only when the decision is still the
    // pending one. If consume returns false, the answer is ignored and the confirmation stays
    // pending.
    if (pendingServiceConfirmationValue(pendingServiceConfirmation) !== decision ||
        !decision.consume(currentQuoteIdentityValue(currentQuoteIdentity))) return
    // Clearing the pending confirmation first makes a second click on the same decision fail the
    // identity check above.
    setPendingServiceConfirmation(pendingServiceConfirmation, null)
    // Opening the draft for editing skips the staleness checks because nothing is written.
    if (generate == null) {
        setServiceSeed(serviceSeed, decision.draft)
        return
    }
    // The answer is treated as stale if any of these holds: busy, database ready for a different
    // company, snapshot conflict, or opsData no longer equal to the snapshot taken with the
    // decision. In that case neither generate nor defer runs.
    if (isBusy(busy) || databaseReadyCompanyIdValue(databaseReadyCompanyId) != companyIdValue(companyId) ||
        isSnapshotConflict(snapshotConflict) || opsDataValue(opsData) != decision.snapshot
    ) {
        setServiceSeed(serviceSeed, decision.draft)
        showMessage(
            message,
            error,
            "La operativa cambió mientras decidías. Revisa la ficha antes de confirmar.",
            true
        )
    } else if (generate) {
        if (canarias != null) decision.generateCanarias(canarias) else decision.generate()
    } else decision.defer()
}

/**
 * promptIdentity is the quote identity captured when the missing-data prompt was shown. It is
 * compared with the current one so that a switch to another quote rejects the refresh.
 */
private fun refreshMissingServiceDeca(
    promptIdentity: Triple<Long, Long, String>,
    missing: MissingServiceDecaData,
    missingServiceDecaData: MutableState<MissingServiceDecaData?>,
    opsData: MutableState<PassengerOpsData>,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    busy: MutableState<Boolean>,
    snapshotConflict: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    serviceSeed: MutableState<PassengerService?>,
    message: MutableState<String?>,
    error: MutableState<Boolean>
) {
    // The prompt closes whatever the outcome, so the user must reopen it after a failed check.
    setMissingServiceDecaData(missingServiceDecaData, null)
    // find returns null when the service has been removed. A null never equals missing.service, so
    // the error path is taken.
    val current = opsDataValue(opsData).services.find { it.id == missing.service.id }
    // The current service must still equal the copy the prompt was built from. Any edit since then
    // sends the user to refresh Servicios instead of seeding stale data.
    if (promptIdentity != currentQuoteIdentityValue(currentQuoteIdentity) ||
        isBusy(busy) || isSnapshotConflict(snapshotConflict) ||
        databaseReadyCompanyIdValue(databaseReadyCompanyId) != companyIdValue(companyId) ||
        current != missing.service
    ) {
        showMessage(
            message,
            error,
            "Actualiza Servicios antes de completar los datos del DeCA.",
            true
        )
    } else setServiceSeed(serviceSeed, current)
}

@Composable
private fun RowScope.reloadServerButtonLabel(busy: MutableState<Boolean>) {
    // While busy, the label shows progress instead of the destructive-action wording.
    Text(
        if (isBusy(busy)) {
            "Recargando…"
        } else {
            "Recargar servidor y descartar cambios locales"
        }
    )
}

@Composable
private fun driverLinkCopyButton(
    link: String,
    driverInvite: MutableState<Pair<String, String>?>,
    message: MutableState<String?>,
    error: MutableState<Boolean>
) = TextButton(
    onClick = {
        runCatching {
            // Any exception thrown by the AWT clipboard access goes to onFailure instead of
            // propagating out of the click handler.
            Toolkit.getDefaultToolkit().systemClipboard
                .setContents(StringSelection(link), null)
        }.onSuccess {
            showMessage(message, error, "Enlace copiado. Envíalo al conductor.")
            // The invite is cleared only on success, so after a failure the link stays on screen
            // for manual copying.
            setDriverInvite(driverInvite, null)
        }.onFailure {
            showMessage(
                message,
                error,
                "No se pudo copiar el enlace. Selecciónalo desde la web de la empresa.",
                true
            )
        }
    }
) { copyLinkButtonLabel() }

@Composable
private fun driverInviteDoneButton(driverInvite: MutableState<Pair<String, String>?>) =
    TextButton(onClick = { setDriverInvite(driverInvite, null) }) {
        // Dismisses the invite without copying the link.
        driverInviteDoneLabel()
    }

@Composable
private fun driverLinkInstructions(email: String, link: String) =
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // With a blank email the parenthesised part is omitted and the sentence reads straight on
        // to the notice.
        Text(
            "Copia el enlace y envíalo al conductor" +
                (if (email.isNotBlank()) " ($email)" else "") +
                ". No se envía automáticamente."
        )
        Text("Si tenía acceso, continuará funcionando hasta que active el nuevo.")
        // The raw link is shown as well, which gives the manual fallback mentioned in the
        // copy-failure message.
        Text(link, fontSize = 12.sp)
    }
