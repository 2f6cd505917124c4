/*
 * Gates closing the passenger workspace by checking, in order, whether a marketplace operation is
 * running, whether the marketplace has unsaved changes, whether a workspace operation is busy, and
 * whether the ops data differs from its last saved copy. Blocking cases report their text through
 * both showMessage and onBlocked. Unsaved marketplace changes instead store a closure that re-runs
 * the whole check later. Dirty ops data is flushed in a coroutine through flushLatest, and the
 * exit runs only if that flush throws nothing.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.CircuitReservationView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

// Closes the workspace after checking for busy operations and unsaved changes;
// pending data is flushed before closing and the matching messages are shown.
private fun completeWorkspaceExit(marketplace: VehicleMarketplaceState, scope: CoroutineScope, message: androidx.compose.runtime.MutableState<String>, error: androidx.compose.runtime.MutableState<Boolean>, marketplaceExitAction: androidx.compose.runtime.MutableState<(() -> Unit)?>, busy: androidx.compose.runtime.MutableState<Boolean>, lastSavedData: androidx.compose.runtime.MutableState<PassengerOpsData?>, opsData: androidx.compose.runtime.MutableState<PassengerOpsData>, databaseReadyCompanyId: androidx.compose.runtime.MutableLongState, companyId: androidx.compose.runtime.MutableState<Long>, snapshotConflict: androidx.compose.runtime.MutableState<Boolean>, showSnapshotConflictDialog: androidx.compose.runtime.MutableState<Boolean>, saveMutex: Mutex, api: DecaApiClient, token: String, saveState: androidx.compose.runtime.MutableState<String>, lastSavedTime: androidx.compose.runtime.MutableState<String>, databaseSaveWarningShown: androidx.compose.runtime.MutableState<Boolean>, reservationView: androidx.compose.runtime.MutableState<CircuitReservationView>, reservationRetryKey: androidx.compose.runtime.MutableIntState, exit: () -> Unit, onBlocked: (String) -> Unit = {}) {
    if (marketplace.busy) {
        val text = "Espera a que termine la operación de Compra/venta."
        onBlocked(text)
        showMessage(message, error, text)
        return
    }
    if (marketplace.hasUnsaved) {
        // Retried once the marketplace changes have been handled
        marketplaceExitAction.value = {
            completeWorkspaceExit(marketplace, scope, message, error, marketplaceExitAction, busy, lastSavedData, opsData, databaseReadyCompanyId, companyId, snapshotConflict, showSnapshotConflictDialog, saveMutex, api, token, saveState, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey, exit, onBlocked)
        }
        // Returns without exiting; the stored closure passes every same argument back in, so the
        // later retry goes through all checks again.
        return
    }
    // The dirty test below excludes a workspace that was never saved and still holds the default
    // PassengerOpsData(), so an untouched workspace exits without a flush.
    if (busy.value) {
        val text = "Espera a que termine la operación antes de cerrar RentaTec."
        showMessage(message, error, text)
        onBlocked(text)
    } else if (lastSavedData.value != opsData.value && (lastSavedData.value != null || opsData.value != PassengerOpsData())) {
        // A mismatch means this company's saved state hasn't been loaded yet, so the exit is
        // refused rather than flushed blindly.
        if (databaseReadyCompanyId.longValue != companyId.value) {
            val text = "Espera a que carguen los datos de la empresa antes de cerrar RentaTec; aún no se ha comprobado el estado de guardado."
            showMessage(message, error, text, true)
            onBlocked(text)
            return
        }
        scope.launch {
            // Set inside the coroutine; while it is true, another exit attempt stops at the busy
            // branch above.
            busy.value = true
            // runCatching turns anything thrown by flushLatest into localFailure; null means the
            // flush finished without an exception.
            val localFailure = runCatching {
                flushLatest(
                    snapshotConflict = snapshotConflict,
                    companyId = companyId,
                    showSnapshotConflictDialog = showSnapshotConflictDialog,
                    lastSavedData = lastSavedData,
                    opsData = opsData,
                    saveMutex = saveMutex,
                    api = api,
                    token = token,
                    saveState = saveState,
                    lastSavedTime = lastSavedTime,
                    databaseSaveWarningShown = databaseSaveWarningShown,
                    reservationView = reservationView,
                    reservationRetryKey = reservationRetryKey,
                    companyIdOverride = companyId.value
                )
            }.exceptionOrNull()
            if (localFailure == null) {
                exit()
            } else {
                val text = "Hay cambios sin guardar. Reintenta la conexión antes de cerrar RentaTec."
                // Marks the save as failed so the save indicator shows it, while busy is still
                // cleared below to allow a retry.
                saveState.value = "error"
                showMessage(message, error, text, true)
                onBlocked(text)
            }
            // Cleared on both outcomes, after exit() has already run on success.
            busy.value = false
        }
    } else exit()
}
