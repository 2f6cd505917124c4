/*
 * Helpers for a workspace screen: decide how leaving the workspace proceeds, tie the desktop
 * window close to that decision, and start work-order preparation for passenger services. Every
 * branch of the exit logic ends in performWorkspaceExit, performWorkspaceExitAfterForm or
 * completeWorkspaceExit, and each gets the same shared Compose states, the save Mutex and the API
 * client. The close handler is registered with DesktopCloseCoordinator while the workspace is in
 * composition. On dispose it is replaced by one that exits at once. Both work-order helpers clear
 * the circuit choice before calling prepareWorkOrder.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.DesktopCloseCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

// Leaves the workspace: blocked while a quote operation runs; unsaved quote or form
// changes go through their own confirmation before the exit completes.
private fun handleWorkspaceExit(
    formExit: DecaFormExitController,
    screen: MutableState<String>,
    busy: MutableState<Boolean>,
    draft: MutableState<DecaDocument?>,
    revision: MutableState<DecaDocument?>,
    quoteBusy: MutableState<Boolean>,
    quoteHasUnsaved: MutableState<Boolean>,
    marketplace: VehicleMarketplaceState,
    scope: CoroutineScope,
    message: MutableState<String?>,
    error: MutableState<String?>,
    marketplaceExitAction: MutableState<(() -> Unit)?>,
    lastSavedData: MutableState<OpsData?>,
    opsData: MutableState<OpsData>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long?>,
    snapshotConflict: MutableState<String?>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String?,
    saveState: MutableState<OpsSaveState>,
    lastSavedTime: MutableState<Long?>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<String>,
    reservationRetryKey: MutableIntState,
    quoteExitAction: MutableState<() -> Unit>,
    exit: () -> Unit,
    blocked: (String) -> Unit
) {
    // The branch order matters: a running quote operation blocks the exit before unsaved quote
    // changes are checked, and both quote checks run only on the "independent_quotes" screen. With
    // that screen, quoteBusy false and quoteHasUnsaved true, the second branch is chosen.
    when {
        currentScreen(screen) == "independent_quotes" && isQuoteBusy(quoteBusy) ->
            blocked("Espera a que termine la operación del presupuesto.")
        currentScreen(screen) == "independent_quotes" && quoteHasUnsavedChanges(quoteHasUnsaved) ->
            setQuoteExitAction(quoteExitAction) {
                performWorkspaceExit(
                    exit, blocked,
                    marketplace, scope, message, error, marketplaceExitAction,
                    busy, lastSavedData, opsData, databaseReadyCompanyId, companyId,
                    snapshotConflict, showSnapshotConflictDialog, saveMutex,
                    quoteAcceptanceInFlight, collaboratorTransferPaused, api, token,
                    saveState, lastSavedTime, databaseSaveWarningShown,
                    reservationView, reservationRetryKey
                )
            }
        // The form confirmation is asked for only when busy is false. If busy is true and a draft
        // exists, the when falls through to completeWorkspaceExit with no form prompt. With busy
        // false and screen "new", the form controller is asked even when draft and revision are
        // null.
        !isBusy(busy) && (currentScreen(screen) == "new" || currentDraft(draft) != null || currentRevision(revision) != null) ->
            formExit.request(DecaFormExitTarget.APPLICATION) {
                // Runs only as the callback of formExit.request with target APPLICATION. It gets
                // the same state set as the other exit paths, so the rest of the exit stays the
                // same whichever branch was taken.
                performWorkspaceExitAfterForm(
                    exit, blocked,
                    marketplace, scope, message, error, marketplaceExitAction,
                    busy, lastSavedData, opsData, databaseReadyCompanyId, companyId,
                    snapshotConflict, showSnapshotConflictDialog, saveMutex,
                    quoteAcceptanceInFlight, collaboratorTransferPaused, api, token,
                    saveState, lastSavedTime, databaseSaveWarningShown,
                    reservationView, reservationRetryKey
                )
            }
        else -> completeWorkspaceExit(
            marketplace, scope, message, error, marketplaceExitAction,
            busy, lastSavedData, opsData, databaseReadyCompanyId, companyId,
            snapshotConflict, showSnapshotConflictDialog, saveMutex,
            quoteAcceptanceInFlight, collaboratorTransferPaused, api, token,
            saveState, lastSavedTime, databaseSaveWarningShown,
            reservationView, reservationRetryKey, exit, blocked
        )
    }
}
/**
 * Reads the State value on each call instead of capturing it once. A handler registered a single
 * time therefore always calls the latest close action held in the State.
 */
private fun invokeCloseAction(
    closeAction: State<Function2<() -> Unit, (String) -> Unit, Unit>>,
    exit: () -> Unit,
    blocked: (String) -> Unit
) = currentCloseAction(closeAction)(exit, blocked)
/**
 * Must be called inside a DisposableEffect, since it needs its scope to build the
 * DisposableEffectResult. The returned result undoes the registration when the effect leaves.
 */
