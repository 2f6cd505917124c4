package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.CircuitReservationView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

// This file is an excerpt of the ViajerosWorkspace top-level functions. It covers the guarded exit flow
// of the workspace and a few small state accessors used by it.
// Members used here but declared in other parts of the file:
//   private fun workspaceBlockedNotice(text: String): Unit
//   private fun completeWorkspaceExitConfirmed(exit: () -> Unit, onBlocked: (String) -> Unit, marketplace: VehicleMarketplaceState, scope: CoroutineScope, message: MutableState<String>, error: MutableState<Boolean>, marketplaceExitAction: MutableState<() -> Unit>, busy: MutableState<Boolean>, lastSavedData: MutableState<PassengerOpsData?>, opsData: MutableState<PassengerOpsData>, databaseReadyCompanyId: MutableLongState, companyId: MutableState<Long>, snapshotConflict: MutableState<Boolean>, showSnapshotConflictDialog: MutableState<Boolean>, saveMutex: Mutex, quoteAcceptanceInFlight: MutableState<Boolean>, collaboratorTransferPaused: MutableState<Boolean>, api: DecaApiClient, token: String, saveState: MutableState<String>, lastSavedTime: MutableState<String>, databaseSaveWarningShown: MutableState<Boolean>, reservationView: MutableState<CircuitReservationView?>, reservationRetryKey: MutableIntState): Unit
//   private fun setMarketplaceExitAction(marketplaceExitAction: MutableState<() -> Unit>, action: () -> Unit)
//   private fun isBusy(busy: MutableState<Boolean>): Boolean
//   private fun setBusy(busy: MutableState<Boolean>, value: Boolean)
//   private fun readOpsData(opsData: MutableState<PassengerOpsData>): PassengerOpsData
//   private fun readLastSavedData(lastSavedData: MutableState<PassengerOpsData?>): PassengerOpsData?
//   private fun readCompanyId(companyId: MutableState<Long>): Long
//   private fun readDatabaseReadyCompanyId(databaseReadyCompanyId: MutableLongState): Long
//   private fun setSaveState(saveState: MutableState<String>, value: String)
//   fun showMessage(message: MutableState<String>, error: MutableState<Boolean>, text: String, isError: Boolean) (isError has a default value)
//   suspend fun flushLatest(snapshotConflict: MutableState<Boolean>, companyId: MutableState<Long>, showSnapshotConflictDialog: MutableState<Boolean>, lastSavedData: MutableState<PassengerOpsData?>, opsData: MutableState<PassengerOpsData>, saveMutex: Mutex, quoteAcceptanceInFlight: MutableState<Boolean>, collaboratorTransferPaused: MutableState<Boolean>, api: DecaApiClient, token: String, saveState: MutableState<String>, lastSavedTime: MutableState<String>, databaseSaveWarningShown: MutableState<Boolean>, reservationView: MutableState<CircuitReservationView?>, reservationRetryKey: MutableIntState, companyIdValue: Long): Unit
//   suspend fun completeMultiVehicleGroup(..., choice: MultiVehicleDecaChoice = MultiVehicleDecaChoice(true))

// Leaves the workspace only once the marketplace is idle and every pending change has been flushed.
private fun completeWorkspaceExit(
    marketplace: VehicleMarketplaceState,
    scope: CoroutineScope,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    marketplaceExitAction: MutableState<() -> Unit>,
    busy: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData?>,
    opsData: MutableState<PassengerOpsData>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    exit: () -> Unit,
    onBlocked: (String) -> Unit = { workspaceBlockedNotice(it) }
) {
    // Checked first: while a marketplace operation runs, nothing else is inspected and the exit is
    // refused outright.
    if (marketplace.busy) {
        onBlocked("Espera a que termine la operaci\u00f3n de Compra/venta.")
        showMessage(message, error, "Espera a que termine la operaci\u00f3n de Compra/venta.")
        return
    }
    if (marketplace.hasUnsaved) {
        // The exit is resumed once the marketplace changes have been handled.
        setMarketplaceExitAction(marketplaceExitAction) {
            completeWorkspaceExitConfirmed(
                exit, onBlocked, marketplace, scope, message, error, marketplaceExitAction, busy,
                lastSavedData, opsData, databaseReadyCompanyId, companyId, snapshotConflict,
                showSnapshotConflictDialog, saveMutex, quoteAcceptanceInFlight, collaboratorTransferPaused,
                api, token, saveState, lastSavedTime, databaseSaveWarningShown, reservationView,
                reservationRetryKey
            )
        }
        // The exit stays pending here; only the stored action can finish it, through the confirmed
        // path rather than this one.
        return
    }
    // Order matters: the in-flight check comes before the unsaved-data check, so a running
    // operation is never interrupted by a flush.
    if (isBusy(busy)) {
        val reason = "Espera a que termine la operaci\u00f3n antes de cerrar Vultor."
        showMessage(message, error, reason)
        onBlocked(reason)
    } else if (readLastSavedData(lastSavedData) != readOpsData(opsData) &&
        (readLastSavedData(lastSavedData) != null || readOpsData(opsData) != PassengerOpsData())
    ) {
        // Reached only when ops data differs from the last saved copy, except that a workspace
        // never saved and still equal to an empty PassengerOpsData() counts as unchanged and exits
        // directly. If the loaded data does not yet belong to the current company, the comparison
        // cannot be trusted, so the exit is blocked instead of flushing.
        if (readDatabaseReadyCompanyId(databaseReadyCompanyId) != readCompanyId(companyId)) {
            val reason = "Espera a que carguen los datos de la empresa antes de cerrar Vultor; a\u00fan no se ha comprobado el estado de guardado."
            showMessage(message, error, reason, true)
            onBlocked(reason)
        } else {
            // The flush runs asynchronously, so this function returns before the exit decision is
            // made.
            scope.launch {
                // Busy is raised for the flush, so later exit attempts stop at the isBusy check.
                setBusy(busy, true)
                // Any exception from flushLatest keeps the workspace open rather than exiting with
                // unsaved changes.
                runCatching {
                    flushLatest(
                        snapshotConflict, companyId, showSnapshotConflictDialog, lastSavedData, opsData,
                        saveMutex, quoteAcceptanceInFlight, collaboratorTransferPaused, api, token,
                        saveState, lastSavedTime, databaseSaveWarningShown, reservationView,
                        reservationRetryKey, readCompanyId(companyId)
                    )
                }.onSuccess {
                    // Exit happens only after the flush completes without throwing.
                    exit()
                }.onFailure {
                    val reason = "Hay cambios sin guardar. Reintenta la conexi\u00f3n antes de cerrar Vultor."
                    // The save state is set to "error" so the failed save is visible beyond the
                    // transient message.
                    setSaveState(saveState, "error")
                    showMessage(message, error, reason, true)
                    onBlocked(reason)
                }
                // Busy is cleared after both outcomes, including after exit() has run.
                setBusy(busy, false)
            }
        }
    } else {
        // Nothing unsaved, so the exit proceeds without a network call.
        exit()
    }
}

private fun readCloseAction(
    closeAction: State<(() -> Unit, (String) -> Unit) -> Unit>
): (() -> Unit, (String) -> Unit) -> Unit = closeAction.value

private fun readCatalogPlates(catalogPlates: MutableState<List<String>>): List<String> = catalogPlates.value

private fun setCatalogPlates(catalogPlates: MutableState<List<String>>, plates: List<String>) {
    catalogPlates.value = plates
}
