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
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.CanariasDetails
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

private fun answerPendingServiceDecision(
    decision: PendingServiceDecaConfirmation,
    pendingServiceConfirmation: MutableState<PendingServiceDecaConfirmation?>,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    serviceSeed: MutableState<PassengerService?>,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    snapshotConflict: MutableState<Boolean>,
    opsData: MutableState<PassengerOpsData>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    generate: Boolean?,
    canarias: CanariasDetails? = null,
) {
    // The identity check (!==) drops answers to a prompt that has already been replaced or
    // cleared, such as a second click. consume receives the current quote identity, and a false
    // result also drops the answer.
    if (readPendingServiceConfirmation(pendingServiceConfirmation) !== decision || !decision.consume(readQuoteIdentity(currentQuoteIdentity))) return
    // The prompt is cleared before any branch, so it closes even when the answer is rejected
    // further down.
    writePendingServiceConfirmation(pendingServiceConfirmation, null)
    // A null answer reopens the service form; any other answer only runs while the workspace
    // still matches the snapshot the question was asked for.
    when (generate) {
        null -> writeServiceSeed(serviceSeed, decision.draft)
        else -> {
            // Any one condition aborts: an operation in progress, a database-ready company id
            // different from the selected company, an unresolved snapshot conflict, or operations
            // data not equal to the snapshot stored in the decision.
            if (readBusy(busy) || readDatabaseReadyCompanyId(databaseReadyCompanyId) != readCompanyId(companyId) || readSnapshotConflict(snapshotConflict) || readOpsData(opsData) != decision.snapshot) {
                // On abort the draft goes back into the form, so the user's input is kept.
                writeServiceSeed(serviceSeed, decision.draft)
                showMessage(message, error, "La operativa cambió mientras decidías. Revisa la ficha antes de confirmar.", true)
                return
            }
            when {
                // false defers the decision. true generates, using the Canarias variant only when
                // details were passed.
                !generate -> decision.defer()
                canarias != null -> decision.generateCanarias(canarias)
                else -> decision.generate()
            }
        }
    }
}

private fun completeMissingServiceData(
    promptIdentity: Triple<Long, Long, String>?,
    missing: MissingServiceDecaData,
    missingServiceDecaData: MutableState<MissingServiceDecaData?>,
    opsData: MutableState<PassengerOpsData>,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    busy: MutableState<Boolean>,
    snapshotConflict: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    serviceSeed: MutableState<PassengerService?>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
) {
    // The prompt is closed first, so it does not stay open after a rejected attempt.
    writeMissingServiceData(missingServiceDecaData, null)
    // The service is looked up by id in the live data. The result is null if the service was
    // removed, and null then fails the equality check below.
    val current = readOpsData(opsData).services.firstOrNull { it.id == missing.service.id }
    // For example, if the service was edited after the prompt appeared, current differs from
    // missing.service and the user is told to refresh Servicios.
    if (promptIdentity != readQuoteIdentity(currentQuoteIdentity) || readBusy(busy) || readSnapshotConflict(snapshotConflict) || readDatabaseReadyCompanyId(databaseReadyCompanyId) != readCompanyId(companyId) || current != missing.service) {
        showMessage(message, error, "Actualiza Servicios antes de completar los datos del DeCA.", true)
        return
    }
    // The form is seeded with the live copy, which at this point equals the prompted service.
    writeServiceSeed(serviceSeed, current)
}

@Composable
private fun RowScope.ReloadServerLabel(busy: MutableState<Boolean>) {
    // The label switches to the reloading text while busy is true.
    Text(if (readBusy(busy)) "Recargando…" else "Recargar servidor y descartar cambios locales")
}

/**
 * Pure forwarding: every argument passes to selectWorkspace in the same order, with workspace
 * last.
 */
private fun onWorkspaceChosen(fiscalTest: Boolean, marketplace: VehicleMarketplaceState, company: CompanyAccess, message: MutableState<String>, error: MutableState<Boolean>, screen: MutableState<String>, quoteBusy: MutableState<Boolean>, quoteHasUnsaved: MutableState<Boolean>, quoteExitAction: MutableState<String?>, busy: MutableState<Boolean>, helpOpen: MutableState<Boolean>, pendingDecaServiceId: MutableLongState, pendingCanariasService: MutableState<PassengerService?>, serviceSeed: MutableState<PassengerService?>, draft: MutableState<PassengerService?>, revision: MutableState<Long>, focusedInvoiceId: MutableLongState, focusedDocumentId: MutableLongState, dispatchSeedDay: MutableState<String?>, workspace: String) =
    selectWorkspace(fiscalTest, marketplace, company, message, error, screen, quoteBusy, quoteHasUnsaved, quoteExitAction, busy, helpOpen, pendingDecaServiceId, pendingCanariasService, serviceSeed, draft, revision, focusedInvoiceId, focusedDocumentId, dispatchSeedDay, workspace)