private fun DisposableEffectScope.registerCloseHandler(closeAction: State<Function2<() -> Unit, (String) -> Unit, Unit>>): DisposableEffectResult {
    // The coordinator receives a lambda that goes through the State, not the close action itself.
    // The closeAction State can then change without registering again.
    DesktopCloseCoordinator.setHandler { exit, blocked ->
        invokeCloseAction(closeAction, exit, blocked)
    }
    // On dispose, the handler calls exit directly and ignores the blocked callback. Once this
    // effect is gone, closing the window no longer runs the workspace checks.
    return onDispose {
        DesktopCloseCoordinator.setHandler { exit, _ -> exit() }
    }
}
/**
 * Clears the circuit choice, then prepares a work order for the given service, passing member
 * through as the last argument to prepareWorkOrder.
 */
private fun clearCircuitChoiceAndPrepareWorkOrder(
    service: PassengerService,
    member: Long,
    workOrderCircuitChoice: MutableState<PassengerService?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long?>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    currentQuoteIdentity: State<String?>,
    snapshotConflict: MutableState<String?>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<OpsData?>,
    opsData: MutableState<OpsData>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String?,
    saveState: MutableState<OpsSaveState>,
    lastSavedTime: MutableState<Long?>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<String>,
    reservationRetryKey: MutableIntState,
    drivers: MutableState<List<ContactOption>>,
    currentAccess: CompanyAccess?,
    workOrderCircuitServices: MutableState<List<PassengerService>>,
    workOrderRecipientId: MutableLongState,
    workOrderRecipientName: MutableState<String?>,
    workOrderDelivery: MutableState<Long?>
) {
    // The choice is cleared before prepareWorkOrder starts. Any state that reads
    // workOrderCircuitChoice then no longer shows the earlier selection while preparation runs.
    setWorkOrderCircuitChoice(workOrderCircuitChoice, null)
    prepareWorkOrder(
        scope, busy, databaseReadyCompanyId, companyId, message, error,
        currentQuoteIdentity, snapshotConflict, showSnapshotConflictDialog, lastSavedData, opsData,
        saveMutex, quoteAcceptanceInFlight, collaboratorTransferPaused, api, token,
        saveState, lastSavedTime, databaseSaveWarningShown,
        reservationView, reservationRetryKey, drivers, currentAccess,
        workOrderCircuitServices, workOrderRecipientId, workOrderRecipientName,
        workOrderDelivery, service, member
    )
}
/**
 * The RowScope receiver means this can only be called inside Row content. The count is the size of
 * the list: a circuit of 3 services shows "name · 3 tramos".
 */
@Composable
private fun RowScope.workOrderCircuitLabel(name: String, circuit: List<PassengerService>) {
    Text("$name · ${circuit.size} tramos")
}
/**
 * Works like clearCircuitChoiceAndPrepareWorkOrder, except that it takes no member parameter.
 */
private fun prepareWorkOrderForService(
    service: PassengerService,
    workOrderCircuitChoice: MutableState<PassengerService?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long?>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    currentQuoteIdentity: State<String?>,
    snapshotConflict: MutableState<String?>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<OpsData?>,
    opsData: MutableState<OpsData>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String?,
    saveState: MutableState<OpsSaveState>,
    lastSavedTime: MutableState<Long?>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<String>,
    reservationRetryKey: MutableIntState,
    drivers: MutableState<List<ContactOption>>,
    currentAccess: CompanyAccess?,
    workOrderCircuitServices: MutableState<List<PassengerService>>,
    workOrderRecipientId: MutableLongState,
    workOrderRecipientName: MutableState<String?>,
    workOrderDelivery: MutableState<Long?>
) {
    setWorkOrderCircuitChoice(workOrderCircuitChoice, null)
    prepareWorkOrder(
        scope, busy, databaseReadyCompanyId, companyId, message, error,
        currentQuoteIdentity, snapshotConflict, showSnapshotConflictDialog, lastSavedData, opsData,
        saveMutex, quoteAcceptanceInFlight, collaboratorTransferPaused, api, token,
        saveState, lastSavedTime, databaseSaveWarningShown,
        reservationView, reservationRetryKey, drivers, currentAccess,
        workOrderCircuitServices, workOrderRecipientId, workOrderRecipientName,
        workOrderDelivery, service, 0L
    )
}
@Composable
private fun workOrderCircuitResetButton(workOrderCircuitChoice: MutableState<PassengerService?>) {
    // The click only sets the circuit choice back to null. The button's content comes from
    // workOrderCircuitResetLabel.
    TextButton(
        onClick = { setWorkOrderCircuitChoice(workOrderCircuitChoice, null) }
    ) { workOrderCircuitResetLabel() }
}
